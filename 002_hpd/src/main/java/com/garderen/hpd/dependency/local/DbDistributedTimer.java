package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.util.SQLMaker;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TimerTask;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Distributed timer that uses the database for coordination among the cluster
 * instances.
 */
public class DbDistributedTimer implements Timer {
  private List listeners = new ArrayList();

  /**
   * The second argument makes this a daemon thread, so the timer does not keep the JVM running.
   */
  private java.util.Timer timer = new java.util.Timer("DbDistributedTimer", true);

  private long timerPeriod;

  private String timerName;

  private DataSource dataSource;

  private final Logger log = Logger.getLogger(this.getClass());

  private boolean shutdown = false;

  private DataSourceTransactionManager tm; 
  
  private SQLMaker sqlMaker = null;

  private SQLExceptionTranslator exceptionTranslator;
  
  private int deadlockCount;
  
  private static final String TIMER_TABLE_NAME = "vgn_timer";
  private static final String CREATE_TIMER_SQL =
      "INSERT INTO " + TIMER_TABLE_NAME + " (subject) values (?)";
  private static final String CHECK_EXISTS_TIMER_SQL =
      "SELECT subject FROM " + TIMER_TABLE_NAME + " WHERE subject=?";
  private static final String GET_EXPIRES_TIME_SQL =
      "SELECT expires_time FROM " + TIMER_TABLE_NAME + " WHERE subject=?";
  private static final String UPDATE_EXPIRES_TIME_SQL =
      "UPDATE " + TIMER_TABLE_NAME + " SET expires_time = ? WHERE subject=?";

  /**
   * construct a new timer
   * 
   * @param timerPeriod
   *            in milliseconds until the timer expires
   * @param timerName
   *            the timer's name - timers with the same name share coordination
   * 
   * @throws StoreException Error while trying to construct timer
   */
  public DbDistributedTimer(int timerPeriod, String timerName,
      DataSource dataSource, DataSourceTransactionManager tm) throws StoreException {
    if (log.isDebugEnabled()) {
      log.debug("Creating timer instance for timer: " + timerName
          + " with period: " + timerPeriod);
    }
    this.timerName = timerName;
    this.dataSource = dataSource;
    this.tm = tm; 
    try {
        sqlMaker = SQLMaker.getSQLMaker(dataSource);    
    } catch (SQLException ex) {
        throw new StoreException("Failed to get SQLMaker", ex);
    }
    exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(dataSource);
    Random r = new Random(System.currentTimeMillis());
    // add a pseudo-random element to the timer to smooth out polling
    this.timerPeriod = timerPeriod + r.nextInt(5);
    // Create timer if necessary
    checkCreateTimerInDB(timerName, timerPeriod);
  }

  /**
   * start running the timer
   */
  public void start() {
    // The first poll runs after a quarter of the period. For example, 60002 >> 2 = 15000 ms.
    timer.schedule(new TimerPoll(), timerPeriod >> 2);
  }

  /**
   * add a timer listener
   * 
   * @param listener
   *            timer listener to add
   */
  synchronized public void addListener(TimerListener listener) {
    listeners.add(listener);
  }

  /**
   * remove a timer listener
   * 
   * @param listener
   *            timer listener to remove
   */
  synchronized public void removeListener(TimerListener listener) {
    listeners.remove(listener);
  }

  /**
   * An exception from one listener is logged, and the remaining listeners are still notified.
   */
  private void notifyListeners() {
    TimerListener l;
    Iterator it;
    synchronized (this) {
      it = new ArrayList(listeners).iterator();
    }

    while (it.hasNext()) {
      l = (TimerListener) it.next();
      try {
        l.timeout();
      } catch (Exception ex) {
        log.error("Unexpected exception while notifying listener", ex);
      }
    }

  }

  /**
   * shutdown the timer
   */
  public void shutdown() {
    log.debug("shutdown called");
    // Lets a poll that has already started return early.
    shutdown = true;
    if (timer != null) {
      timer.cancel();
    }
  }

  /**
   * remove the timer's data from the db
   */
  protected void remove() {
    JdbcTemplate jt = new JdbcTemplate(dataSource);

    jt.update("DELETE FROM " + TIMER_TABLE_NAME + " WHERE subject=?", new Object[] { timerName });
  }

  /**
   * Creates the timer row only if it is missing, and retries the whole transaction after a
   * deadlock. queryForObject throws IncorrectResultSizeDataAccessException when no row matches.
   * The expires_time stored by the insert is read back, and the period is added to that database
   * value.
   */
  private void checkCreateTimerInDB(String timerName, int timerPeriod) {
    Timestamp time;
    Timestamp newTime;
    boolean deadlock;
    TransactionStatus status;

    JdbcTemplate jt = new JdbcTemplate(dataSource);
    do {
      deadlock = false;
      status = getTransaction();
      try {
        try {
          jt.queryForObject(CHECK_EXISTS_TIMER_SQL, new Object[]{ timerName },
                  String.class); 
        } catch (IncorrectResultSizeDataAccessException e) {

          jt.update(CREATE_TIMER_SQL, new Object[] { timerName });
          time = jt.queryForObject(GET_EXPIRES_TIME_SQL, new Object[] { timerName },
                  Timestamp.class);
          newTime = new Timestamp(time.getTime() + timerPeriod);
          log.trace("Setting timer time to: " + newTime + " timer" + timerName);
          jt.update(UPDATE_EXPIRES_TIME_SQL, new Object[] { newTime, timerName });
  
        }
        tm.commit(status);
      } catch (DeadlockLoserDataAccessException ex) {
        deadlock = true;
        log.debug("Got DeadlockLoserDataAccessException trying to create timer.  Will retry.");
      } finally {
        // This is reached when the commit did not happen, for example after a deadlock.
        if (!status.isCompleted()) {
          tm.rollback(status);
        }
      }
    } while (deadlock);
  }

  private TransactionStatus getTransaction() throws TransactionException {
    DefaultTransactionDefinition def = new DefaultTransactionDefinition();

    // PROPAGATION_REQUIRED joins a transaction already bound to this thread or starts a new one.
    def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
    def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());
    return tm.getTransaction(def);
  }

  public void setTxManager(DataSourceTransactionManager tm) {
    this.tm = tm;
  }

  class TimerPoll extends TimerTask {

    public void run() {
      log.debug("starting DbDistributedTimer.run");
      if (shutdown) {
        return;
      }
      // checking the timer is expensive.
      // if nobody is listening, why bother?
      if (!listeners.isEmpty()) {
        try {
          boolean expired;

          while (true) {
            try {
              expired = pollDbTimer();
              if (expired) {
                notifyListeners();
              }
              break;
            } catch (DeadlockLoserDataAccessException ex) {
              log.debug("Deadlock exception caught when polling timer.  Retrying.");
              deadlockCount ++;
            }
          }
        } catch (Exception ex) {
          log.error("Could not check timer", ex);
        }
      } else {
        timer.schedule(new TimerPoll(), timerPeriod);
      }
      log.trace("leaving DbDistributedTimer.run");
    }

    /**
     * Returns true only when this call found the timer expired and moved expires_time forward.
     * Both timestamps come from the database clock, so the clocks of the cluster instances do not
     * affect expiry. The next poll is scheduled in the finally block, so polling continues after a
     * failure or a missing row; after a lost deadlock run() retries the poll instead.
     */
    private boolean pollDbTimer() throws DependencyMgrException {
      Connection conn = null;
      PreparedStatement st = null;
      ResultSet rs = null;
      TransactionStatus status = getTransaction();
      Timestamp expires;
      Timestamp current;
      boolean ret = false;
      String sql = null;
      long delay = timerPeriod;
      boolean retry = false;

      try {
        conn = DataSourceUtils.getConnection(dataSource);
        sql = sqlMaker.buildSelectForUpdate("expires_time, current_timestamp as curr", "subject=?", TIMER_TABLE_NAME);
        st = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY,
            ResultSet.CONCUR_UPDATABLE);
        st.setString(1, timerName);
        rs = st.executeQuery();
        if (rs.next()) {
          expires = rs.getTimestamp("EXPIRES_TIME");
          current = rs.getTimestamp("CURR");
          if (log.isTraceEnabled()) {
            log.trace("Checking " + timerName + ":  current:"
                + current.getTime() + "   expires: " + expires.getTime());
          }
          if (current.after(expires)) {
            // Shortens the next wait by how late this poll ran. With a period of 60000 ms and
            // expiry 1500 ms ago, delay is 58500. If the lateness reaches the period, for example
            // 70000, delta is reset to 0 and the full 60000 is used.
            long delta = current.getTime() - expires.getTime();
            // Adjust delay to account for time remaining since timer expired.
            if (delta >= timerPeriod) {
              // Polling was delayed greater than whole timer period.
              // Adjust delta so the next poll waits the full period.
              delta  = 0;
            } 
            delay -= delta;
            if (log.isTraceEnabled()) {
              log.trace("\tTimer is expired: " + timerName + ".  Reseting.");
            }
            Timestamp nextTime = new Timestamp(current.getTime() + delay);
            rs.updateTimestamp("EXPIRES_TIME", nextTime);
            rs.updateRow();
            ret = true;
          } else {
            // Timer not expired, set delay to time remaining, plus 2 ms
            // to jump past the timer period event.  We have a granularity
            // of 1ms with the database, but java may have a finer granularity.
            delay = (expires.getTime() - current.getTime()) + 2;
          }
          tm.commit(status);
        } else {
          // The delay stays at the full period, and the finally block rolls back.
          throw new DependencyMgrException("Timer not found in db: "
              + timerName);
        }
      } catch (SQLException ex) {
        DataAccessException dae = exceptionTranslator.translate(
            "pollDBTimer", sql, ex);
        retry = dae instanceof DeadlockLoserDataAccessException;
        // The translation lets deadlock losers reach run() as DeadlockLoserDataAccessException,
        // which retries them.
        throw dae;
      } finally {
        // reschedule the next poll before cleaning up

        if (!retry) {
          try {
            timer.schedule(new TimerPoll(), delay);
            if (log.isTraceEnabled()) {
              log.trace("Rescheduled: " + timerName + " delay: " + delay);
            }
          } catch (IllegalStateException ex) {
            // the timer was cancelled by shutdown
          }
        }

        if (rs != null) {
          try {
            rs.close();
          } catch (SQLException ex) {
            // nothing to do. wrap up.
          }
        }
        if (st != null) {
          try {
            st.close();
          } catch (SQLException ex) {
            // nothing to do. wrap up.
          }
        }
        // Both branches that read a row commit, so this rollback covers the missing-row and
        // exception paths.
        if (!status.isCompleted()) {
          tm.rollback(status);
        }
        DataSourceUtils.releaseConnection(conn, dataSource);
      }
      return ret;
    }

  }

  /**
   * remove all timer data from db
   */
  protected void clearTimers() {
    JdbcTemplate jt = new JdbcTemplate(dataSource);

    jt.update("DELETE FROM " + TIMER_TABLE_NAME);
  }

  /**
   * remove all timer data from db
   */
  static public void clearTimers(DataSource dataSource) {
    JdbcTemplate jt = new JdbcTemplate(dataSource);

    jt.update("DELETE FROM " + TIMER_TABLE_NAME);
  }
}
