/*
 * Keeps one data source name per thread; a name set on one thread is unseen by others and stays
 * until set again.
 */
package com.dorvotor.crud.utils;

/**
 * 当前线程的数据源名称: DynamicDataSource routes each connection by it.
 */
public class DataSourceHolder {

	private static final ThreadLocal<String> DATA_SOURCE_LOCAL = new ThreadLocal<String>();

	public static void setDataSource(String dataSource) {
		DATA_SOURCE_LOCAL.set(dataSource);
	}

	public static String getDataSource() {
		return DATA_SOURCE_LOCAL.get();
	}
}
