package com.dorvotor.crud;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.driver.DBUtils;
import com.dorvotor.crud.utils.MetaMappingAutoGenerator;
import com.dorvotor.crud.utils.SpringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tables, mappings and requests shared by the tests. MetaDataMappingHolder caches the mappings
 * per thread at its first call, so tests create their tables before any request, in
 * {@code @BeforeClass}, and run each test in a new thread through JUnit's Timeout rule.
 */
public final class CrudTestSupport {

	public static final String OMS = Constant.DEFAULT_METADATAMAPPING_DB;

	private CrudTestSupport() {
	}

	/** Creates crud_user and crud_stock (composite key) anew in the data source's schema and maps them. */
	public static void createTables(String dataSource) {
		DBUtils.execute(dataSource, "drop table if exists crud_user");
		DBUtils.execute(dataSource, "create table crud_user (user_id int primary key, user_name varchar(5) not null,"
				+ " age int, score decimal(5,2), birthday date, created_at datetime, note longtext)");
		DBUtils.execute(dataSource, "drop table if exists crud_stock");
		DBUtils.execute(dataSource, "create table crud_stock (warehouse_id int, sku varchar(10), quantity int,"
				+ " primary key (warehouse_id, sku))");
		generator().autoGenerateMetaMapping(dataSource, "crud_user");
		generator().autoGenerateMetaMapping(dataSource, "crud_stock");
	}

	public static MetaMappingAutoGenerator generator() {
		return SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, "metaMappingAutoGenerator", MetaMappingAutoGenerator.class);
	}

	/** A row from field and value pairs, in that order. */
	public static Map<String, Object> row(Object... pairs) {
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			row.put((String) pairs[i], pairs[i + 1]);
		}
		return row;
	}

	@SafeVarargs
	public static ResourceInstance resource(String dataSource, String entity, Map<String, Object>... rows) {
		ResourceInstance resource = new ResourceInstance();
		resource.setDataSource(dataSource);
		resource.setEntity(entity);
		resource.setData(new ArrayList<Map<String, Object>>(Arrays.asList(rows)));
		return resource;
	}

	@SafeVarargs
	public static ResourceInstance user(Map<String, Object>... rows) {
		return resource(OMS, "CrudUser", rows);
	}

	/** Counts the rows of a table by raw SQL, leaving the mapping cache alone. */
	public static long count(String dataSource, String table) {
		List<Map<String, Object>> rows = DBUtils.getResultSetByGenericSQL(null, dataSource, "select count(*) as n from " + table);
		return ((Number) rows.get(0).get("n")).longValue();
	}
}
