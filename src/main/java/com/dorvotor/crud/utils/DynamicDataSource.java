/*
 * Routes connections to one of several DBCP pools chosen by the key DataSourceHolder holds for the
 * current thread, building the pools from a config-center map and rebuilding them whenever that
 * config changes. Each load keeps pools whose names are still listed, creates pools for new names,
 * hands pools for dropped names to a background thread to close, installs the result and re-runs
 * the parent's setup. The pool with the lowest name becomes the default.
 */
package com.dorvotor.crud.utils;

import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.crud.constant.Constant;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/** 
*
* 动态数据源获取类.
*
 */
public class DynamicDataSource extends AbstractRoutingDataSource {
	
	private static final Logger LOGGER = Logger.getLogger(DynamicDataSource.class);
	
	private ConfigFileCenter configFileCenter = null;
	
	/**
	 * One named thread closes dropped pools in submission order so a reload does not wait on
	 * close.
	 */
	private ExecutorService pool = Executors
			.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "DataSource-Close-Thread");
				}
			});
	
	@Override
	protected Object determineCurrentLookupKey() {
		// The per-thread key picks the pool from the map installed by initDataSources.
		return DataSourceHolder.getDataSource();
	}
	
	/**
	 * 设置TargetDataSources
	 */
	@Override
	public void afterPropertiesSet() {
		// Every config change re-runs initDataSources with the full new map.
		configFileCenter = new ConfigFileCenter(Constant.DEFAULT_DB_CONFIG, new ConfigFileCenter.ConfigChangeCallBack() {
			@Override
			public void call(Map<String, String> config) {
				initDataSources(config);
			}
		});
		initDataSources(configFileCenter.dumpToMap());
	}
	
	/**
	 * 初始化数据源.
	 * @param props 数据源属性
	 */
	private void initDataSources(Map<String, String> props) {
		LOGGER.info("Start to init dynamic dataSource...");
		Map<Object, Object> targetDataSources = null;
		Field field = null;
		try {
			// The parent keeps targetDataSources private, so reflection reads the live map to
			// learn which pools already exist.
			field = AbstractRoutingDataSource.class.getDeclaredField("targetDataSources");
			field.setAccessible(true);
			targetDataSources = (Map<Object, Object>) field.get(this);
		} catch (Exception e) {
			LOGGER.error("Get targetDataSources failed !");
			LOGGER.error(e.getMessage(), e);
		}
		BasicDataSource basicDataSource = null;
		String dataSourceName = null;
		String dataSourceProp = null;
		Method method = null;
		Map<Object, Object> newDataSourceMap = new TreeMap<Object, Object>();
		Set<String> dataSourceSet = new HashSet<String>();
		for (Map.Entry<String, String> entry : props.entrySet()) {
			if (entry.getKey().startsWith(Constant.DATASOURCE)) {
				// The name is the second DOT_SEPARATOR segment of the part before
				// HYPHEN_SEPARATOR, and the property is the part after it; with '-' and '.', a key
				// 'x.orders-url' gives name 'orders' and property 'url'.
				dataSourceName = entry.getKey().split(Constant.HYPHEN_SEPARATOR)[0].split(Constant.DOT_SEPARATOR)[1];
				dataSourceProp = entry.getKey().split(Constant.HYPHEN_SEPARATOR)[1];
				dataSourceSet.add(dataSourceName);
				// Names that already have a pool are skipped, so only properties of new names are
				// applied.
				if (targetDataSources.containsKey(dataSourceName)) {
					continue;
				}
				// Several keys feed one name, so the partly built pool is reused and the fixed
				// settings below are re-applied for each key.
				basicDataSource = newDataSourceMap.get(dataSourceName) == null ? new BasicDataSource()
						: (BasicDataSource) newDataSourceMap.get(dataSourceName);
				basicDataSource.setInitialSize(10);
				basicDataSource.setMaxActive(30);
				basicDataSource.setMaxIdle(10);
				basicDataSource.setMinIdle(5);
				basicDataSource.setRemoveAbandoned(true);
				basicDataSource.setRemoveAbandonedTimeout(180);
				basicDataSource.setMaxWait(5000);
				basicDataSource.setTestOnBorrow(true);
				basicDataSource.setTestOnReturn(false);
				basicDataSource.setTestWhileIdle(true);
				basicDataSource.setValidationQuery("SELECT 1");
				basicDataSource.setTimeBetweenEvictionRunsMillis(3600*1000);
				try {
					// A property becomes a String setter name, e.g. 'url' gives 'setUrl'; a
					// property with no such setter is logged and the pool is still registered.
					method = BasicDataSource.class.getDeclaredMethod(getBasicDataSourceMethod(dataSourceProp),
							String.class);
					method.invoke(basicDataSource, entry.getValue());
				} catch (Exception e) {// catch java.lang.NoSuchMethodException 抛 无效配置
					LOGGER.error("Invalid dataSource Property: " + dataSourceProp);
					LOGGER.error(e.getMessage(), e);
				}
				newDataSourceMap.put(dataSourceName, basicDataSource);
			}
		}

		// Pools named in no key are closed on the background thread; the rest carry over into the
		// new map.
		for (Map.Entry<Object, Object> entry : targetDataSources.entrySet()) {
			if (!dataSourceSet.contains(entry.getKey())) {
				final BasicDataSource dataSource = (BasicDataSource) entry.getValue();
				pool.execute(new Runnable() {
					@Override
					public void run() {
						try {
							dataSource.close();
							LOGGER.info(Thread.currentThread().getName() + ": Close dataSource [" + entry.getKey() + "] succeed !");
						} catch (SQLException e) {
							LOGGER.error(e.getMessage(), e);
						}
					}
				});
			} else {
				newDataSourceMap.put(entry.getKey(), entry.getValue());
			}
		}
		targetDataSources.clear();
		Object defaultTargetDataSource = null;
		int index = 1;
		// TreeMap orders names, so the loop takes the first entry as default and stops; an empty
		// map leaves the default null.
		for (Map.Entry<Object, Object> entry : newDataSourceMap.entrySet()) {
			if (index == 1) {
				defaultTargetDataSource = entry.getValue();
				break;
			}
		}
		setTargetDataSources(newDataSourceMap);
		setDefaultTargetDataSource(defaultTargetDataSource);
		// Re-running the parent setup rebuilds its resolved lookup from the new targets, which
		// makes the reload take effect.
		super.afterPropertiesSet();
		LOGGER.info("Init dynamic dataSource end !");
	}
	
	/**
	 * 获取方法名称.
	 * @param dataSourceProp 数据源参数
	 * @return setMethodName
	 */
	public static String getBasicDataSourceMethod(String dataSourceProp) {
		// Upper-cases only the first letter; an empty property throws
		// StringIndexOutOfBoundsException.
		return Constant.SET_METHOD + dataSourceProp.substring(0, 1).toUpperCase() + dataSourceProp.substring(1);
	}
	
}
