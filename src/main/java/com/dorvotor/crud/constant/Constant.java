package com.dorvotor.crud.constant;

/**
 * 常量
 */
public class Constant {

	/** DEFAULT spring配置文件路径 */
	public static final String DEFAULT_SPRING_LOCATION = "/crud-spring-config.xml";

	/** DEFAULT 数据源 配置文件路径 */
	public static final String DEFAULT_DB_CONFIG = "/db-config.xml";
	
	/** DEFAULT metaDataMapping DataSource */
	public static final String DEFAULT_METADATAMAPPING_DB = "oms";

	/** eventBus */
	public static final String EVENT_BUS = "eventBus";

	/** DBInsertEvent */
	public static final String DB_INSERT_EVENT = "DBInsertEvent";
	
	/** DBUpdateEvent */
	public static final String DB_UPDATE_EVENT = "DBUpdateEvent";
	
	/** DBSelectEvent */
	public static final String DB_SELECT_EVENT = "DBSelectEvent";

	/** tableName */
	public static final String TABLE_NAME = "tableName";

	/** columnList */
	public static final String COLUMN_LIST = "columnList";

	/** columnValueList */
	public static final String COLUMN_VALUE_LIST = "columnValueList";
	
	/** updateColumnList */
	public static final String UPDATE_COLUMN_LIST = "updateColumnList";

	/** tablePrimaryKey */
	public static final String TABLE_PRIMARY_KEY = "id";

	/** commaSeparator */
	public static final String COMMA_SEPARATOR = ",";

	/** questionMarkSeparator */
	public static final String QUESTION_MARK_SEPARATOR = "?";

	/** empty */
	public static final String EMPTY = "";

	/** equals */
	public static final String EQUALS_QUESTION_MARK = "=?";

	/** dataSource */
	public static final String DATASOURCE = "dataSource";

	/** 横线分隔符 */
	public static final String HYPHEN_SEPARATOR = "-";

	/** 点分隔符 */
	public static final String DOT_SEPARATOR = "\\.";

	/** Set */
	public static final String SET_METHOD = "set";

	/** condition */
	public static final String CONDITION = "condition";

	/** and 分隔符 */
	public static final String CONDITION_AND_SEPARATOR = " and ";

	// ########################### MetaDataMapping 相关 ###########################

	/** 数据源 */
	public static final String METADATA_MAPPING_DATASOURCE = "data_source";

	/** 类名 */
	public static final String METADATA_MAPPING_ENTITYNAME = "entity_name";

	/** 字段名 */
	public static final String METADATA_MAPPING_FIELDNAME = "field_name";

	/** 表名 */
	public static final String METADATA_MAPPING_TABLENAME = "table_name";

	/** 列名 */
	public static final String METADATA_MAPPING_COLUMNNAME = "column_name";

	/** 字段类型 */
	public static final String METADATA_MAPPING_FIELDTYPE = "field_type";

	// ########################### DB_SCHEMA_INFO 相关 ###########################

	/** table_schema */
	public static final String DB_SCHEMA_INFO_TABLESCHEMA = "table_schema";

	/** table_name */
	public static final String DB_SCHEMA_INFO_TABLENAME = "table_name";

	/** column_name */
	public static final String DB_SCHEMA_INFO_COLUMNNAME = "column_name";

	/** is_nullable */
	public static final String DB_SCHEMA_INFO_ISNULLABLE = "is_nullable";

	/** data_type */
	public static final String DB_SCHEMA_INFO_DATATYPE = "data_type";

	/** character_octet_length */
	public static final String DB_SCHEMA_INFO_CHARACTEROCTETLENGTH = "character_octet_length";

	/** numeric_precision */
	public static final String DB_SCHEMA_INFO_NUMERICPRECISION = "numeric_precision";

	/** YES */
	public static final String IS_NULLABLE_YES = "YES";

	/** NO */
	public static final String IS_NULLABLE_NO = "NO";

	/** int */
	public static final String COLUMN_TYPE_INT = "int";

	/** float */
	public static final String COLUMN_TYPE_FLOAT = "float";

	/** double */
	public static final String COLUMN_TYPE_DOUBLE = "double";

	/** decimal */
	public static final String COLUMN_TYPE_DECIMAL = "decimal";

	/** date */
	public static final String COLUMN_TYPE_DATE = "date";

	/** datetime */
	public static final String COLUMN_TYPE_DATETIME = "datetime";
	
	/** timestamp */
	public static final String COLUMN_TYPE_TIMESTAMP = "timestamp";

	/** char */
	public static final String COLUMN_TYPE_CHAR = "char";

}
