/*
 * Rebuilds the metadata_mapping rows for one table: on the pool routed by a fixed key it deletes
 * the table's old rows, reads its columns from information_schema.COLUMNS, and batch-inserts one
 * row per column pairing it with a camel-case entity and field name. All three steps share one
 * connection with auto-commit off, committing after the batch, and any failure rolls back and is
 * rethrown as RuntimeException. The name helpers below only reshape underscore-separated names.
 */
package com.dorvotor.crud.utils;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.DBSchemaInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * 映射关系自动生成.
 */
public class MetaMappingAutoGenerator extends JdbcDaoSupport {

	private static final Logger LOGGER = Logger
			.getLogger(MetaMappingAutoGenerator.class);

	/** 获取表信息. */
	private static final String DB_SCHEMA_INFO_SQL = "select table_schema,table_name,column_name,is_nullable,data_type,character_octet_length,numeric_precision from information_schema.COLUMNS "
			+ "where table_schema=? and table_name=?";

	private static final String METADATA_MAPPING_DELETE_SQL = "delete from metadata_mapping where data_source=? and table_name=?";

	private static final String METADATA_MAPPING_INSERT_SQL = "insert into metadata_mapping(data_source,entity_name,field_name,table_name,column_name,field_type) values (?,?,?,?,?,?)";

	private static final String META_MAPPING_DEFAULT_DATASOURCE = "oms";

	/**
	 * 生成实体与库表的默认映射关系.
	 * 
	 * @param tableSchema
	 *            数据源
	 * @param tableName
	 *            库表
	 */
	public void autoGenerateMetaMapping(final String tableSchema,
			final String tableName) {
		// Set on the current thread before the template takes a connection, so DynamicDataSource
		// routes this work to that pool.
		DataSourceHolder.setDataSource(META_MAPPING_DEFAULT_DATASOURCE);
		getJdbcTemplate().execute(new ConnectionCallback<Void>() {

			@Override
			public Void doInConnection(Connection conn) throws SQLException,
					DataAccessException {
				// With auto-commit off the delete and the inserts form one unit, so a failed
				// insert rolls the deletion back too.
				conn.setAutoCommit(Boolean.FALSE);
				/*
				 * 查询表元数据信息
				 */
				List<DBSchemaInfo> dbSchemaInfoList = null;
				PreparedStatement preDel = null;
				PreparedStatement preSelect = null;
				PreparedStatement preInsert = null;
				try {
					/*
					 * 删除旧映射关系
					 */
					LOGGER.info("Delete meta mapping： " + METADATA_MAPPING_DELETE_SQL + " [" + tableSchema + ", " + tableName + "]");
					// Deleting first lets a rerun replace the table's mapping instead of adding
					// duplicate rows.
					preDel = conn.prepareStatement(METADATA_MAPPING_DELETE_SQL);
					// The data_source column is matched against the schema name, the same value
					// inserted into it below.
					preDel.setString(1, tableSchema);
					preDel.setString(2, tableName);
					preDel.executeUpdate();

					dbSchemaInfoList = new ArrayList<DBSchemaInfo>();
					LOGGER.info("Select meta mapping： " + DB_SCHEMA_INFO_SQL + " [" + tableSchema + ", " + tableName + "]");
					preSelect = conn
							.prepareStatement(DB_SCHEMA_INFO_SQL);
					preSelect.setString(1, tableSchema);
					preSelect.setString(2, tableName);
					// Only schema, table, column and data type are read from each row.
					ResultSet resultSet = preSelect.executeQuery();
					while (resultSet.next()) {
						DBSchemaInfo dbSchemaInfo = new DBSchemaInfo();
						dbSchemaInfo.setTableSchema(resultSet
								.getString(Constant.DB_SCHEMA_INFO_TABLESCHEMA));
						dbSchemaInfo.setTableName(resultSet
								.getString(Constant.DB_SCHEMA_INFO_TABLENAME));
						dbSchemaInfo.setColumnName(resultSet
								.getString(Constant.DB_SCHEMA_INFO_COLUMNNAME));
						dbSchemaInfo.setDataType(resultSet
								.getString(Constant.DB_SCHEMA_INFO_DATATYPE));
						dbSchemaInfoList.add(dbSchemaInfo);

					}

					preInsert = conn
							.prepareStatement(METADATA_MAPPING_INSERT_SQL);
					// A table with no columns gives an empty batch, so the run only deletes.
					for (DBSchemaInfo dbSchemaInfo : dbSchemaInfoList) {
						preInsert.setObject(1, dbSchemaInfo.getTableSchema());
						// For table 'order_item' the entity is 'OrderItem'; column 'create_time'
						// becomes field 'createTime'.
						preInsert.setObject(2,
								getEntityName(dbSchemaInfo.getTableName()));
						preInsert.setObject(3,
								getFieldName(dbSchemaInfo.getColumnName()));
						preInsert.setObject(4, dbSchemaInfo.getTableName());
						preInsert.setObject(5, dbSchemaInfo.getColumnName());
						preInsert.setObject(6, dbSchemaInfo.getDataType());
						preInsert.addBatch();
					}
					preInsert.executeBatch();
				} catch (Exception e) {
					// Rolled back before rethrowing so none of the delete or inserts persists.
					conn.rollback();
					LOGGER.info(e.getMessage(), e);
					throw new RuntimeException(e);
				} finally {
					// Closing a statement also closes its result set.
					JdbcUtils.closeStatement(preDel);
					JdbcUtils.closeStatement(preSelect);
					JdbcUtils.closeStatement(preInsert);
				}
				// Reached only when the try block finished, since the catch always throws.
				conn.commit();
				return null;
			}
		});
	}

	/**
	 * 数据库表名转为领域实体名.
	 * 
	 * @param name
	 *            表名
	 * @return 领域对象名
	 */
	private String getEntityName(String name) {
		// Each underscore part is capitalised and joined, e.g. 'sys_user' gives 'SysUser'; a
		// double underscore yields an empty part, on which toUpperCaseFirstOne throws.
		String[] parts = name.split("_");
		StringBuffer buffer = new StringBuffer();
		for (String word : parts) {
			buffer.append(toUpperCaseFirstOne(word));
		}
		return buffer.toString();
	}

	/**
	 * 数据表字段名转为领域对象属性名.
	 * 
	 * @param name
	 *            字段名
	 * @return 属性名
	 */
	private String getFieldName(String name) {
		String[] parts = name.split("_");
		StringBuffer buffer = new StringBuffer();
		int index = 0;
		for (String word : parts) {
			// The first part is kept as is and later parts are capitalised, so 'user_id' gives
			// 'userId' but 'USER_ID' gives 'USERID'.
			if (index++ == 0) {
				buffer.append(word);
			} else {
				buffer.append(toUpperCaseFirstOne(word));
			}
		}
		return buffer.toString();
	}

	/**
	 * 字符串首字母大写.
	 * 
	 * @param s
	 *            字符串
	 * @return 首字母大写的字符串
	 */
	public String toUpperCaseFirstOne(String s) {
		// Only the first character changes; 'aBC' gives 'ABC', and an empty string throws
		// StringIndexOutOfBoundsException.
		if (Character.isUpperCase(s.charAt(0)))
			return s;
		else
			return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
