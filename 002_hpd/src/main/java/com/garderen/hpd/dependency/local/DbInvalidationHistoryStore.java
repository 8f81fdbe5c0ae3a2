/*
 * Keeps a database log of invalidation events and session registrations, so a session can ask
 * whether any event recorded since it registered touches its dependencies. Each event row has an
 * ordering seq; registering a session stores the highest seq at that moment, and intersects reads
 * only events with a greater seq, answering true on a matching subject or the
 * invalidate-everything subject. A shared daemon timer periodically drops registrations whose
 * occurred timestamp is older than the cleaning period, then deletes events no remaining
 * registration still needs. setDatasource must run before any query or insert, and init starts the
 * cleanup.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.dependency.DependencyMgr;
import com.garderen.hpd.dependency.InvalidationEvent;
import com.garderen.hpd.dependency.InvalidationHistoryStore;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.dependency.StoreRetryFailedException;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.object.SqlUpdate;

/**
 * InvalidationHistoryStore that works with a db instance.
 */
public class DbInvalidationHistoryStore implements InvalidationHistoryStore {
  private final Logger log = Logger.getLogger(getClass());    
  /**
   * A daemon timer (second argument true), so its thread does not keep the JVM alive; shutdown()
   * cancels and nulls it and init() builds a new one.
   */
  private static java.util.Timer cleanupTimer = new java.util.Timer(
      "DbInvalidationHistoryStore cleanup timer", true);
  /**
   * Non-null while a cleanup task is scheduled, which is how init() tells that cleanup is already
   * running; as an inner class it uses the datasource and period of the instance that created it.
   */
  private static HistoryCleaner cleaner;

  //initialized by setter
  private DataSource datasource;
  
  private static final String EVENT_TABLE_NAME = "vgn_event_history"; 
  private static final String REGISTRATION_TABLE_NAME = "vgn_event_reg";
  private final String INSERT_EVENT_SQL = "INSERT INTO " + EVENT_TABLE_NAME + " (subject, type) values (?, ?)";
  private final String INSERT_REG_SQL = "INSERT INTO " + REGISTRATION_TABLE_NAME + " (session_id, event_start) values (?, ?)";
  private final String QUERY_FOR_REG = "SELECT event_start FROM " + REGISTRATION_TABLE_NAME + " WHERE session_id=?";  
  /**
   * Strictly greater than, so the event whose seq equals a session's start value counts as already
   * seen.
   */
  private final String QUERY_FOR_INVALIDATIONS = "SELECT subject FROM " + EVENT_TABLE_NAME + " WHERE seq > ?";
  private static final String DELETE_REG_SQL = "DELETE FROM " + REGISTRATION_TABLE_NAME + " WHERE session_id=?";
  /**
   * Moving event_start forward and refreshing occurred keeps the registration from being removed
   * by the cleaner's age cutoff.
   */
  private static final String RENEW_REGISTRATION = "UPDATE " + REGISTRATION_TABLE_NAME + " SET event_start=?, occurred=CURRENT_TIMESTAMP WHERE session_id=?";
    
  /**
   * Milliseconds; used as the timer period, as the age cutoff for registrations and, halved, as
   * the value register returns.
   */
  private int historyCleaningPeriod = 600000; //10 mins

  private SqlUpdate eventInsertStatement; 
  private SqlUpdate regInsertStatement;    
  
  /**
   * Counts deadlocks in intersects: the fifth deadlock throws, so at most five attempts are made.
   */
  private int RETRY_LIMIT = 5;
  
  public void init() {
    // The cleaner and timer are static, so only the first init() since loading or the last
    // shutdown() schedules cleanup, using that instance's period; later instances share it.
    synchronized(DbInvalidationHistoryStore.class) {
      if(cleaner == null) {
        if(cleanupTimer == null) cleanupTimer = new java.util.Timer(
            "DbInvalidationHistoryStore cleanup timer", true);
        cleaner = new HistoryCleaner();
        // First run after one second, then every historyCleaningPeriod milliseconds.
        cleanupTimer.schedule(cleaner, 1000, historyCleaningPeriod);
      }
    }
  }
  
  public void shutdown() {
    synchronized(DbInvalidationHistoryStore.class) {
      // A cancelled Timer cannot schedule again, so it is nulled here and init() creates a fresh
      // one.
      if(cleanupTimer != null) cleanupTimer.cancel();
      cleanupTimer = null;
      cleaner = null;
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#intersects
   */
  public boolean intersects(Set dependencies, DependencyMgr.Session session) throws StoreException {
    try {
      JdbcTemplate jt = new JdbcTemplate(datasource);
      // A session with no registration row makes this lookup fail with a DataAccessException,
      // which becomes a StoreException below.
      long index = jt.queryForLong(QUERY_FOR_REG, new Object[]{session.getId().toString()});
      if(log.isDebugEnabled()) log.debug("intersects index: "+index);
      return intersects(dependencies, index);
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to get invalidation history for session: " + session.getId(), ex);
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#intersects
   */
  public boolean intersects(Set dependencies, long startingEventId) throws StoreException {
    // retried on deadlock until RETRY_LIMIT is reached
    for (int retries=0; true ;) {
      try {
        JdbcTemplate jt = new JdbcTemplate(datasource);
        // MyRowMapper upper-cases column names, so the "SUBJECT" lookup below works whatever case
        // the driver reports.
        List rows = jt.query(QUERY_FOR_INVALIDATIONS, new Object[]{Long.valueOf(startingEventId)}, new MyRowMapper());
        Map row;
        String subject;
        for (Iterator it = rows.iterator(); it.hasNext();) {
          row = (Map) it.next();
          subject = (String) row.get("SUBJECT");
          // Checked before the dependency set, so an invalidate-everything event matches any
          // session that started before it.
          if (subject.equals(InvalidationEvent.INVALIDATE_EVERYTHING_DEPENDENCY_FQN)) 
            return true;
          if (dependencies.contains(subject)) 
            return true;
        }
        return false;
      } catch (DeadlockLoserDataAccessException ex) {
        // A deadlock loops straight back to rerun the query with no delay; other data access
        // errors fail at once below.
        retries++;
        if(retries >= RETRY_LIMIT) {
          throw new StoreRetryFailedException("Failed to get invalidation history after retrying (DbInvalidationHistoryStore.intersects).  Retries: " + RETRY_LIMIT, ex);
        }
      } catch (DataAccessException ex) {
        throw new StoreException("Failed to get invalidation history", ex);
      }
    }
  }
    
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#addEvent
   */
  public void addEvent(InvalidationEvent event) throws StoreException {
    Object[] params = new Object[] { event.getSubject(), event.getType()};
    if(log.isDebugEnabled()) log.debug("adding event: " + params[0]);
    try {
      // Only subject and type are supplied; seq and any other columns take values assigned by the
      // database.
      eventInsertStatement.update(params);
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to add invalidation event to db history", ex);
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#unregister(com.garderen.hpd.dependency.DependencyMgr.Session)
   */
  public void unregister(DependencyMgr.Session session) throws StoreException {
    unregister(session.getId().toString());
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#unregister
   */
  public void unregister(String sessionId) throws StoreException {  
    try {
      JdbcTemplate jt = new JdbcTemplate(datasource);
      jt.update(DELETE_REG_SQL, new Object[]{sessionId});
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to unregister session in DB", ex);
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#register(com.garderen.hpd.dependency.DependencyMgr.Session, boolean)
   */
  public int register(DependencyMgr.Session session, boolean preciseRegistrationTime) throws StoreException {
    register(session.getId().toString());
    // Returns half the cleaning period, for example 300000 with the default 600000.
    return historyCleaningPeriod/2;
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#renewRegistration
   */
  public void renewRegistration(String sessionId, long newStartEventId) throws StoreException {
    try {
      JdbcTemplate jt = new JdbcTemplate(datasource);
      jt.update(RENEW_REGISTRATION, new Object[]{Long.valueOf(newStartEventId), sessionId});
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to renew session in DB", ex);
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#register
   */
  public int register(String sessionId) throws StoreException {
    try {
      // The start point is the current maximum seq, so only events inserted afterwards (seq
      // greater than it) count for this session; a StoreException from here passes straight
      // through.
      long maxSeq = getCurrentEventSeq();
      if(log.isDebugEnabled()) log.debug("MAXSEQ: " + maxSeq);
      regInsertStatement.update(new Object[]{sessionId, Long.valueOf(maxSeq)});
      return historyCleaningPeriod/2;
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to register session in db", ex);
    }
  }
  
  /**
   * @see com.garderen.hpd.dependency.InvalidationHistoryStore#getCurrentEventSeq
   */
  public long getCurrentEventSeq() throws StoreException {    
    try {
      JdbcTemplate jt = new JdbcTemplate(datasource);
      return jt.queryForLong("SELECT max(seq) FROM " + EVENT_TABLE_NAME);
    } catch (DataAccessException ex) {
      throw new StoreException("Failed to register session in db", ex);
    }
  }
  
  public void setDatasource(DataSource datasource) {
    this.datasource = datasource;
    // parameter types are declared explicitly on the update statements
    eventInsertStatement = new SqlUpdate(datasource, INSERT_EVENT_SQL, new int[]{java.sql.Types.VARCHAR, java.sql.Types.INTEGER});
    regInsertStatement = new SqlUpdate(datasource, INSERT_REG_SQL, new int[]{java.sql.Types.VARCHAR, java.sql.Types.INTEGER});    
  }
  
  /**
   * Deletes the tables that are used by this store
   */
  public void dropTables() {
    JdbcTemplate jt = new JdbcTemplate(datasource);
    // Each DROP is a separate statement; if the first throws, the second is not attempted.
    jt.update("DROP TABLE " + REGISTRATION_TABLE_NAME);
    jt.update("DROP TABLE " + EVENT_TABLE_NAME);
  }
  
  /**
   * Cleans up the event and reg tables (deletes all records)
   */
  public void cleanHistoryAndRegistrations() {
    JdbcTemplate jt = new JdbcTemplate(datasource);
    // Registrations are deleted before events; an exception from the first delete leaves the event
    // table untouched.
    jt.update("DELETE FROM " + REGISTRATION_TABLE_NAME);
    jt.update("DELETE FROM " + EVENT_TABLE_NAME);
    
  }
   
  public void setHistoryCleaningPeriod(int period) {
    // Changes the age cutoff and register's return value at once, but the timer period only for a
    // schedule made by a later init() that actually schedules.
    historyCleaningPeriod = period;
  }
  
  /**
   * Logs every row of both tables at info level, events first.
   */
  public void dump() {
    JdbcTemplate jt = new JdbcTemplate(datasource);
    List rows = jt.queryForList("SELECT * FROM " + EVENT_TABLE_NAME);
    Iterator it = rows.iterator();
    Map row;
    while (it.hasNext()) {
      row = (Map) it.next();
      log.info("INVALIDATION: " + row);
    }
    rows = jt.queryForList("SELECT * FROM " + REGISTRATION_TABLE_NAME);
    it = rows.iterator();
    while (it.hasNext()) {
      row = (Map) it.next();
      log.info("REGISTRATION: " + row);
    }
  }
  
  /**
   * Deletes registrations which have not been used for some period of time, then
   * looks at the oldest registration that still exists, and deletes any records
   * which are not needed by that registration
   */
  class HistoryCleaner extends TimerTask {
    /**
     * RuntimeExceptions are caught because an exception escaping a TimerTask ends the Timer thread
     * and stops all later cleanup runs.
     */
    public void run() {
      try {
      JdbcTemplate jt = new JdbcTemplate(datasource);      
      // CURRENT_TIMESTAMP is read from the database so the age cutoff uses the database clock, the
      // same one that sets occurred on renewal.
      Map cols = jt.queryForMap("SELECT min(event_start), CURRENT_TIMESTAMP curr_time FROM " + REGISTRATION_TABLE_NAME);      
      Timestamp currTime = (Timestamp)cols.get("curr_time");
      if(currTime == null) {
        // the column alias may come back upper-cased
        currTime = (Timestamp)cols.get("CURR_TIME");
      }
      // For example, a database time of 12:10:00 with the default 600000 ms period gives a cutoff
      // of 12:00:00, and registrations last touched before it are deleted.
      Timestamp deleteBefore = new Timestamp(currTime.getTime() - historyCleaningPeriod);
      jt.update("DELETE FROM " + REGISTRATION_TABLE_NAME + " WHERE occurred < ?", new Object[]{deleteBefore});
      // Read again after the deletion so expired registrations no longer hold back event cleanup;
      // null means no registrations remain and no events are deleted.
      Object minValue = jt.queryForObject("SELECT min(event_start) FROM " + REGISTRATION_TABLE_NAME, Integer.class);
      if (minValue != null) {
        int minIndex = ((Integer) minValue).intValue();
        if(log.isDebugEnabled()) log.debug("Removing invalidations after index: " + minIndex);
        // Because intersects reads only seq greater than a session's start, events at or below the
        // oldest start are no longer needed; with a minimum of 40, seq 1 to 40 go and 41 onward
        // stay.
        jt.update("DELETE FROM " + EVENT_TABLE_NAME + " WHERE seq <= ?", new Object[]{new Integer(minIndex)});
      }
      } catch (RuntimeException ex) {
        log.error("History cleanup failed", ex);
      }
    }
  }
    
  /**
   * ResultSet row mapper which copies column values into a map.
   * The keys are the all-uppercased column names.
   */
  class MyRowMapper implements RowMapper {
    /**
     * Copies every column into a map keyed by its upper-cased name; a column that cannot be read
     * fails the query.
     */
    public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
      HashMap ret = new HashMap();
      ResultSetMetaData rsmd = rs.getMetaData();
      int columns = rsmd.getColumnCount();
      for (int i=1; i<=columns; i++) {
        String name = rsmd.getColumnName(i);
        Object val = rs.getObject(i);
        // If two columns upper-case to the same name, the later column's value replaces the
        // earlier one.
        ret.put(name.toUpperCase(), val);
      }  
      return ret;
    }
    
  }
}
