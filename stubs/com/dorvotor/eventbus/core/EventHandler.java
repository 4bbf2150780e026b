/* Stand-in for the com.dorvotor.eventbus library of the same maker, which no registry serves (see README.md). */
package com.dorvotor.eventbus.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the eventbus library's handler annotation. The method handles events of the class
 * {@code name}; a higher priority runs first; when exceptionExit is true, an exception thrown by
 * the method stops the event and reaches the caller of {@link EventBus#fireEvent}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

	Class<?> name();

	int priority();

	boolean exceptionExit();
}
