/*
 * Returns beans from Spring contexts built from classpath XML files, keeping one context per
 * location so that later calls reuse its singletons.
 */
package com.dorvotor.crud.utils;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Spring 容器获取类: each classpath XML location is loaded once and its context kept.
 */
public class SpringUtils {

	private static final Map<String, ApplicationContext> CONTEXTS = new HashMap<String, ApplicationContext>();

	public static <T> T getBean(String configLocation, String beanName, Class<T> type) {
		return getContext(configLocation).getBean(beanName, type);
	}

	/**
	 * Synchronized so that two threads asking for a new location load it once; if loading throws,
	 * nothing is cached and the next call tries again.
	 */
	private static synchronized ApplicationContext getContext(String configLocation) {
		ApplicationContext context = CONTEXTS.get(configLocation);
		if (context == null) {
			context = new ClassPathXmlApplicationContext(configLocation);
			CONTEXTS.put(configLocation, context);
		}
		return context;
	}
}
