/*
 * Static helpers that send HSQLDB commands through a DataSource: init sets the write delay from an
 * optional millisecond value, and close issues a shutdown and then closes the datasource if it is
 * a CacheMgrDaemonBaseDataSource. Both build a statement array and pass it to execStatements,
 * which opens one auto-commit connection, runs each statement in order and closes the statement
 * and connection. The two public methods are synchronized on the class, so an init and a close
 * cannot run at the same time.
 */
package com.garderen.hpd.cache.writer.local.helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * This is a wrapper for embedded database mode This
 * class also provides some Constants for Embedded DB
 * Configuration
 */
public final class EmbeddedDatabase {

	private static final Logger log = Logger.getLogger(EmbeddedDatabase.class);

	public static final String EMBEDDED_DB_PREFIX = "db-";
	public static final String EMBEDDED_DB_DRIVER = "org.hsqldb.jdbcDriver";
	public static final String EMBEDDED_DB_URL_PREFIX = "jdbc:hsqldb:file:";
	public static final String EMBEDDED_DB_USERNAME = "sa";
	public static final String EMBEDDED_DB_PASSWORD = "";
	public static final String EMBEDDED_DB_WRITE_DELAY = "SET WRITE_DELAY";
	public static final String EMBEDDED_DB_NO_WRITE_DELAY = EMBEDDED_DB_WRITE_DELAY
			+ " FALSE";
	public static final String EMBEDDED_DB_DEFAULT_WRITE_DELAY = EMBEDDED_DB_WRITE_DELAY
			+ " TRUE";
	public static final String EMBEDDED_DB_SHUTDOWN = "SHUTDOWN";
	public static final String EMBEDDED_DB_SHUTDOWN_COMPACT = EMBEDDED_DB_SHUTDOWN
			+ " COMPACT";

	private static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Computed once at class load, so later logger level changes do not affect the debug messages
	 * in init and close; when trace is on they are skipped and execStatements traces each
	 * statement instead.
	 */
	private static final boolean isDebugButNotTrace = !log.isTraceEnabled()
			&& log.isDebugEnabled();

	/**
	 * Always returns true; a SQLException from getting the connection or running the statement
	 * propagates to the caller.
	 */
	public static synchronized boolean init(DataSource datasource,
			Integer delayMillis) throws SQLException {

		if (isDebugButNotTrace) {
			log.debug("initializing database " + datasource.toString());
		}

		execStatements(datasource, getInitStatements(delayMillis));
		return true;
	}

	public static synchronized void close(DataSource datasource,
			boolean compact, boolean stopTimer)
			throws SQLException {

		execStatements(datasource, getShutdownStatements(compact));
		// Only datasources of this type are closed here; any other datasource is left open after
		// the shutdown.
		if( datasource instanceof CacheMgrDaemonBaseDataSource )
		{
			((CacheMgrDaemonBaseDataSource)datasource).close();
			if (isDebugButNotTrace) {
				log.debug("shut down database and closed datasource " + datasource.toString() 
						);
			}
		}
		else if (isDebugButNotTrace) {
			log.debug("shut down database " + datasource.toString()
					);
		}
		
	}

	/**
	 * Example: null gives "SET WRITE_DELAY TRUE", 250 gives "SET WRITE_DELAY 250 MILLIS", and 0 or
	 * any negative value gives "SET WRITE_DELAY FALSE".
	 */
	private static String[] getInitStatements(Integer delayMillis) {
		if (delayMillis == null) {
			return new String[] { EMBEDDED_DB_DEFAULT_WRITE_DELAY };
		} else if (delayMillis > 0) {
			return new String[] { EMBEDDED_DB_WRITE_DELAY + " " + delayMillis
					+ " MILLIS" };
		} else {
			return new String[] { EMBEDDED_DB_NO_WRITE_DELAY };
		}
	}

	/**
	 * When compact is true, nextInt(5000) returns 0 with probability 1 in 5000, so about one such
	 * shutdown in 5000 compacts and every other one issues a plain SHUTDOWN.
	 */
	private static String[] getShutdownStatements(boolean compact) {
		// compact only on a small random fraction of shutdowns
		if (compact && (random.nextInt(5000) == 0)) {
			return new String[] { EMBEDDED_DB_SHUTDOWN_COMPACT };
		} else {
			return new String[] { EMBEDDED_DB_SHUTDOWN };
		}
	}

	private static void execStatements(DataSource dataSource,
			String[] statements) throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = dataSource.getConnection();
			// Auto-commit makes each command take effect without an explicit commit.
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			for (String statement : statements) {
				// Only DataAccessException is caught and logged per statement, letting the loop go
				// on; a SQLException ends the loop and propagates after the finally block closes
				// resources.
				try {
					if (log.isTraceEnabled()) {
						log.trace(statement + ": " + dataSource.toString());
					}
					stmt.execute(statement);
				} catch (DataAccessException sdae) {
					log.error(sdae.getMessage() + ": " + dataSource.toString(),
							sdae);
				}
			}
		} finally {
			// Close failures are swallowed so they cannot replace an exception thrown in the try
			// block; the statement is closed before its connection.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ignored) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException ignored) {
				}
			}
		}
	}
}
