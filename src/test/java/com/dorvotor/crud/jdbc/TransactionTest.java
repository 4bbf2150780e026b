/*
 * Checks that DBUtils writes inside a method marked @Transactional share one transaction. Two
 * saves commit together, and when the second is refused by validation the first is rolled back as
 * well. The service comes from transaction-test-context.xml, loaded once for the class, and each
 * test starts with an empty crud_user.
 */
package com.dorvotor.crud.jdbc;

import static com.dorvotor.crud.CrudTestSupport.OMS;
import static com.dorvotor.crud.CrudTestSupport.count;
import static com.dorvotor.crud.CrudTestSupport.row;
import static com.dorvotor.crud.CrudTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorvotor.crud.CrudTestSupport;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.driver.DBUtils;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class TransactionTest {

	/** A caller's bean: both writes commit together or not at all. */
	public static class UserService {
		@Transactional
		public void saveBoth(ResourceInstance first, ResourceInstance second) {
			DBUtils.save(first);
			DBUtils.save(second);
		}
	}

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	private static UserService userService;

	@BeforeClass
	public static void createTables() {
		CrudTestSupport.createTables(OMS);
		// Taken from its own context, which is loaded once and kept for all tests of the class.
		userService = new ClassPathXmlApplicationContext("transaction-test-context.xml").getBean(UserService.class);
	}

	@Before
	public void emptyTable() {
		DBUtils.execute(OMS, "delete from crud_user");
	}

	@Test
	public void commitsWhenTheMethodReturns() {
		userService.saveBoth(user(row("userId", 1, "userName", "Ann")), user(row("userId", 2, "userName", "Bob")));
		// Both rows are visible after the method returns, so they were committed.
		assertEquals(2, count(OMS, "crud_user"));
	}

	@Test
	public void rollsBackTheFirstWriteWhenTheSecondIsRefused() {
		try {
			// Age "old" is not a number, so the second save is refused after Ann's row was
			// written.
			userService.saveBoth(user(row("userId", 1, "userName", "Ann")), user(row("userId", 2, "userName", "Bob", "age", "old")));
			fail("the refused write was accepted");
		} catch (EventBusExecuteException e) {
			// refused by DBSchemaValidator
		}
		// Zero rows shows that Ann's insert was undone along with the refused one.
		assertEquals(0, count(OMS, "crud_user"));
	}
}
