/*
 * Checks the mapping generator on a freshly created order_item. Running it twice leaves one
 * mapping row per column, with no duplicates. A run that fails partway leaves the rows of the
 * previous run in place. mapping() reads those rows by raw SQL in field-name order, each as
 * entity, field, column and type.
 */
package com.dorvotor.crud.utils;

import static com.dorvotor.crud.CrudTestSupport.OMS;
import static com.dorvotor.crud.CrudTestSupport.generator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorvotor.crud.driver.DBUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class MetaMappingAutoGeneratorTest {

	/**
	 * Lists itemName before orderItemId, the field_name order mapping() uses; each type is the
	 * column's type without its size.
	 */
	private static final List<String> ORDER_ITEM_MAPPING = Arrays.asList("OrderItem itemName item_name varchar",
			"OrderItem orderItemId order_item_id int");

	@Before
	public void createTable() {
		DBUtils.execute(OMS, "drop table if exists order_item");
		DBUtils.execute(OMS, "create table order_item (order_item_id int primary key, item_name varchar(20))");
	}

	@Test
	public void replacesTheTablesRowsWithOnePerColumn() {
		generator().autoGenerateMetaMapping(OMS, "order_item");
		// The second run replaces the table's rows rather than adding to them.
		generator().autoGenerateMetaMapping(OMS, "order_item");
		assertEquals(ORDER_ITEM_MAPPING, mapping());
	}

	@Test
	public void aFailedRunKeepsThePreviousRows() {
		generator().autoGenerateMetaMapping(OMS, "order_item");
		// an empty part between two underscores gives no field name
		DBUtils.execute(OMS, "alter table order_item add column item__note varchar(20)");
		try {
			// Expected to throw; the catch then checks that the rows of the first run are
			// unchanged.
			generator().autoGenerateMetaMapping(OMS, "order_item");
			fail("a column without a field name was mapped");
		} catch (RuntimeException e) {
			assertEquals(ORDER_ITEM_MAPPING, mapping());
		}
	}

	private static List<String> mapping() {
		List<String> mapping = new ArrayList<String>();
		// Raw SQL rows come back keyed by column name, hence entity_name and field_name.
		for (Map<String, Object> row : DBUtils.getResultSetByGenericSQL(null, OMS, "select entity_name, field_name, column_name,"
				+ " field_type from metadata_mapping where data_source = 'oms' and table_name = 'order_item' order by field_name")) {
			mapping.add(row.get("entity_name") + " " + row.get("field_name") + " " + row.get("column_name") + " " + row.get("field_type"));
		}
		return mapping;
	}
}
