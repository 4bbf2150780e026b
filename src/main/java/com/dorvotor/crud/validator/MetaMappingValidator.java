/*
 * Checks that the names in a resource instance are known to the metadata mappings. The data source
 * must have a non-empty tables mapping, the entity must map to a non-blank table name, and every
 * data field key and composite primary key name must map to a non-blank column. Unlike
 * DBSchemaValidator, it runs for every event type, and it throws EventBusExecuteException on the
 * first name it cannot resolve.
 */
package com.dorvotor.crud.validator;

import com.dorvotor.crud.core.MetaDataMappingHolder;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.event.ValidateEvent;
import com.dorvotor.eventbus.core.EventHandler;
import com.dorvotor.eventbus.exception.EventBusExecuteException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * 验证
 * 1.datasource存在 2.entity存在 3.字段存在
 */
public class MetaMappingValidator implements ResourceInstanceValidator {

	private static final Logger LOGGER = Logger.getLogger(MetaMappingValidator.class);
	
	/**
	 * Injected through the setter, and must be set before validate is called.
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
	@EventHandler(name = ValidateEvent.class, priority = 80, exceptionExit = true)
	public void validate(ValidateEvent event) {
		
		LOGGER.info("Start to validate metaMapping...");
		
		ResourceInstance resourceInstance = event.getVal();
		
		String dataSource = resourceInstance.getDataSource();
		
		// A null or empty tables mapping both count as an unknown data source.
		if (CollectionUtils.isEmpty(metaDataMappingHolder.getTablesMapping(dataSource))) {
			throw new EventBusExecuteException("DataSource [" + dataSource + "] not found. please check your metadata_mapping.");
		}
		
		String entity = resourceInstance.getEntity();
		
		if (StringUtils.isBlank(metaDataMappingHolder.getTablesMapping(dataSource).get(entity))) {
			throw new EventBusExecuteException("Entity [" + entity + "] not found. please check your metadata_mapping.");
		}
		
		List<Map<String, Object>> data = resourceInstance.getData();
		
		// Field-name-to-column map for the entity; it is used for both data keys and primary key
		// names.
		Map<String, String> columnsMapping = metaDataMappingHolder.getColumnsMapping(dataSource).get(entity);
		
		if (!CollectionUtils.isEmpty(data)) {
			for (Map<String, Object> map : data) {
				
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					// A missing or blank column mapping for any key in any row fails the whole
					// event.
					if (StringUtils.isBlank(columnsMapping.get(entry.getKey()))) {
						throw new EventBusExecuteException("Entity [" + entity + "], Field [" + entry.getKey() + "] not found. please check your metadata_mapping.");
					}
				}
			}
		}
		
		// Composite key names are checked even when data is empty.
		List<String> compositePrimaryKey = resourceInstance.getCompositePrimaryKey();
		
		if (!CollectionUtils.isEmpty(compositePrimaryKey)) {
			for (String primaryKey : compositePrimaryKey) {
				if (StringUtils.isBlank(columnsMapping.get(primaryKey))) {
					throw new EventBusExecuteException("Entity [" + entity + "], Field [" + primaryKey + "] not found. please check your metadata_mapping.");
				}
			}
		}
		
	}
	
}
