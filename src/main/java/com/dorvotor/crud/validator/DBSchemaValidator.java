/*
 * For insert or update events, checks every field value of every data row against the column
 * schema held by the metadata holder. The entity maps to a table name, each field key maps to a
 * column name, and that column's DBSchemaInfo decides nullability and which type check applies.
 * Each non-null value is turned into a string and passed through all four checks in turn, and each
 * check acts only when the column's data type matches it. Any failure throws
 * EventBusExecuteException. The holder must be set through the setter before validate runs.
 */
package com.dorvotor.crud.validator;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.DBSchemaInfo;
import com.dorvotor.crud.core.MetaDataMappingHolder;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.event.ValidateEvent;
import com.dorvotor.crud.utils.DateUtils;
import com.dorvotor.eventbus.core.EventHandler;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * 验证信息
 */
public class DBSchemaValidator implements ResourceInstanceValidator {
	
	private static final Logger LOGGER = Logger.getLogger(DBSchemaValidator.class);
	
	/**
	 * Supplies table, column and schema mappings keyed by data source name; it is null until the
	 * setter is called.
	 */
	private MetaDataMappingHolder metaDataMappingHolder;
	
	public MetaDataMappingHolder getMetaDataMappingHolder() {
		return metaDataMappingHolder;
	}

	public void setMetaDataMappingHolder(MetaDataMappingHolder metaDataMappingHolder) {
		this.metaDataMappingHolder = metaDataMappingHolder;
	}

	/* (non-Javadoc)
	 * @see com.dorvotor.crud.validator.ResourceInstanceValidator#validate(com.dorvotor.crud.event.ValidateEvent)
	 */
	@Override
	@EventHandler(name = ValidateEvent.class, priority = 60, exceptionExit = true)
	public void validate(ValidateEvent event) {
		
		// Events that are not writes skip the schema checks entirely.
		if (!event.isInsertOrUpdateEvent()) {
			return;
		}
		
		LOGGER.info("Start to validate db schema...");
		
		ResourceInstance resourceInstance = event.getVal();
		
		String db = resourceInstance.getDataSource();
		String entity = resourceInstance.getEntity();
		List<Map<String, Object>> data = resourceInstance.getData();
		
		// If the entity is not mapped, tableName is null, and the table lookup below then fails
		// unless the schema map has a null key.
		String tableName = metaDataMappingHolder.getTablesMapping(db).get(entity);
		
		// A null result means no schema is recorded for this data source; the same lookup is
		// repeated on the next step.
		if (metaDataMappingHolder.getDBSchemaInfo(db) == null) {
			throw new EventBusExecuteException("DB [" + db + "] not found.");
		}
		
		// Maps column name to its schema entry for the resolved table.
		Map<String, DBSchemaInfo> dbSchemaInfoMap = metaDataMappingHolder.getDBSchemaInfo(db).get(tableName);
		
		if (dbSchemaInfoMap == null) {
			throw new EventBusExecuteException("Table [" + db + "." + tableName + "] not found.");
		}
		
		Map<String, String> columnsMapping = metaDataMappingHolder.getColumnsMapping(db).get(entity);
		
		if (!CollectionUtils.isEmpty(data)) {
			for (Map<String, Object> map : data) {
				
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					// An unmapped field key gives a null column name, which is then reported as
					// "Column [null] not found".
					String column = columnsMapping.get(entry.getKey());
					DBSchemaInfo schema = dbSchemaInfoMap.get(column);
					
					if (schema == null) {
						throw new EventBusExecuteException("Column [" + column + "] not found.");
					}
					
					// Null values are only checked for nullability: a column marked IS_NULLABLE_NO
					// fails, and otherwise the type checks are skipped for that field.
					if (entry.getValue() ==  null) {
						if (Constant.IS_NULLABLE_NO.equals(schema.getIsNullable())) {
							throw new EventBusExecuteException("Column [" + column + "] cannot be null.");
						} else {
							continue;
						}
					}
					
					String value = entry.getValue().toString();
					
					validateInteger(schema, value);
					
					validateDecimal(schema, value);
					
					validateDate(schema, value);
					
					validateStr(schema, value);
				}
			}
		}
	}

	/**
	 * Matches any data type containing the INT constant. The value must be an optional sign
	 * followed by digits, and its byte length must not exceed the numeric precision; for example,
	 * "-123" is 4 bytes, so it fails against precision 3 even though it has three digits.
	 */
	public void validateInteger(DBSchemaInfo schema, String value) {
		//整型
		if (schema.getDataType().contains(Constant.COLUMN_TYPE_INT)) {
			if (!value.matches("[-+]?\\d+")) {
				throw new EventBusExecuteException("Table [" + schema.getTableName() + "] column [" + schema.getColumnName() + "] Value [" + value + "] must be a number.");
			}
			
			if (value.getBytes().length > schema.getNumericPrecision().intValue()) {
				throw new EventBusExecuteException("Out of range value for column [" + schema.getColumnName() + "].");
			}
		}
	}
	
	/**
	 * Unlike the integer check, this compares the data type by exact equality. It accepts whatever
	 * commons-lang3 NumberUtils.isNumber accepts, such as "1.5" or "2e3".
	 */
	public void validateDecimal(DBSchemaInfo schema, String value) {
		//浮点、double、decimal类型
		if (Constant.COLUMN_TYPE_FLOAT.equals(schema.getDataType()) || Constant.COLUMN_TYPE_DOUBLE.equals(schema.getDataType())
				|| Constant.COLUMN_TYPE_DECIMAL.equals(schema.getDataType())) {
			if (!NumberUtils.isNumber(value)) {
				throw new EventBusExecuteException("Value [" + value + "] must be a decimal.");
			}
		}
	}
	
	/**
	 * Any exception from DateUtils parsing is rethrown as EventBusExecuteException, with a message
	 * naming the expected pattern.
	 */
	public void validateDate(DBSchemaInfo schema, String value) {
		
		//date 
		if (Constant.COLUMN_TYPE_DATE.equals(schema.getDataType())) {
			try {
				DateUtils.parseDate(value);
			} catch (Exception e) {
				throw new EventBusExecuteException("Value [" + value + "] must be [yyyy-MM-dd] format.");
			}
		}
		
		//timestamp datetime 
		if (Constant.COLUMN_TYPE_DATETIME.equals(schema.getDataType()) || Constant.COLUMN_TYPE_TIMESTAMP.equals(schema.getDataType())) {
			try {
				DateUtils.parseDateTime(value);
			} catch (Exception e) {
				throw new EventBusExecuteException("Value [" + value + "] must be [yyyy-MM-dd HH:mm:ss] format.");
			}
		}
	}
	
	/**
	 * Matches any data type containing the CHAR constant. The limit is checked against the byte
	 * length in the platform default charset, so with an octet length of 3, "abc" passes but a
	 * multi-byte character can push a shorter string over the limit.
	 */
	public void validateStr(DBSchemaInfo schema, String value) {
		//varchar char字符长度
		if (schema.getDataType().contains(Constant.COLUMN_TYPE_CHAR)) {
			if (value.getBytes().length > schema.getCharacterOctetLength().intValue()) {
				throw new EventBusExecuteException("Out of range value for column [" + schema.getColumnName() + "].");
			} 
		}
	}
	
	
}
