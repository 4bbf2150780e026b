/*
 * A JdbcTemplate whose connection-callback execute works in one of two modes. Outside a
 * transaction, each call takes its own connection, commits and releases it. After beginTransaction
 * on the current thread, calls share one thread-bound connection until commitTransaction or
 * rollbackTransaction ends the work, releases the connection and clears the thread state. Both
 * modes switch auto-commit off, and all calls in a transaction must run on the thread that began
 * it.
 */
package com.dorvotor.crud.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.SqlProvider;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.util.Assert;

public class CRUDJDBCTemplate extends JdbcTemplate {
	
	private static final Logger LOGGER = Logger.getLogger(CRUDJDBCTemplate.class);
	/**
	 * Any non-null value marks the current thread as inside a transaction; the stored 1 is never
	 * read.
	 */
	private static final ThreadLocal<Integer> BEGIN_TRANSACTION = new ThreadLocal<Integer>();
	/**
	 * Bound lazily by the first execute after beginTransaction.
	 */
	private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<Connection>();
	
	public void beginTransaction(){
		BEGIN_TRANSACTION.set(1);
	}
	
	public void commitTransaction(){
		Connection connection = CONNECTION.get();
		// If the transaction began but nothing ran, there is no connection, so only the flag is
		// cleared.
		if(null == connection){
			clearLocal();
			return;
		}
		try {
			connection.commit();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException("Commit transaction error !");
		}finally{
			// Clearing in finally takes the thread out of transaction mode even when commit
			// throws.
			clearLocal();
			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
	}
	
	public void rollbackTransaction(){
		Connection connection = CONNECTION.get();
		if(null == connection){
			clearLocal();
			return;
		}
		try {
			connection.rollback();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			throw new RuntimeException("Rollback transaction error !");
		}finally{
			clearLocal();
			DataSourceUtils.releaseConnection(connection, getDataSource());
		}
	}
	
	@Override
	public <T> T execute(ConnectionCallback<T> action) throws DataAccessException {
		Assert.notNull(action, "Callback object must not be null");
		Connection con = null;
		// The checks after the callback re-read the ThreadLocal instead of this value, so they see
		// a transaction that the callback ended.
		boolean notInTransaction = null == BEGIN_TRANSACTION.get();
		if(notInTransaction){
			con = DataSourceUtils.getConnection(getDataSource());
		}else{
			// inside a transaction the connection is shared per thread
			con = CONNECTION.get();
			if(null == con){
				con = DataSourceUtils.getConnection(getDataSource());
				CONNECTION.set(con);
			}
		}
		boolean autoCommit = false;
		try {
			autoCommit = con.getAutoCommit();
		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			DataSourceUtils.releaseConnection(con, getDataSource());
			throw new RuntimeException("Set transaction auto commit error !");
		}
		// Auto-commit is switched off so that commit and rollback, here or in commitTransaction,
		// decide the outcome.
		if(autoCommit){
			try {
				con.setAutoCommit(false);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				// Inside a transaction the connection stays bound to the thread, so it is not
				// released here.
				if(notInTransaction){
					DataSourceUtils.releaseConnection(con, getDataSource());
				}
				throw new RuntimeException("Set transaction auto commit error !");
			}
		}
		try {
			Connection conToUse = createConnectionProxy(con);
			T t = action.doInConnection(conToUse);
			if(null == BEGIN_TRANSACTION.get()){
				con.commit();
			}
			return t;
		} catch (SQLException ex) {
			// An SQLException ends any transaction: the thread state is cleared, the work is
			// rolled back and the connection is released.
			clearLocal();
			try {
				con.rollback();
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
			DataSourceUtils.releaseConnection(con, getDataSource());
			// The finally block now sees no transaction; nulling con keeps it from releasing this
			// connection a second time.
			con = null;
			// Converts the exception into Spring's DataAccessException hierarchy, including the
			// SQL text when the callback is an SqlProvider.
			throw translateException("ConnectionCallback", getSql(action), ex);
		} catch (RuntimeException ex) {
			// Outside a transaction the failed call's work is rolled back before the connection
			// goes back to the pool; inside one, it is left to the transaction's commit or rollback.
			if(notInTransaction){
				try {
					con.rollback();
				} catch (SQLException e) {
					LOGGER.error(e.getMessage(), e);
				}
			}
			throw ex;
		} finally {
			// While a transaction is open, the connection stays bound for commitTransaction or
			// rollbackTransaction to release.
			if(null == BEGIN_TRANSACTION.get()){
				DataSourceUtils.releaseConnection(con, getDataSource());
			}
		}
	}
	
	private static void clearLocal(){
		BEGIN_TRANSACTION.set(null);
		CONNECTION.set(null);
	}
	private static String getSql(Object sqlProvider) {
		if (sqlProvider instanceof SqlProvider) {
			return ((SqlProvider) sqlProvider).getSql();
		}
		else {
			return null;
		}
	}
}
