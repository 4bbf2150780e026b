/*
 * Caches, per thread, the entity-to-table mapping rows and each data source's column schema,
 * loading them through the inherited JdbcTemplate on first access. queryMetaDataMappings and
 * queryDBSchemaInfos produce flat lists, which are stored in ThreadLocals. The getter methods
 * regroup those lists into nested maps keyed by data source, entity name and field or column name.
 * Each query calls DataSourceHolder.setDataSource before it runs. No method here removes or
 * refreshes a cached value, so a thread keeps its first result.
 */
package com.dorvotor.crud.core;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.utils.DataSourceHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * MetaDataMapping数据缓存
 * 
 *         <pre>
 * <实现功能>
 *      1. 缓存MetaDataMapping，使其在同一线程内保持单例
 * </实现功能>
 *         </pre>
 */
public class MetaDataMappingHolder extends JdbcDaoSupport {

	/**
	 * queryMetaDataMappings reads the data_source, entity_name, field_name, table_name,
	 * column_name and field_type columns from these rows.
	 */
	private static final String METADATA_MAPPING_SQL = "select * from metadata_mapping";
	/**
	 * The bound parameter is the data source name itself, so a data source key must equal its
	 * schema name in information_schema.
	 */
	private static final String DB_SCHEMA_INFO_SQL = "select table_schema,table_name,column_name,is_nullable,data_type,character_octet_length,numeric_precision from information_schema.COLUMNS where table_schema=?";
	/**
	 * Holds every mapping row for all data sources; it is filled once per thread by
	 * getMetaDataMappings.
	 */
	private static final ThreadLocal<List<MetaDataMapping>> METADATA_MAPPING_LOCAL = new ThreadLocal<List<MetaDataMapping>>();
	/**
	 * Maps each data source name to its raw column list.
	 */
	private static final ThreadLocal<Map<String, List<DBSchemaInfo>>> DB_SCHEMA_INFO_LIST_LOCAL = new ThreadLocal<Map<String, List<DBSchemaInfo>>>();
	/**
	 * Maps data source to entity name to table name.
	 */
	private static final ThreadLocal<Map<String, Map<String, String>>> TABLES_MAPPING_LOCAL = new ThreadLocal<Map<String, Map<String, String>>>();
	/**
	 * Maps data source to entity name to field name to column name.
	 */
	private static final ThreadLocal<Map<String, Map<String, Map<String, String>>>> COLUMNS_MAPPING_LOCAL = new ThreadLocal<Map<String, Map<String, Map<String, String>>>>();
	/**
	 * Maps data source to entity name to column name to field type.
	 */
	private static final ThreadLocal<Map<String, Map<String, Map<String, String>>>> TYPE_MAPPING_LOCAL = new ThreadLocal<Map<String, Map<String, Map<String, String>>>>();
	/**
	 * The outer key is table_schema taken from the rows, not the data source name. Lookups by data
	 * source still match because the schema query filters on table_schema equal to that name.
	 */
	private static final ThreadLocal<Map<String, Map<String, Map<String, DBSchemaInfo>>>> DB_SCHEMA_INFO_LOCAL = new ThreadLocal<Map<String, Map<String, Map<String, DBSchemaInfo>>>>();

	/**
	 * 获取metadataMappings
	 */
	public List<MetaDataMapping> getMetaDataMappings() {
		List<MetaDataMapping> metaDataMappings = METADATA_MAPPING_LOCAL.get();
		if (metaDataMappings == null) {
			metaDataMappings = queryMetaDataMappings();
			METADATA_MAPPING_LOCAL.set(metaDataMappings);
		}
		return metaDataMappings;
	}

	/**
	 * 获取DbSchemaInfoList
	 */
	public List<DBSchemaInfo> getDBSchemaInfoList(String dataSource) {
		Map<String, List<DBSchemaInfo>> dbSchemaInfoMap = DB_SCHEMA_INFO_LIST_LOCAL.get();
		// The first call in a thread creates the map with only this data source; later calls add
		// missing sources to the same map, which is already stored in the ThreadLocal.
		if (dbSchemaInfoMap == null) {
			dbSchemaInfoMap = new HashMap<String, List<DBSchemaInfo>>();
			List<DBSchemaInfo> dbSchemaInfoList = queryDBSchemaInfos(dataSource);
			dbSchemaInfoMap.put(dataSource, dbSchemaInfoList);
			DB_SCHEMA_INFO_LIST_LOCAL.set(dbSchemaInfoMap);
			return dbSchemaInfoList;
		}
		List<DBSchemaInfo> dbSchemaInfoList = dbSchemaInfoMap.get(dataSource);
		// An empty result list is non-null, so a schema with no columns is cached and not queried
		// again.
		if (dbSchemaInfoList == null) {
			dbSchemaInfoList = queryDBSchemaInfos(dataSource);
			dbSchemaInfoMap.put(dataSource, dbSchemaInfoList);
		}
		return dbSchemaInfoList;
	}

	/**
	 * 获取类名和表名的映射
	 * <className,tableName>
	 */
	public Map<String, String> getTablesMapping(String dataSource) {
		Map<String, Map<String, String>> tablesMapping = TABLES_MAPPING_LOCAL.get();
		// The map is built from all rows, so the first call fills every data source regardless of
		// the argument.
		if (tablesMapping == null) {
			tablesMapping = new HashMap<String, Map<String, String>>();
			List<MetaDataMapping> metaDataMappings = getMetaDataMappings();
			for (MetaDataMapping metaData : metaDataMappings) {
				String ds = metaData.getDataSource();
				Map<String, String> mapping = tablesMapping.get(ds);
				if (mapping == null) {
					mapping = new HashMap<String, String>();
				}
				mapping.put(metaData.getEntityName(), metaData.getTableName());
				// The inner map is put back for every row; if two rows give one entity different
				// tables, the last row wins.
				tablesMapping.put(ds, mapping);
			}
			TABLES_MAPPING_LOCAL.set(tablesMapping);
		}
		// Returns null for a data source that has no rows in metadata_mapping.
		return tablesMapping.get(dataSource);
	}

	/**
	 * 获取类名_字段名和列名的映射
	 * <className,<fieldName,columnName>>
	 */
	public Map<String, Map<String, String>> getColumnsMapping(String dataSource) {
		Map<String, Map<String, Map<String, String>>> columnsMapping = COLUMNS_MAPPING_LOCAL.get();
		if (columnsMapping == null) {
			columnsMapping = new HashMap<String, Map<String, Map<String, String>>>();
			List<MetaDataMapping> metaDataMappings = getMetaDataMappings();
			for (MetaDataMapping metaData : metaDataMappings) {
				String ds = metaData.getDataSource();
				Map<String, Map<String, String>> mapping = columnsMapping.get(ds);
				if (mapping == null) {
					mapping = new HashMap<String, Map<String, String>>();
				}
				String entity = metaData.getEntityName();
				Map<String, String> map = mapping.get(entity);
				if (map == null) {
					map = new HashMap<String, String>();
				}
				// For example, the row (a, User, userName, user_name) yields
				// {a:{User:{userName:user_name}}}; a repeated field name within an entity keeps
				// the last row's column.
				map.put(metaData.getFieldName(),
						metaData.getColumnName());
				mapping.put(entity, map);
				columnsMapping.put(ds, mapping);
			}
			COLUMNS_MAPPING_LOCAL.set(columnsMapping);
		}
		return columnsMapping.get(dataSource);
	}

	/**
	 * 获取类名_列名和字段类型的映射
	 * <className,<columnName,fieldType>>
	 */
	public Map<String, Map<String, String>> getTypeMapping(String dataSource) {
		Map<String, Map<String, Map<String, String>>> typeMapping = TYPE_MAPPING_LOCAL.get();
		if (typeMapping == null) {
			typeMapping = new HashMap<String, Map<String, Map<String, String>>>();
			List<MetaDataMapping> metaDataMappings = getMetaDataMappings();
			for (MetaDataMapping metaData : metaDataMappings) {
				String ds = metaData.getDataSource();
				Map<String, Map<String, String>> mapping = typeMapping.get(ds);
				if (mapping == null) {
					mapping = new HashMap<String, Map<String, String>>();
				}
				String entity = metaData.getEntityName();
				Map<String, String> map = mapping.get(entity);
				if (map == null) {
					map = new HashMap<String, String>();
				}
				// Keys are column names, not field names, so callers map a field to its column
				// with getColumnsMapping before looking up its type.
				map.put(metaData.getColumnName(),
						metaData.getFieldType());
				mapping.put(entity, map);
				typeMapping.put(ds, mapping);
			}
			TYPE_MAPPING_LOCAL.set(typeMapping);
		}
		return typeMapping.get(dataSource);
	}

	/**
	 * 获取DBSchemaInfo映射
	 * <TABLE_SCHEMA,<TABLE_NAME,<COLUMN_NAME,DBSchemaInfo>>>
	 */
	public Map<String, Map<String, DBSchemaInfo>> getDBSchemaInfo(String dataSource) {
		Map<String, Map<String, Map<String, DBSchemaInfo>>> dbSchemaInfos = DB_SCHEMA_INFO_LOCAL.get();
		if (dbSchemaInfos == null) {
			dbSchemaInfos = new HashMap<String, Map<String, Map<String, DBSchemaInfo>>>();
			// Only this data source's columns are loaded here, and other schemas are added by the
			// else branch later.
			List<DBSchemaInfo> dbSchemaInfoList = getDBSchemaInfoList(dataSource);
			for (DBSchemaInfo schema : dbSchemaInfoList) {
				String tableSchema = schema.getTableSchema();
				Map<String, Map<String, DBSchemaInfo>> mapping = dbSchemaInfos.get(tableSchema);
				if (mapping == null) {
					mapping = new HashMap<String, Map<String, DBSchemaInfo>>();
				}
				String tableName = schema.getTableName();
				Map<String, DBSchemaInfo> map = mapping.get(tableName);
				if (map == null) {
					map = new HashMap<String, DBSchemaInfo>();
				}
				map.put(schema.getColumnName(), schema);
				mapping.put(tableName, map);
				dbSchemaInfos.put(tableSchema, mapping);
			}
			DB_SCHEMA_INFO_LOCAL.set(dbSchemaInfos);
			// If the schema has no columns, no entry is created and null is returned; this repeats
			// on every call.
			return dbSchemaInfos.get(dataSource);
		} else {
			Map<String, Map<String, DBSchemaInfo>> dbSchemaInfo = dbSchemaInfos.get(dataSource);
			if (dbSchemaInfo == null) {
				// Reuses the cached list from getDBSchemaInfoList when one exists and merges its
				// rows into the existing nested map.
				List<DBSchemaInfo> dbSchemaInfoList = getDBSchemaInfoList(dataSource);
				for (DBSchemaInfo schema : dbSchemaInfoList) {
					String tableSchema = schema.getTableSchema();
					Map<String, Map<String, DBSchemaInfo>> mapping = dbSchemaInfos
							.get(tableSchema);
					if (mapping == null) {
						mapping = new HashMap<String, Map<String, DBSchemaInfo>>();
					}
					String tableName = schema.getTableName();
					Map<String, DBSchemaInfo> map = mapping.get(tableName);
					if (map == null) {
						map = new HashMap<String, DBSchemaInfo>();
					}
					map.put(schema.getColumnName(), schema);
					mapping.put(tableName, map);
					dbSchemaInfos.put(tableSchema, mapping);
				}
				DB_SCHEMA_INFO_LOCAL.set(dbSchemaInfos);
			}
			return dbSchemaInfos.get(dataSource);
		}
	}

	public List<MetaDataMapping> queryMetaDataMappings() {
		// Mapping rows are always read from the default metadata data source, whatever source the
		// later lookups use.
		DataSourceHolder.setDataSource(Constant.DEFAULT_METADATAMAPPING_DB);
		List<Map<String, Object>> metaDataMappingList = getJdbcTemplate()
				.queryForList(
						METADATA_MAPPING_SQL);
		List<MetaDataMapping> result = new ArrayList<MetaDataMapping>();
		// Spring's queryForList returns case-insensitive row maps, so the lowercase keys match
		// whatever case the database uses for labels. A NULL in any of the six columns throws
		// NullPointerException at toString.
		for (Map<String, Object> map : metaDataMappingList) {
			MetaDataMapping metaDataMapping = new MetaDataMapping();
			metaDataMapping.setDataSource(map
					.get(Constant.METADATA_MAPPING_DATASOURCE).toString());
			metaDataMapping.setEntityName(map
					.get(Constant.METADATA_MAPPING_ENTITYNAME).toString());
			metaDataMapping.setFieldName(map
					.get(Constant.METADATA_MAPPING_FIELDNAME).toString());
			metaDataMapping
					.setTableName(map.get(Constant.METADATA_MAPPING_TABLENAME)
							.toString());
			metaDataMapping
					.setColumnName(map
							.get(Constant.METADATA_MAPPING_COLUMNNAME)
							.toString());
			metaDataMapping
					.setFieldType(map.get(Constant.METADATA_MAPPING_FIELDTYPE)
							.toString());
			result.add(metaDataMapping);
		}
		return result;
	}

	public List<DBSchemaInfo> queryDBSchemaInfos(String dataSource) {
		// Selects the target data source before querying, and the same name is then bound as the
		// table_schema filter.
		DataSourceHolder.setDataSource(dataSource);
		List<Map<String, Object>> dbSchemaInfoList = getJdbcTemplate()
				.queryForList(DB_SCHEMA_INFO_SQL, dataSource);
		List<DBSchemaInfo> result = new ArrayList<DBSchemaInfo>();
		for (Map<String, Object> map : dbSchemaInfoList) {
			DBSchemaInfo dbSchemaInfo = new DBSchemaInfo();
			dbSchemaInfo.setTableSchema(map
					.get(Constant.DB_SCHEMA_INFO_TABLESCHEMA).toString());
			dbSchemaInfo.setTableName(map
					.get(Constant.DB_SCHEMA_INFO_TABLENAME).toString());
			dbSchemaInfo.setColumnName(map
					.get(Constant.DB_SCHEMA_INFO_COLUMNNAME).toString());
			dbSchemaInfo.setIsNullable(map
					.get(Constant.DB_SCHEMA_INFO_ISNULLABLE).toString());
			dbSchemaInfo.setDataType(map.get(Constant.DB_SCHEMA_INFO_DATATYPE)
					.toString());
			// information_schema leaves character_octet_length NULL for non-character types, so
			// null is passed through; otherwise the value is converted through its string form,
			// for example "255" becomes 255L.
			Object characterOctetLength = map
					.get(Constant.DB_SCHEMA_INFO_CHARACTEROCTETLENGTH);
			dbSchemaInfo
					.setCharacterOctetLength(characterOctetLength == null ? null
							: Long.valueOf(characterOctetLength.toString()));
			// numeric_precision is NULL for non-numeric types and is treated the same way,
			// becoming an Integer only when present.
			Object numericPrecision = map
					.get(Constant.DB_SCHEMA_INFO_NUMERICPRECISION);
			dbSchemaInfo
					.setNumericPrecision(numericPrecision == null ? null
							: Integer.valueOf(numericPrecision
									.toString()));
			result.add(dbSchemaInfo);
		}
		return result;
	}
}
