/*
 * Rejects a ValidateEvent whose resource instance is null, has a blank data source or entity, or,
 * for insert or update events, carries no data rows; each case throws EventBusExecuteException. It
 * is registered as a ValidateEvent handler with priority 100, the highest value among the
 * validators here.
 */
package com.dorvotor.crud.validator;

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
 * 基本验证 <br> 
 */
public class BasicValidator implements ResourceInstanceValidator {
	
	private static final Logger LOGGER = Logger.getLogger(BasicValidator.class);
	
	/* (non-Javadoc)
	 * @see com.dorvotor.crud.validator.ResourceInstanceValidator#validate(com.dorvotor.crud.event.ValidateEvent)
	 */
	@Override
	@EventHandler(name = ValidateEvent.class, priority = 100, exceptionExit = true)
	public void validate(ValidateEvent event) {
		LOGGER.info("Start to validate basic info...");
		
		ResourceInstance resourceInstance = event.getVal();
		
		if (resourceInstance == null) {
			throw new EventBusExecuteException("ResourceInstance cannot be null.");
		}
		
		// StringUtils.isBlank treats null, empty and whitespace-only strings alike, so a data
		// source of "  " is rejected.
		if (StringUtils.isBlank(resourceInstance.getDataSource()) || StringUtils.isBlank(resourceInstance.getEntity())) {
			throw new EventBusExecuteException("Field [dataSource, entity] cannot be null or empty.");
		}
		
		List<Map<String, Object>> data = resourceInstance.getData();
		
		// Only write events need rows; other event kinds pass with null or empty data.
		if (event.isInsertOrUpdateEvent() && CollectionUtils.isEmpty(data)) {
			throw new EventBusExecuteException("ResourceInstance data cannot be null or empty.");
		}
	}
	
}
