/*
 * Checks the resource carried by insert, save, update and select events by wrapping it in a
 * ValidateEvent and firing that on the EventBus bean looked up through SpringUtils. The checks
 * themselves belong to whatever handles ValidateEvent. Each of these entry points is registered at
 * priority 100 for the same events DBHandler handles at 30.
 */
package com.dorvotor.crud.service;

import com.dorvotor.crud.constant.Constant;
import com.dorvotor.crud.core.ResourceInstance;
import com.dorvotor.crud.event.DBInsertEvent;
import com.dorvotor.crud.event.DBSaveEvent;
import com.dorvotor.crud.event.DBSelectEvent;
import com.dorvotor.crud.event.DBUpdateEvent;
import com.dorvotor.crud.event.ValidateEvent;
import com.dorvotor.crud.utils.SpringUtils;
import com.dorvotor.eventbus.core.AbstractEvent;
import com.dorvotor.eventbus.core.EventBus;
import com.dorvotor.eventbus.core.EventHandler;

import org.apache.log4j.Logger;

/**
 *
 * 属性有效性验证器处理类.
 *
 */
public class ValidatorHandler {
	
	
	private static final Logger LOGGER = Logger.getLogger(ValidatorHandler.class);
	
	/**
	 * 单条插入数据库事件验证.
	 * @param event 单条插入数据库事件
	 */
	@EventHandler(name = DBInsertEvent.class, priority = 100, exceptionExit = true)
	public void validateInsert(DBInsertEvent event) {
		LOGGER.info("Start to validate insert arguments...");
		// All four entry points share validate and differ only in their log line.
		validate(event);
	}
	
	/**
	 * 可插入或修改数据库事件验证.
	 * @param event 可插入或修改数据库事件
	 */
	@EventHandler(name = DBSaveEvent.class, priority = 100, exceptionExit = true)
	public void validateInsertOrUpdate(DBSaveEvent event) {
		LOGGER.info("Start to validate insertOrUpdate arguments...");
		validate(event);
	}
	
	/**
	 * 修改数据库事件验证.
	 * @param event 修改数据库事件
	 */
	@EventHandler(name = DBUpdateEvent.class, priority = 100, exceptionExit = true)
	public void validateUpdate(DBUpdateEvent event) {
		LOGGER.info("Start to validate update arguments...");
		validate(event);
	}
	
	/**
	 * 查询数据库事件验证.
	 * @param event 查询数据库事件
	 */
	@EventHandler(name = DBSelectEvent.class, priority = 100, exceptionExit = true)
	public void validateSelect(DBSelectEvent event) {
		LOGGER.info("Start to validate select arguments...");
		validate(event);
	}
	
	/**
	 * 属性有效性验证转为发布验证事件.
	 * @param event 数据库事件
	 */
	public void validate(AbstractEvent<ResourceInstance> event) {
		ValidateEvent validateEvent = new ValidateEvent();
		// The validation event carries the same resource the database event holds.
		validateEvent.setVal(event.getVal());
		// Insert, save and update are flagged as writes; a DBSelectEvent never sets the flag.
		if((event instanceof DBInsertEvent) 
				|| (event instanceof DBSaveEvent) 
				|| (event instanceof DBUpdateEvent)) {
			validateEvent.setInsertOrUpdateEvent(true);
		}
		// The bus is fetched from Spring on each call rather than kept in a field.
		EventBus eventBus = SpringUtils.getBean(Constant.DEFAULT_SPRING_LOCATION, Constant.EVENT_BUS, EventBus.class);
		eventBus.fireEvent(validateEvent);
	}
	
}
