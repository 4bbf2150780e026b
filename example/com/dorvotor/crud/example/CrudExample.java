/*
 * Runs the library's requests end to end on data source oms, addressing the table only by entity
 * and field names once its mapping exists. It recreates example_user and generates the mapping
 * rows for it. It then writes two rows in one save, changes one by its key and reads all rows and
 * then one by name. Last, it sends a row with a badly formed date, which is refused before
 * anything is written. The mapping must be generated before the first request, because every later
 * call resolves ExampleUser and its fields through it.
 */
package com.dorvotor.crud.example;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.driver.DBUtils;
import com.dorvotor.crud.utils.MetaMappingAutoGenerator;
import com.dorvotor.crud.utils.SpringUtils;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 示例: creates a table in the data source oms, generates its mapping, then saves, updates and
 * selects rows by entity and field names, and shows a request that a validator refuses.
 */
public class CrudExample {

	public static void main(String[] args) {
		DBUtils.execute("oms", "drop table if exists example_user");
		DBUtils.execute("oms", "create table example_user (user_id int primary key, user_name varchar(20) not null, birthday date)");
		// Maps each column of example_user to a camel-case field of entity ExampleUser (user_id to
		// userId), the names that row() and user() use below.
		SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, "metaMappingAutoGenerator", MetaMappingAutoGenerator.class)
				.autoGenerateMetaMapping("oms", "example_user");

		System.out.println("saved: " + DBUtils.save(user(row(1, "Alice", "1990-01-02"), row(2, "Bob", "1985-06-07"))));

		ResourceInstance rename = user(row(2, "Robert", "1985-06-07"));
		// The update matches rows on userId; the row's other fields become the new values, so only
		// Bob's row changes its name to Robert.
		rename.setPrimaryKey("userId");
		System.out.println("updated: " + DBUtils.update(rename));

		// A request with no rows has an empty data list, and select then returns every row of the
		// table.
		System.out.println("all rows: " + DBUtils.select(user()));
		Map<String, Object> condition = new HashMap<String, Object>();
		// The condition row's fields must all match, so only Alice's row is returned.
		condition.put("userName", "Alice");
		System.out.println("Alice: " + DBUtils.selectOne(user(condition)));

		try {
			// "2000/01/01" is not in yyyy-MM-dd form, so the schema check refuses the row with an
			// EventBusExecuteException and nothing is stored.
			DBUtils.save(user(row(3, "Carol", "2000/01/01")));
		} catch (EventBusExecuteException e) {
			System.out.println("refused: " + e.getMessage());
		}
		// Prints 2, since Carol's row never reached the table.
		System.out.println("rows now: " + DBUtils.select(user()).size());
	}

	/**
	 * Keys the row by field names, not column names; the date goes as a yyyy-MM-dd string, which
	 * the schema check expects for a date column.
	 */
	private static Map<String, Object> row(int id, String name, String birthday) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("userId", id);
		row.put("userName", name);
		row.put("birthday", birthday);
		return row;
	}

	@SafeVarargs
	private static ResourceInstance user(Map<String, Object>... rows) {
		ResourceInstance resource = new ResourceInstance();
		resource.setDataSource("oms");
		resource.setEntity("ExampleUser");
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Collections.addAll(data, rows);
		resource.setData(data);
		return resource;
	}
}
