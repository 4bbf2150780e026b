package com.dorvotor.crud.core;

import java.sql.ResultSet;

/**
 * 原生SQL查询: the SQL runs on the data source and its ResultSet goes to the callback.
 */
public class QueryEvent {

	private String dataSource;

	private String sql;

	private QueryCallback callback;

	public interface QueryCallback {
		void call(ResultSet resultSet);
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public QueryCallback getCallback() {
		return callback;
	}

	public void setCallback(QueryCallback callback) {
		this.callback = callback;
	}
}
