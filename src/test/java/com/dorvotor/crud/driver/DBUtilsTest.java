/*
 * Checks DBUtils against crud_user and crud_stock in data source oms: writes by save, insert and
 * update, reads by select and selectOne, and raw SQL by query, execute and
 * getResultSetByGenericSQL. Tables and mappings are built once for the class and emptied before
 * each test, so every count asserted comes from that test's own rows. Requests name fields
 * (userId) and their rows come back keyed by field, while raw SQL rows come back keyed by column
 * (user_name).
 */
package com.dorvotor.crud.driver;

import static com.dorvotor.crud.CrudTestSupport.OMS;
import static com.dorvotor.crud.CrudTestSupport.count;
import static com.dorvotor.crud.CrudTestSupport.resource;
import static com.dorvotor.crud.CrudTestSupport.row;
import static com.dorvotor.crud.CrudTestSupport.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorvotor.crud.CrudTestSupport;
import com.dorvotor.crud.core.QueryEvent;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.springframework.dao.DataAccessException;

public class DBUtilsTest {

	/**
	 * Each test body runs on a new thread under this rule, after createTables has made the
	 * mappings it reads.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	@BeforeClass
	public static void createTables() {
		CrudTestSupport.createTables(OMS);
	}

	/**
	 * Deleting rather than dropping keeps the tables and their mapping rows, so only the data is
	 * reset between tests.
	 */
	@Before
	public void emptyTables() {
		DBUtils.execute(OMS, "delete from crud_user");
		DBUtils.execute(OMS, "delete from crud_stock");
	}

	@Test
	public void saveAndInsertUpsertOneRowOrABatch() {
		// a longtext column in the schema, past the int range in length, still loads
		assertEquals(1, DBUtils.save(user(row("userId", 1, "userName", "Ann", "age", 30, "note", "met at work"))));
		// a batch reports the count of its first row
		assertEquals(1, DBUtils.insert(user(row("userId", 2, "userName", "Bob"), row("userId", 3, "userName", "Cy"))));
		ResourceInstance rename = user(row("userId", 1, "userName", "Anna"));
		// With a primary key and true, insert updates the existing row 1: the name becomes Anna
		// while age and note, not given, keep their values.
		rename.setPrimaryKey("userId");
		// MariaDB counts a row changed by "on duplicate key update" twice
		assertEquals(2, DBUtils.insert(rename, true));
		// Still 3 rows, since the upsert changed Ann's row instead of adding one.
		assertEquals(3, count(OMS, "crud_user"));
		Map<String, Object> ann = DBUtils.selectOne(user(row("userId", 1)));
		assertEquals("Anna", ann.get("userName"));
		assertEquals(30, ann.get("age"));
		assertEquals("met at work", ann.get("note"));
	}

	@Test
	public void plainInsertAddsRowsAndRefusesADuplicateKey() {
		assertEquals(1, DBUtils.insert(user(row("userId", 1, "userName", "Ann")), false));
		assertEquals(1, DBUtils.insert(user(row("userId", 2, "userName", "Bob"), row("userId", 3, "userName", "Cy")), false));
		try {
			// The database's duplicate key error reaches the caller as an
			// EventBusExecuteException, and row 1 keeps the name Ann.
			DBUtils.insert(user(row("userId", 1, "userName", "Dup")), false);
			fail("a duplicate key was inserted");
		} catch (EventBusExecuteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Duplicate entry"));
		}
		assertEquals(3, count(OMS, "crud_user"));
		assertEquals("Ann", DBUtils.selectOne(user(row("userId", 1))).get("userName"));
	}

	@Test
	public void updateByPrimaryKeyOrCompositeKey() {
		DBUtils.save(user(row("userId", 1, "userName", "Ann", "age", 30), row("userId", 2, "userName", "Bob", "age", 40)));
		// Only the fields in the row are set: row 2's age becomes 41, its name stays and row 1 is
		// untouched.
		ResourceInstance older = user(row("userId", 2, "age", 41));
		older.setPrimaryKey("userId");
		assertEquals(1, DBUtils.update(older));
		assertEquals(30, DBUtils.selectOne(user(row("userId", 1))).get("age"));
		assertEquals(41, DBUtils.selectOne(user(row("userId", 2))).get("age"));

		DBUtils.save(stock(row("warehouseId", 1, "sku", "A", "quantity", 5), row("warehouseId", 1, "sku", "B", "quantity", 6),
				row("warehouseId", 2, "sku", "A", "quantity", 7)));
		ResourceInstance restock = stock(row("warehouseId", 1, "sku", "A", "quantity", 50), row("warehouseId", 1, "sku", "B", "quantity", 60));
		// Each row matches on warehouseId and sku together, so warehouse 2's sku A keeps quantity
		// 7 though it shares the sku.
		restock.setCompositePrimaryKey(Arrays.asList("warehouseId", "sku"));
		// a batch update sums its rows' counts
		assertEquals(2, DBUtils.update(restock));
		assertEquals(60, DBUtils.selectOne(stock(row("warehouseId", 1, "sku", "B"))).get("quantity"));
		assertEquals(7, DBUtils.selectOne(stock(row("warehouseId", 2, "sku", "A"))).get("quantity"));
	}

	@Test
	public void selectMatchesTheFirstRowsFieldsAndSelectOneMayBeEmpty() {
		DBUtils.save(user(row("userId", 1, "userName", "Ann", "age", 30), row("userId", 2, "userName", "Bob", "age", 30),
				row("userId", 3, "userName", "Cy", "age", 20)));
		assertEquals(3, DBUtils.select(user()).size());
		// Only the first row forms the condition (age 30 and userName Bob), so the second row adds
		// nothing and Cy, aged 20, is not returned.
		List<Map<String, Object>> rows = DBUtils.select(user(row("age", 30, "userName", "Bob"), row("age", 20)));
		assertEquals(1, rows.size());
		assertEquals(2, rows.get(0).get("userId"));
		// A returned row holds every mapped field of the entity, even those left null.
		assertEquals(new HashSet<String>(Arrays.asList("userId", "userName", "age", "score", "birthday", "createdAt", "note")),
				rows.get(0).keySet());
		// No match gives an empty map, not null.
		assertTrue(DBUtils.selectOne(user(row("userId", 9))).isEmpty());
	}

	@Test
	public void queryHandsTheResultSetToTheCallback() {
		DBUtils.save(user(row("userId", 1, "userName", "Ann"), row("userId", 2, "userName", "Bob")));
		final List<String> names = new ArrayList<String>();
		QueryEvent queryEvent = new QueryEvent();
		queryEvent.setDataSource(OMS);
		queryEvent.setSql("select user_name from crud_user order by user_id");
		// The callback reads the ResultSet during query; it wraps SQLException because call
		// declares no checked exception.
		queryEvent.setCallback(new QueryEvent.QueryCallback() {
			@Override
			public void call(ResultSet resultSet) {
				try {
					while (resultSet.next()) {
						names.add(resultSet.getString(1));
					}
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		DBUtils.query(queryEvent);
		assertEquals(Arrays.asList("Ann", "Bob"), names);
	}

	@Test
	public void executeReturnsTheUpdateCountAndTranslatesSqlErrors() {
		DBUtils.save(user(row("userId", 1, "userName", "Ann"), row("userId", 2, "userName", "Bob")));
		// The count comes from the database: the update touched both rows.
		assertEquals(2, DBUtils.execute(OMS, "update crud_user set age = 1"));
		try {
			DBUtils.execute(OMS, "select 1");
			fail("a query ran as an update");
		} catch (DataAccessException e) {
			// the SQL error reaches the caller as Spring's exception
		}
	}

	@Test
	public void genericSqlKeysRowsByColumnAndFormatsTheNamedDateColumns() {
		DBUtils.save(user(row("userId", 1, "userName", "Ann", "birthday", "1990-01-02", "createdAt", "24-03-05 06:07:08")));
		// The first argument is the date pattern and the trailing names choose the columns to
		// format: birthday 1990-01-02 comes back as 02/01/1990, while created_at, not named, stays
		// a Date.
		List<Map<String, Object>> rows = DBUtils.getResultSetByGenericSQL("dd/MM/yyyy", OMS,
				"select user_name, birthday, created_at from crud_user", "birthday");
		assertEquals(1, rows.size());
		assertEquals("Ann", rows.get(0).get("user_name"));
		assertEquals("02/01/1990", rows.get(0).get("birthday"));
		assertTrue(rows.get(0).get("created_at") instanceof Date);
	}

	/**
	 * Builds requests for entity CrudStock, the mapping of crud_stock, whose key is warehouseId
	 * and sku together.
	 */
	@SafeVarargs
	private static ResourceInstance stock(Map<String, Object>... rows) {
		return resource(OMS, "CrudStock", rows);
	}
}
