/*
 * Checks that SystemConfiguration loads a classpath properties file by path and that dumpToMap
 * returns its key and value pairs as strings.
 */
package com.dorvotor.crud.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SystemConfigurationTest {

	@Test
	public void loadsAClasspathPropertiesFile() {
		SystemConfiguration configuration = new SystemConfiguration("/system-test.properties");
		assertEquals("30", configuration.getProperties().getProperty("crud.timeout"));
		Map<Object, Object> expected = new HashMap<Object, Object>();
		expected.put("crud.name", "oms");
		expected.put("crud.timeout", "30");
		assertEquals(expected, configuration.dumpToMap());
	}
}
