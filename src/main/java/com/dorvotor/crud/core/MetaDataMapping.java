/*
 * Links one field of an entity in a data source to one column of a table, one such row per column.
 * Going by the generator test, table order_item becomes entity OrderItem and column item_name
 * becomes field itemName.
 */
package com.dorvotor.crud.core;

/**
 * metadata_mapping 表的一行: an entity field and the table column it maps to.
 */
public class MetaDataMapping {

	private String dataSource;

	private String entityName;

	private String fieldName;

	private String tableName;

	private String columnName;

	/**
	 * Holds the column's SQL type name without its size, such as varchar or int, not a Java type.
	 */
	private String fieldType;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
