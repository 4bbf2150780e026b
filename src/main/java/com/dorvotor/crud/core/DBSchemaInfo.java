/*
 * Holds one column's description as read from information_schema.COLUMNS, each field taking the
 * like-named column there. isNullable keeps that view's text ("YES" or "NO") rather than a
 * boolean.
 */
package com.dorvotor.crud.core;

/**
 * information_schema.COLUMNS 的一行: a column's table, nullability, type and size.
 */
public class DBSchemaInfo {

	private String tableSchema;

	private String tableName;

	private String columnName;

	private String isNullable;

	private String dataType;

	/**
	 * Counts bytes, not characters, and is a Long because a longtext column's length passes the
	 * int range; numeric columns leave it null.
	 */
	private Long characterOctetLength;

	/**
	 * Null for columns that are not numeric, as information_schema reports it.
	 */
	private Integer numericPrecision;

	public String getTableSchema() {
		return tableSchema;
	}

	public void setTableSchema(String tableSchema) {
		this.tableSchema = tableSchema;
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

	public String getIsNullable() {
		return isNullable;
	}

	public void setIsNullable(String isNullable) {
		this.isNullable = isNullable;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public Long getCharacterOctetLength() {
		return characterOctetLength;
	}

	public void setCharacterOctetLength(Long characterOctetLength) {
		this.characterOctetLength = characterOctetLength;
	}

	public Integer getNumericPrecision() {
		return numericPrecision;
	}

	public void setNumericPrecision(Integer numericPrecision) {
		this.numericPrecision = numericPrecision;
	}
}
