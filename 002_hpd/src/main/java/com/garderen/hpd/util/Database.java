/*
 * Creates a table through Spring's JdbcTemplate only when a probe query fails, then runs its index
 * statements and init updates in order.
 */
package com.garderen.hpd.util;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

public class Database
{
	private static final Logger log = Logger.getLogger (Database.class);
	
  public static void createTable (JdbcTemplate jt, String tableName, String existenceSQL, String createSQL, String [] indexStatements, String [] initStatements)
    throws DataAccessException
  {
    boolean tableDoesNotExist = true;

    try
    {
      if (log.isTraceEnabled())
        log.trace ("existenceSQL: " + existenceSQL);
      
      // Any DataAccessException from the existence query, not only a missing table, is taken to
      // mean the table must be created; the returned count itself is ignored.
      jt.queryForInt (existenceSQL);
      tableDoesNotExist = false;
    }
    catch (DataAccessException ex)
    {
      if (log.isTraceEnabled())
        log.trace ("existenceSQL exception=" + ex.getMessage());
    }
    
    if (tableDoesNotExist)
    {
      if (log.isDebugEnabled())
        log.debug ("Creating table " + tableName);
      
      try
      {
        // Index and init statements run only on this creation path, so an existing table is never
        // re-indexed or re-seeded.
        jt.execute (createSQL);
      }
      catch (DataAccessException e)
      {
        log.error ("Failed to create table: " + tableName, e);
        // Each failure is logged with the table name or failing statement and rethrown, so later
        // index and init statements are not attempted.
        throw e;
      }
      
      if (indexStatements != null)
      {
        for (String indexStatement : indexStatements)
        {
          try
          {
            jt.execute (indexStatement);
          }
          catch (DataAccessException e)
          {
            log.error ("Failed to create index: " + indexStatement, e);
            throw e;
          }        
        }
      }
      
      if (initStatements != null)
      {
        for (String initStatement : initStatements)
        {
          try
          {
            jt.update (initStatement);
          }
          catch (DataAccessException e)
          {
            log.error ("Failed to execute init statement: " + initStatement, e);
            throw e;
          }        
        }
      }
    }
    else if (log.isTraceEnabled())
    {
      log.trace ("Table " + tableName + " already exists");
    }
  }
}
