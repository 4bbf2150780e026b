/* Stand-in for the com.dorvotor.eventbus library of the same maker, which no registry serves (see README.md). */
package com.dorvotor.eventbus.exception;

/**
 * Stand-in for the eventbus library's exception: a handler refuses or fails an event with it.
 */
public class EventBusExecuteException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EventBusExecuteException(String message) {
		super(message);
	}

	public EventBusExecuteException(Throwable cause) {
		super(cause);
	}
}
