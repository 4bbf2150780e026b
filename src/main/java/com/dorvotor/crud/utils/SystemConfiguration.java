/*
 * Loads a properties file from the classpath once, at construction, and exposes it either as the
 * live Properties object or as a copied HashMap. An IOException during loading is only logged,
 * leaving the properties empty.
 */
package com.dorvotor.crud.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 *
 * crud jdbc 配置信息初始化类.
 *
 */
public class SystemConfiguration {
	
	private static final Logger LOGGER = Logger.getLogger(SystemConfiguration.class);
	
	/**  系统配置参数. */
	private Properties props = new Properties();
	
	/**
	 * 
	 * @param propertiesPath 配置文件路径
	 */
	public SystemConfiguration(String propertiesPath) {
		init(propertiesPath);
	}
	/**
	 * 初始化系统参数并打印信息参数.
	 * @param propertiesPath 参数配置路径
	 */
	private void init(String propertiesPath) {
		// The path resolves relative to this class's package unless it starts with '/'.
		try (InputStream is = SystemConfiguration.class.getResourceAsStream(propertiesPath)) {
			LOGGER.info("Load system properties start...");
			props.load(is);
			LOGGER.info("Load system properties finish...");
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
	/**
	 * 返回配置参数.
	 * @return props 配置参数
	 */
	public Properties getProperties() {
		// The live object is returned, so a caller's changes show up in later dumpToMap calls.
		return props;
	}
	
	/**
	 * 获取属性的key 与value对.
	 * @return 配置信息对
	 */
	public Map<Object, Object> dumpToMap() {
		// A fresh map each call: changing it leaves props untouched, though keys and values are
		// the same objects.
		Map<Object, Object> map = new HashMap<Object, Object>();
		for(Map.Entry<Object, Object> entry : props.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
	
}
