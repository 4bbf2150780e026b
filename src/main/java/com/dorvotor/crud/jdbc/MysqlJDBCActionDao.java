/*
 * Turns generic resource requests into MySQL statements through Spring's JdbcTemplate. Each CRUD
 * method first stores the request's data source name in DataSourceHolder. It then looks up the
 * entity's table and field-to-column map in the injected MetaDataMappingHolder and fills one of
 * the SQL templates below. The keys of the first data row choose the columns and their order.
 * Every row is then bound in that same order and run either as a single update or as a JDBC batch.
 * Select turns rows back into maps keyed by field name, while query and execute pass
 * caller-supplied SQL straight through.
 */
package com.dorvotor.crud.jdbc;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.MetaDataMappingHolder;
import com.dorvotor.crud.core.QueryEvent;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.utils.DataSourceHolder;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.CollectionUtils;

public class MysqlJDBCActionDao extends JdbcDaoSupport implements JDBCAction{
	
	private static final Logger LOGGER = Logger.getLogger(MysqlJDBCActionDao.class);
	
	/**
	 * The lower-case words in these templates are placeholders replaced through String.replaceAll
	 * with keys from Constant. The key is read as a regex, and a '$' or '\' in a table or column
	 * name is treated specially in the replacement.
	 */
	private static final String INSERT_SQL_TEMPLATE = "insert into tableName (columnList) values (columnValueList)";
	
	private static final String INSERT_OR_UPDATE_SQL_TEMPLATE = "insert into tableName (columnList) values (columnValueList) on duplicate key update updateColumnList";
	
	private static final String UPDATE_SQL_TEMPLATE = "update tableName set columnList where updateColumnList";
	
	private static final String SELECT_SQL_TEMPLATE = "select * from tableName where condition";
	
	private static final String SELECT_SQL_TEMPLATE_WITHOUT = "select * from tableName";
	
	/**
	 * Per data source, holds entity-to-table and entity-to-field/column maps. It must be set
	 * before any CRUD method runs, since every method dereferences it.
	 */
	private MetaDataMappingHolder metaDataMappingHolder;

	public MetaDataMappingHolder getMetaDataMappingHolder() {
		return metaDataMappingHolder;
	}

	public void setMetaDataMappingHolder(MetaDataMappingHolder metaDataMappingHolder) {
		this.metaDataMappingHolder = metaDataMappingHolder;
	}

	@Override
	public int insert(final ResourceInstance resource) {
		// Set before the template is touched, so the data source choice is already recorded when a
		// connection is obtained.
		DataSourceHolder.setDataSource(resource.getDataSource());
		return getJdbcTemplate().execute(new ConnectionCallback<Integer>() {

			@Override
			public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
				String dataSource = resource.getDataSource();
				String entity = resource.getEntity();
				String table = metaDataMappingHolder.getTablesMapping(dataSource).get(entity);
				Map<String, String> columnMapping = metaDataMappingHolder.getColumnsMapping(dataSource).get(entity);
				
				// Only a capacity hint; the real column count comes from the first row's keys.
				int columnSize = columnMapping.size();
				List<String> fields = new ArrayList<String>(columnSize);
				List<String> columns = new ArrayList<String>(columnSize);
				List<String> placeholder = new ArrayList<String>(columnSize);
				
				List<Map<String, Object>> dataList = resource.getData();
				// The first row alone fixes the column list and its order. An empty list fails
				// here with IndexOutOfBoundsException, and a key absent from columnMapping yields
				// a null column name.
				Map<String, Object> schema = dataList.get(0);
				Iterator<Entry<String, Object>> it = schema.entrySet().iterator();
				while(it.hasNext()) {
					Entry<String, Object> entry = it.next();
					fields.add(entry.getKey());
					columns.add(columnMapping.get(entry.getKey()));
					placeholder.add(Constant.QUESTION_MARK_SEPARATOR);
				}
				String sql = INSERT_SQL_TEMPLATE.replaceAll(Constant.TABLE_NAME, table).replaceAll(Constant.COLUMN_LIST,StringUtils.join(columns, Constant.COMMA_SEPARATOR)).replaceAll(Constant.COLUMN_VALUE_LIST, StringUtils.join(placeholder, Constant.COMMA_SEPARATOR));
				LOGGER.info("execute sql: " + sql);
				PreparedStatement pre = conn.prepareStatement(sql);
				try {
					// One row runs a plain executeUpdate; two or more rows are queued with
					// addBatch and sent as one batch.
					boolean isBatch = dataList.size() > 1;
					for(Map<String, Object> data : dataList) {
						// JDBC parameters are 1-based. Fields [name, age] bind data.get("name") at
						// 1 and data.get("age") at 2 for every row, even when a later row has
						// different keys.
						int index = 0;
						for(String field : fields) {
							index ++;
							pre.setObject(index, data.get(field));
						}
						if(isBatch) pre.addBatch();
					}
					// true marks this as an insert, so a batch reports only the first statement's
					// count.
					return executeUpdateOrBatch(pre, isBatch, true);
				} finally {
					// Only the statement is closed here; the template manages the connection.
					JdbcUtils.closeStatement(pre);
				}
			}
		});
	}

	@Override
	public int save(final ResourceInstance resource) {
		DataSourceHolder.setDataSource(resource.getDataSource());
		return getJdbcTemplate().execute(new ConnectionCallback<Integer>() {

			@Override
			public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
				String dataSource = resource.getDataSource();
				String entity = resource.getEntity();
				String table = metaDataMappingHolder.getTablesMapping(dataSource).get(entity);
				String primaryKey = resource.getPrimaryKey();
				List<String> compositePrimaryKey = resource.getCompositePrimaryKey();
				Map<String, String> columnMapping = metaDataMappingHolder.getColumnsMapping(dataSource).get(entity);
				
				int columnSize = columnMapping.size();
				List<String> fields = new ArrayList<String>(columnSize);
				List<String> columns = new ArrayList<String>(columnSize);
				List<String> placeholder = new ArrayList<String>(columnSize);
				List<String> updateColumnList = new ArrayList<String>(columnSize);
				List<String> updateFields = new ArrayList<String>(columnSize);
				
				List<Map<String, Object>> dataList = resource.getData();
				Map<String, Object> schema = dataList.get(0);
				Iterator<Entry<String, Object>> it = schema.entrySet().iterator();
				while(it.hasNext()) {
					Entry<String, Object> entry = it.next();
					// A non-blank single primary key wins; the composite key list is consulted
					// only when primaryKey is blank.
					if(StringUtils.isNotBlank(primaryKey)) {
						if(!primaryKey.equals(entry.getKey())) {
							updateFields.add(entry.getKey());
							updateColumnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
						}
					} else {
						if(!CollectionUtils.isEmpty(compositePrimaryKey)) {
							if(!compositePrimaryKey.contains(entry.getKey())) {
								updateFields.add(entry.getKey());
								updateColumnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
							}
						} else { // neither primary key nor composite primary key
							updateFields.add(entry.getKey());
							updateColumnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
						}
					}
					// Key fields are left out of the update list only; they still go into the
					// insert column and value lists.
					fields.add(entry.getKey());
					columns.add(columnMapping.get(entry.getKey()));
					placeholder.add(Constant.QUESTION_MARK_SEPARATOR);
				}
				// Fills four placeholders: mapped columns and '?' marks for the insert part, and
				// 'column' + EQUALS_QUESTION_MARK entries for the duplicate-key update part.
				String sql = INSERT_OR_UPDATE_SQL_TEMPLATE.replaceAll(Constant.TABLE_NAME, table).replaceAll(Constant.COLUMN_LIST,StringUtils.join(columns, Constant.COMMA_SEPARATOR)).replaceAll(Constant.COLUMN_VALUE_LIST, StringUtils.join(placeholder, Constant.COMMA_SEPARATOR)).replaceAll(Constant.UPDATE_COLUMN_LIST, StringUtils.join(updateColumnList, Constant.COMMA_SEPARATOR));
				LOGGER.info("execute sql: " + sql);
				PreparedStatement pre = conn.prepareStatement(sql);
				try {
					boolean isBatch = dataList.size() > 1;
					for(Map<String, Object> data : dataList) {
						int index = 0;
						for(String field : fields) {
							index ++;
							pre.setObject(index, data.get(field));
						}
						// Update values follow the insert values. For fields {id, name, age} with
						// primaryKey "id", indexes 1–3 take id, name, age and indexes 4–5 take
						// name and age again.
						for(String field : updateFields) {
							index ++;
							pre.setObject(index, data.get(field));
						}
						if(isBatch) pre.addBatch();
					}
					return executeUpdateOrBatch(pre, isBatch, true);
				} finally {
					JdbcUtils.closeStatement(pre);
				}
			}
		});
	}

	@Override
	public int update(final ResourceInstance resource) {
		DataSourceHolder.setDataSource(resource.getDataSource());
		return getJdbcTemplate().execute(new ConnectionCallback<Integer>() {

			@Override
			public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
				String dataSource = resource.getDataSource();
				String entity = resource.getEntity();
				String primaryKey = resource.getPrimaryKey();
				List<String> compositePrimaryKey = resource.getCompositePrimaryKey();
				String table = metaDataMappingHolder.getTablesMapping(dataSource).get(entity);
				Map<String, String> columnMapping = metaDataMappingHolder.getColumnsMapping(dataSource).get(entity);
				
				List<Map<String, Object>> dataList = resource.getData();
				Map<String, Object> schema = dataList.get(0);
				// Sized from the first row rather than from the column mapping, since only that
				// row's keys are used.
				int columnSize = schema.size();
				List<String> fields = new ArrayList<String>(columnSize);
				List<String> columnList = new ArrayList<String>(columnSize);
				List<String> updateColumnList = new ArrayList<String>(columnSize);
				List<String> updateFields = new ArrayList<String>(columnSize);
				
				Iterator<Entry<String, Object>> it = schema.entrySet().iterator();
				while(it.hasNext()) {
					Entry<String, Object> entry = it.next();
					// Key fields go to the WHERE list (updateFields) and all others go to the SET
					// list. With neither key given, every field lands in SET.
					if(StringUtils.isNotBlank(primaryKey)) {
						if(primaryKey.equals(entry.getKey())) {
							updateFields.add(entry.getKey());
							updateColumnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
						} else {
							fields.add(entry.getKey());
							columnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
						}
					} else {
						if(!CollectionUtils.isEmpty(compositePrimaryKey)) {
							if(compositePrimaryKey.contains(entry.getKey())) {
								updateFields.add(entry.getKey());
								updateColumnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
							} else {
								fields.add(entry.getKey());
								columnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
							}
						} else {
							fields.add(entry.getKey());
							columnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
						}
					}
				}
				
				// SET entries are joined with commas and WHERE entries with
				// CONDITION_AND_SEPARATOR; COLUMN_LIST and UPDATE_COLUMN_LIST name those two spots
				// in the template.
				String sql = UPDATE_SQL_TEMPLATE.replaceAll(Constant.TABLE_NAME, table).replaceAll(Constant.COLUMN_LIST,StringUtils.join(columnList, Constant.COMMA_SEPARATOR)).replaceAll(Constant.UPDATE_COLUMN_LIST, StringUtils.join(updateColumnList, Constant.CONDITION_AND_SEPARATOR));
				LOGGER.info("execute sql: " + sql);
				PreparedStatement pre = conn.prepareStatement(sql);
				try {
					boolean isBatch = dataList.size() > 1;
					for(Map<String, Object> data : dataList) {
						int index = 0;
						for(String field : fields) {
							index ++;
							pre.setObject(index, data.get(field));
						}
						// WHERE values are bound after all SET values, matching placeholder order.
						// For {id, name} keyed on id, name goes to 1 and id goes to 2.
						for(String updateField : updateFields) {
							index ++;
							pre.setObject(index, data.get(updateField));
						}
						if(isBatch) pre.addBatch();
					}
					// false makes a batch return the sum of all per-statement counts.
					return executeUpdateOrBatch(pre, isBatch, false);
				} finally {
					JdbcUtils.closeStatement(pre);
				}
			}
		});
	}

	@Override
	public int delete(ResourceInstance resource) {
		// Deletion is never performed; every call throws.
		throw new EventBusExecuteException("Delete action not support ! ! \uff01");
	}
	
	/**
	 * Runs the prepared statement and reduces the result to one count. Any exception, including
	 * SQLException, is rethrown wrapped in EventBusExecuteException.
	 */
	private int executeUpdateOrBatch(final PreparedStatement pre, final boolean isBatch, final boolean isBatchInsert) {
		int count = 0;
		try {
			if(isBatch) {
				int[] counts = pre.executeBatch();
				if(counts != null && counts.length > 0) {
					if(isBatchInsert) {
						// Insert batches return only counts[0]; for counts [1,1,1] this yields 1.
						count = counts[0];
					} else {
						// Other batches sum every entry; counts [1,0,2] give 3.
						for(int i = 0; i < counts.length; i++) {
							count += counts[i];
						}
					}
				}
			} else {
				count = pre.executeUpdate();
			}
		} catch (Exception e) {
			throw new EventBusExecuteException(e);
		} 
		return count;
	}

	@Override
	public List<Map<String, Object>> select(final ResourceInstance resource) {
		DataSourceHolder.setDataSource(resource.getDataSource());
		String dataSource = resource.getDataSource();
		final List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		String entity = resource.getEntity();
		String table = metaDataMappingHolder.getTablesMapping(dataSource).get(entity);
		final Map<String, String> columnMapping = metaDataMappingHolder.getColumnsMapping(dataSource).get(entity);
		
		final List<Map<String, Object>> dataList = resource.getData();
		String sql = null;
		final List<String> fields = new ArrayList<String>();
		final List<String> columnList = new ArrayList<String>();
		// A null or empty data list selects the whole table with no parameters.
		if(CollectionUtils.isEmpty(dataList)) {
			sql = SELECT_SQL_TEMPLATE_WITHOUT.replaceAll(Constant.TABLE_NAME, table);
			LOGGER.info("execute sql: " + sql);
		} else {
			// Only the first map is used as the condition, and each entry becomes an equality test
			// joined by CONDITION_AND_SEPARATOR. Any further maps are ignored.
			Map<String, Object> condition = dataList.get(0);
			Iterator<Entry<String, Object>> it = condition.entrySet().iterator();
			while(it.hasNext()) {
				Entry<String, Object> entry = it.next();
				fields.add(entry.getKey());
				columnList.add(columnMapping.get(entry.getKey()) + Constant.EQUALS_QUESTION_MARK);
			}
			sql = SELECT_SQL_TEMPLATE.replaceAll(Constant.TABLE_NAME, table).replaceAll(Constant.CONDITION, StringUtils.join(columnList, Constant.CONDITION_AND_SEPARATOR));
			LOGGER.info("execute sql: " + sql);
		}
		return getJdbcTemplate().query(sql, new PreparedStatementSetter() {
			@Override
			public void setValues(PreparedStatement ps) throws SQLException {
				// Mirrors the branch above: parameters are bound only when a condition was built,
				// in the same order as fields.
				if(!CollectionUtils.isEmpty(dataList)) {
					Map<String, Object> condition = dataList.get(0);
					int index = 0;
					for(String field : fields) {
						index++;
						ps.setObject(index, condition.get(field));
					}
				}
				
			}
		},new ResultSetExtractor<List<Map<String, Object>>>() {

			@Override
			public List<Map<String, Object>> extractData(ResultSet rs) throws SQLException, DataAccessException {
				while(rs.next()) {
					Map<String, Object> data = new HashMap<String, Object>();
					// Each result row gets an entry for every mapped field, read by column label.
					// A mapped column missing from the result set makes getObject throw
					// SQLException.
					Iterator<Entry<String, String>> it = columnMapping.entrySet().iterator();
					while(it.hasNext()) {
						Entry<String, String> entry = it.next();
						data.put(entry.getKey(), rs.getObject(entry.getValue()));
					}
					result.add(data);
				}
				return result;
			}
		});
	}
	
	@Override
	public void query(final QueryEvent queryEvent) {
		// Runs the event's own SQL with no parameters on the chosen data source.
		DataSourceHolder.setDataSource(queryEvent.getDataSource());
		String sql = queryEvent.getSql();
		getJdbcTemplate().query(sql, new ResultSetExtractor<Void>() {

			@Override
			public Void extractData(ResultSet rs) throws SQLException, DataAccessException {
				// The callback must finish with the ResultSet inside this call, because the
				// template closes it once extractData returns.
				queryEvent.getCallback().call(rs);
				return null;
			}
		});
	}

	@Override
	public int execute(final ResourceInstance resource) {
		DataSourceHolder.setDataSource(resource.getDataSource());
		final String sql = resource.getSql();
		// Runs the resource's raw SQL without parameters and returns the driver's update count.
		return getJdbcTemplate().execute(new ConnectionCallback<Integer>() {

			@Override
			public Integer doInConnection(Connection conn) throws SQLException, DataAccessException {
				PreparedStatement pre = conn.prepareStatement(sql);
				try {
					return pre.executeUpdate();
				} finally {
					JdbcUtils.closeStatement(pre);
				}
			}
		});
	}
}
