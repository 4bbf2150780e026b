/*
 * Handles insert, save, update, select, query and execute events from the event bus by passing
 * each event's value to the injected JDBCAction and writing the row count or selected rows back
 * onto that same value, so whoever fired the event reads the result from the object it sent. Every
 * handler here is registered at priority 30, while ValidatorHandler registers the insert, save,
 * update and select events at 100. jdbcAction must be set through setJdbcAction before any event
 * arrives.
 */
package com.dorvotor.crud.service;

import com.dorvotor.crud.event.DBExecuteEvent;
import com.dorvotor.crud.event.DBInsertEvent;
import com.dorvotor.crud.event.DBQueryEvent;
import com.dorvotor.crud.event.DBSaveEvent;
import com.dorvotor.crud.event.DBSelectEvent;
import com.dorvotor.crud.event.DBUpdateEvent;
import com.dorvotor.crud.jdbc.JDBCAction;
import com.dorvotor.eventbus.core.EventHandler;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *
 * 数据库操作处理的实现类.
 *
 */
public class DBHandler {
	
	private static final Logger LOGGER = Logger.getLogger(DBHandler.class);
	
	/** jdbc 操作. */
	private JDBCAction jdbcAction;

	public JDBCAction getJdbcAction() {
		return jdbcAction;
	}

	public void setJdbcAction(JDBCAction jdbcAction) {
		this.jdbcAction = jdbcAction;
	}
	
	/**
	 * 单条插入数据库事件处理.
	 * @param event 单条插入数据库事件
	 */
	@EventHandler(name = DBInsertEvent.class, priority = 30, exceptionExit = true)
	public void handleInsert(DBInsertEvent event) {
		LOGGER.info("Start to db handler...");
		// Handlers return void, so the affected-row count from JDBCAction.insert is stored on the
		// event value for the caller to read after firing.
		int count = jdbcAction.insert(event.getVal());
		event.getVal().setCount(count);
		LOGGER.info("Insert data to db succeed.");
	}
	
	/**
	 * 可插入或修改数据库事件处理.
	 * @param event 可插入或修改数据库事件
	 */
	@EventHandler(name = DBSaveEvent.class, priority = 30, exceptionExit = true)
	public void handleSave(DBSaveEvent event) {
		LOGGER.info("Start to db handler...");
		// Same pattern as insert: the count from save goes back onto the event value.
		int count = jdbcAction.save(event.getVal());
		event.getVal().setCount(count);
		LOGGER.info("Save data to db succeed.");
	}
	
	/**
	 * 修改数据库事件处理.
	 * @param event 修改数据库事件
	 */
	@EventHandler(name = DBUpdateEvent.class, priority = 30, exceptionExit = true)
	public void handleUpdate(DBUpdateEvent event) {
		LOGGER.info("Start to db handler...");
		int count = jdbcAction.update(event.getVal());
		event.getVal().setCount(count);
		LOGGER.info("Update data to db succeed.");
	}
	/**
	 * 查询数据库事件处理.
	 * @param event 查询数据库事件
	 */
	@EventHandler(name = DBSelectEvent.class, priority = 30, exceptionExit = true)
	public void handleSelect(DBSelectEvent event) {
		LOGGER.info("Start to db handler...");
		// Each map is one row keyed by column name; the list replaces the value's data.
		List<Map<String, Object>> data = jdbcAction.select(event.getVal());
		event.getVal().setData(data);
		LOGGER.info("Select data from db succeed.");
	}
	
	/**
	 * 查询数据库事件处理.
	 * @param event 查询数据库事件
	 */
	@EventHandler(name = DBQueryEvent.class, priority = 30, exceptionExit = true)
	public void handleQuery(DBQueryEvent event) {
		LOGGER.info("Start to db handler. query sql:" + event.getVal().getSql());
		// Unlike the other handlers, nothing is copied onto the value here, so any output is left
		// to JDBCAction.query itself.
		jdbcAction.query(event.getVal());
		LOGGER.info("Execute sql succeed.");
	}
	
	/**
	 * 数据库执行查询事件处理.
	 * @param event 数据库执行事件
	 */
	@EventHandler(name = DBExecuteEvent.class, priority = 30, exceptionExit = true)
	public void handleExecute(DBExecuteEvent event) {
		LOGGER.info("Start to db handler. execute sql:" + event.getVal().getSql());
		// Count from the raw SQL execution is written back like the insert count.
		int count = jdbcAction.execute(event.getVal());
		event.getVal().setCount(count);
		LOGGER.info("Execute sql succeed.");
	}

}
