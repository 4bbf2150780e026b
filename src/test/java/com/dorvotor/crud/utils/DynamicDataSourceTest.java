/*
 * Checks that the routing data source follows the db config file while the program runs. The test
 * copies oms's entries under the name oms_archive and waits for the routing map to gain that pool.
 * It then writes to each schema and checks that every row lands only in its own. Last, it restores
 * the file, waits for the pool to leave the map and checks that the dropped pool gets closed. The
 * finally block writes the shipped file back, so a failure leaves no extra entry for later tests.
 */
package com.dorvotor.crud.utils;

import static com.dorvotor.crud.CrudTestSupport.OMS;
import static com.dorvotor.crud.CrudTestSupport.count;
import static com.dorvotor.crud.CrudTestSupport.createTables;
import static com.dorvotor.crud.CrudTestSupport.resource;
import static com.dorvotor.crud.CrudTestSupport.row;
import static com.dorvotor.crud.CrudTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.driver.DBUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class DynamicDataSourceTest {

	/** A second data source; its name is also its schema's. */
	private static final String ARCHIVE = "oms_archive";

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@Test
	public void routesEachCallToItsDataSourceAndFollowsConfigChanges() throws Exception {
		DynamicDataSource routing = SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, "dynamicDataSource", DynamicDataSource.class);
		// The config is rewritten in place on the classpath, where the running program rereads it.
		File config = new File(DynamicDataSourceTest.class.getResource(Constant.DEFAULT_DB_CONFIG).toURI());
		String shipped = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// The archive schema must exist before its pool connects; "if not exists" keeps reruns
		// working.
		DBUtils.execute(OMS, "create database if not exists " + ARCHIVE);
		try {
			// Takes every entry of the shipped file; replacing oms with oms_archive in them gives
			// the new pool the same settings against the archive schema.
			String omsEntries = shipped.substring(shipped.indexOf("<entry"), shipped.indexOf("</properties>"));
			write(config, shipped.replace("</properties>", omsEntries.replace(OMS, ARCHIVE) + "</properties>"));
			// Kept as a BasicDataSource so that isClosed can be polled after the pool is dropped.
			BasicDataSource archivePool = (BasicDataSource) awaitPool(routing, true);
			createTables(OMS);
			createTables(ARCHIVE);

			DBUtils.save(resource(ARCHIVE, "CrudUser", row("userId", 1, "userName", "Arc")));
			DBUtils.save(user(row("userId", 2, "userName", "Oms")));
			assertEquals("Arc", DBUtils.selectOne(resource(ARCHIVE, "CrudUser")).get("userName"));
			// Each schema holds one row, so each save went only to the pool its data source names.
			assertEquals(1, count(ARCHIVE, "crud_user"));
			assertEquals("Oms", DBUtils.selectOne(user()).get("userName"));
			assertEquals(1, count(OMS, "crud_user"));

			write(config, shipped);
			// Returns once the archive name has left the routing map.
			awaitPool(routing, false);
			// a name no longer listed falls back to the default pool
			assertEquals(1, DBUtils.execute(ARCHIVE, "update crud_user set age = 7 where user_name = 'Oms'"));
			// The dropped pool may close after it leaves the map, so this polls up to 50 times at
			// 100 ms, about five seconds.
			for (int i = 0; i < 50 && !archivePool.isClosed(); i++) {
				Thread.sleep(100);
			}
			assertTrue(archivePool.isClosed());
		} finally {
			write(config, shipped);
		}
	}

	private static void write(File config, String content) throws Exception {
		Files.write(config.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits until the config file's check has added or dropped the archive pool. */
	private static DataSource awaitPool(DynamicDataSource routing, boolean listed) throws InterruptedException {
		// Has no limit of its own; the 60-second timeout rule ends the test if the change never
		// comes.
		while (routing.getResolvedDataSources().containsKey(ARCHIVE) != listed) {
			Thread.sleep(100);
		}
		return routing.getResolvedDataSources().get(ARCHIVE);
	}
}
