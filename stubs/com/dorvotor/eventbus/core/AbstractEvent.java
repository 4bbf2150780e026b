/* Stand-in for the com.dorvotor.eventbus library of the same maker, which no registry serves (see README.md). */
package com.dorvotor.eventbus.core;

/**
 * Stand-in for the eventbus library's event base class: an event carries one value.
 */
public abstract class AbstractEvent<T> {

	private T val;

	public T getVal() {
		return val;
	}

	public void setVal(T val) {
		this.val = val;
	}
}
