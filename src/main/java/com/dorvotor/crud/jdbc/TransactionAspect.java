/*
 * Gives Spring AOP transaction control to any method marked @Transactional. A transaction starts
 * on the shared CRUDJDBCTemplate before the call. It commits when the call returns normally and
 * rolls back when the call throws.
 */
package com.dorvotor.crud.jdbc;

import org.apache.log4j.Logger;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class TransactionAspect {
	
	private static final Logger LOGGER = Logger.getLogger(TransactionAspect.class);
	
	/**
	 * Must be injected before any advised method runs; each advice method dereferences it.
	 */
	private CRUDJDBCTemplate jdbcTemplate;

	public CRUDJDBCTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(CRUDJDBCTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}
	
	@Before("process()")
	public void beginTransaction() {
		LOGGER.info("Begin a transaction...");
		jdbcTemplate.beginTransaction();
	}
	
	@Pointcut("@annotation(com.dorvotor.crud.jdbc.Transactional)")
	public void process() {
		LOGGER.info("Transaction Processing...");
	}
	
	@AfterReturning("process()")
	public void commitTransaction() {
		LOGGER.info("Commit a transaction...");
		jdbcTemplate.commitTransaction();
	}
	
	/**
	 * Runs when the advised method throws; AspectJ then rethrows that exception to the caller.
	 */
	@AfterThrowing("process()")
	public void rollbackTransaction() {
		LOGGER.info("Rollback a transaction...");
		jdbcTemplate.rollbackTransaction();
	}
}
