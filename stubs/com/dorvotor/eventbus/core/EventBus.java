/* Stand-in for the com.dorvotor.eventbus library of the same maker, which no registry serves (see README.md). */
package com.dorvotor.eventbus.core;

import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Stand-in for the eventbus library's bus. The handler beans are set as a list (from the Spring
 * XML); each of their methods annotated with {@link EventHandler} handles the events of its
 * {@code name} class. fireEvent runs those methods synchronously, highest priority first.
 */
public class EventBus {

	private static final Logger LOGGER = Logger.getLogger(EventBus.class);

	private final Map<Class<?>, List<Handler>> handlers = new HashMap<Class<?>, List<Handler>>();

	public void setHandlers(List<Object> beans) {
		handlers.clear();
		for (Object bean : beans) {
			for (Method method : bean.getClass().getMethods()) {
				EventHandler annotation = method.getAnnotation(EventHandler.class);
				if (annotation == null) {
					continue;
				}
				List<Handler> list = handlers.get(annotation.name());
				if (list == null) {
					list = new ArrayList<Handler>();
					handlers.put(annotation.name(), list);
				}
				list.add(new Handler(bean, method, annotation));
			}
		}
		for (List<Handler> list : handlers.values()) {
			Collections.sort(list, new Comparator<Handler>() {
				@Override
				public int compare(Handler a, Handler b) {
					return b.annotation.priority() - a.annotation.priority();
				}
			});
		}
	}

	public void fireEvent(AbstractEvent<?> event) {
		List<Handler> list = handlers.get(event.getClass());
		if (list == null) {
			return;
		}
		for (Handler handler : list) {
			try {
				handler.method.invoke(handler.bean, event);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (!handler.annotation.exceptionExit()) {
					LOGGER.error(cause.getMessage(), cause);
					continue;
				}
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				throw new EventBusExecuteException(cause);
			} catch (IllegalAccessException e) {
				throw new EventBusExecuteException(e);
			}
		}
	}

	private static class Handler {
		private final Object bean;
		private final Method method;
		private final EventHandler annotation;

		Handler(Object bean, Method method, EventHandler annotation) {
			this.bean = bean;
			this.method = method;
			this.annotation = annotation;
		}
	}
}
