/* Stand-in for the com.dorvotor.config.file.center library of the same maker, which no registry serves (see README.md). */
package com.dorvotor.config.file.center.core;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Stand-in for the config file center library. It reads a classpath file in java.util.Properties
 * XML format and, while the program runs, checks it every second and calls the callback with the
 * new pairs whenever they change.
 */
public class ConfigFileCenter {

	private static final Logger LOGGER = Logger.getLogger(ConfigFileCenter.class);

	private static final long CHECK_PERIOD_MILLIS = 1000;

	public interface ConfigChangeCallBack {
		void call(Map<String, String> config);
	}

	private final URL url;

	private volatile Map<String, String> config;

	public ConfigFileCenter(String path, final ConfigChangeCallBack callBack) {
		url = ConfigFileCenter.class.getResource(path);
		if (url == null) {
			throw new IllegalArgumentException("Config file [" + path + "] not found on the classpath.");
		}
		config = load();
		new Timer("ConfigFileCenter" + path, true).schedule(new TimerTask() {
			@Override
			public void run() {
				Map<String, String> current;
				try {
					current = load();
				} catch (RuntimeException e) {
					// the file may be half written: try again at the next check
					LOGGER.warn(e.getMessage());
					return;
				}
				if (!current.equals(config)) {
					config = current;
					callBack.call(dumpToMap());
				}
			}
		}, CHECK_PERIOD_MILLIS, CHECK_PERIOD_MILLIS);
	}

	public Map<String, String> dumpToMap() {
		return new HashMap<String, String>(config);
	}

	private Map<String, String> load() {
		Properties props = new Properties();
		try (InputStream is = url.openStream()) {
			props.loadFromXML(is);
		} catch (Exception e) {
			throw new IllegalStateException("Read config file [" + url + "] failed: " + e.getMessage(), e);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String key : props.stringPropertyNames()) {
			map.put(key, props.getProperty(key));
		}
		return map;
	}
}
