/*
 * Creates a table only when it is missing. The existence SQL runs first, and any SQLException from
 * it is taken to mean the table is absent. Then the create statement runs, followed by each
 * optional index statement. Index failures are only logged, while a failing create statement
 * propagates. The statement and connection are closed in every case, and close errors are ignored.
 */
package com.garderen.hpd.dependency.local;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class DbUtils
{
	private static final Logger log = Logger.getLogger(DbUtils.class);
	
	/**
	 * Same as the four-argument form with no index statements.
	 */
	public static void createTable(
		DataSource ds,
		String createSQL,
		String existenceSQL) throws SQLException
	{
		createTable(ds, createSQL, existenceSQL, null);
	}

	public static void createTable(
		DataSource ds,
		String createSQL,
		String existenceSQL,
		String [] indexStatements) throws SQLException
	{		
		Connection c = null;
		Statement s = null;
		
		try {
			c = ds.getConnection();			
			s = c.createStatement();
			
			boolean exception = false;
			try {
				if (log.isTraceEnabled()) {
					log.trace("existenceSQL: " + existenceSQL);
				}					
				s.execute(existenceSQL);
			}
			catch (SQLException ex) {
				if (log.isTraceEnabled()) {
					log.trace("existenceSQL exception=" + ex.getMessage());
				}
				exception = true;
			}
			
			if (exception)
			{
				s.execute(createSQL);			
								
				if (indexStatements != null) {
					for (int i = 0; i < indexStatements.length; i++) {
						try {
							s.execute(indexStatements[i]);
						}
						catch (SQLException ex) {
							log.warn("Failed to create index: " + ex);
						}
					}
				}
			}
		}
		finally {
			if (s != null) {
				try { s.close(); }
				catch (Exception ex) {}
			}
			
			if (c != null) {
				try { c.close(); }
				catch (Exception ex) {}
			}
		}
	}
}
