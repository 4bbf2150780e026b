package com.dorvotor.crud.core;

import java.util.List;
import java.util.Map;

/**
 * 数据库操作资源: the data source, the entity and its rows (field name to value), the key fields
 * of an update or save, the SQL of an execute, and the count that comes back.
 */
public class ResourceInstance {

	private String dataSource;

	private String entity;

	private List<Map<String, Object>> data;

	private String primaryKey;

	private List<String> compositePrimaryKey;

	private String sql;

	private int count;

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public List<Map<String, Object>> getData() {
		return data;
	}

	public void setData(List<Map<String, Object>> data) {
		this.data = data;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public List<String> getCompositePrimaryKey() {
		return compositePrimaryKey;
	}

	public void setCompositePrimaryKey(List<String> compositePrimaryKey) {
		this.compositePrimaryKey = compositePrimaryKey;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
