/*
 * Checks that each request the validators refuse fails with an EventBusExecuteException whose
 * message names the problem, and that it writes nothing. The @After method checks after every test
 * that crud_user is still empty. Refusals fall into three groups, as the test names show: blank
 * names or missing rows, names with no mapping, and values a column cannot take by type, size or
 * nullability.
 */
package com.dorvotor.crud.validator;

import static com.dorvotor.crud.CrudTestSupport.OMS;
import static com.dorvotor.crud.CrudTestSupport.count;
import static com.dorvotor.crud.CrudTestSupport.resource;
import static com.dorvotor.crud.CrudTestSupport.row;
import static com.dorvotor.crud.CrudTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvotor.crud.CrudTestSupport;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.driver.DBUtils;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class ValidatorTest {

	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void createTables() {
		CrudTestSupport.createTables(OMS);
	}

	/**
	 * Runs after each test, even a failed one, so any row a refused request wrote shows up here.
	 */
	@After
	public void nothingWasWritten() {
		assertEquals(0, count(OMS, "crud_user"));
	}

	@Test
	public void everyRequestKindIsValidated() {
		// Nobody has no mapping rows; save, insert, update and select give the same refusal, so
		// each kind of request is checked.
		final ResourceInstance unknown = resource(OMS, "Nobody", row("userId", 1));
		String message = "Entity [Nobody] not found";
		assertRefused(message, new Runnable() { public void run() { DBUtils.save(unknown); } });
		assertRefused(message, new Runnable() { public void run() { DBUtils.insert(unknown, false); } });
		assertRefused(message, new Runnable() { public void run() { DBUtils.update(unknown); } });
		assertRefused(message, new Runnable() { public void run() { DBUtils.select(unknown); } });
	}

	@Test
	public void basicValidatorRefusesBlankNamesAndWritesWithoutRows() {
		// A blank data source " " is refused just like the empty entity "".
		assertSaveRefused("Field [dataSource, entity] cannot be null", resource(" ", "CrudUser", row("userId", 1)));
		assertSaveRefused("Field [dataSource, entity] cannot be null", resource(OMS, "", row("userId", 1)));
		// No rows leaves the data list empty, which a save refuses.
		assertSaveRefused("data cannot be null or empty", user());
	}

	@Test
	public void metaMappingValidatorRefusesUnmappedNames() {
		assertSaveRefused("DataSource [nowhere] not found", resource("nowhere", "CrudUser", row("userId", 1)));
		assertSaveRefused("Field [nickname] not found", user(row("userId", 1, "userName", "Ann", "nickname", "A")));
		ResourceInstance byTenant = user(row("userId", 1, "userName", "Ann"));
		// Key fields are checked against the mapping as well as row fields, so tenantId, absent
		// from crud_user, is refused.
		byTenant.setCompositePrimaryKey(Arrays.asList("userId", "tenantId"));
		assertSaveRefused("Field [tenantId] not found", byTenant);
	}

	@Test
	public void dbSchemaValidatorRefusesValuesTheColumnsCannotTake() {
		assertSaveRefused("must be a number", user(row("userId", 1, "userName", "Ann", "age", "thirty")));
		// 12345678901 is a number but passes int's top of 2147483647, so it is refused as out of
		// range.
		assertSaveRefused("Out of range value for column [age]", user(row("userId", 1, "userName", "Ann", "age", "12345678901")));
		assertSaveRefused("must be a decimal", user(row("userId", 1, "userName", "Ann", "score", "high")));
		assertSaveRefused("must be [yyyy-MM-dd] format", user(row("userId", 1, "userName", "Ann", "birthday", "1990/01/02")));
		assertSaveRefused("must be [yyyy-MM-dd HH:mm:ss] format", user(row("userId", 1, "userName", "Ann", "createdAt", "24-03-05")));
		// user_name is varchar(5); the message names the column, not the field userName.
		assertSaveRefused("Out of range value for column [user_name]", user(row("userId", 1, "userName", "a name of more than twenty bytes")));
		// user_name is declared not null, so a null value is refused.
		assertSaveRefused("Column [user_name] cannot be null", user(row("userId", 1, "userName", null)));
		// a null in a nullable column does not end the checks of the other values and rows
		assertSaveRefused("must be a number", user(row("userId", 1, "userName", "Ann", "birthday", null, "age", "thirty")));
		assertSaveRefused("must be a number", user(row("userId", 1, "userName", "Ann", "age", null), row("userId", 2, "userName", "Bob", "age", "forty")));
	}

	/**
	 * Wraps the save in a Runnable so that assertRefused can run it and catch the refusal.
	 */
	private static void assertSaveRefused(String message, final ResourceInstance resource) {
		assertRefused(message, new Runnable() { public void run() { DBUtils.save(resource); } });
	}

	/**
	 * Passes only when the request throws an EventBusExecuteException that contains the message;
	 * if the request returns, fail is reached, and other exceptions escape and fail the test.
	 */
	private static void assertRefused(String message, Runnable request) {
		try {
			request.run();
			fail("accepted, expected: " + message);
		} catch (EventBusExecuteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
