/*
 * Computes the change lists for one batch invalidation session. Delete dependencies are processed
 * first, then update dependencies, each in its own transaction on a SetBasedDBStore that is
 * retried on database deadlock. The session is then marked COMPUTED_CHANGE_LIST. Whatever the
 * outcome, run sets done and notifies threads waiting on this object.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.dependency.InvalidationHistoryStore;
import com.garderen.hpd.dependency.StoreException;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.TransactionStatus;

public class SetInvalidationMgr extends InvalidationMgr {

  private InvalidationSessionStore sessionStore;
  private String sessionId;
  /**
   * Built anew in each run from the manager's data source; used only to tell deadlocks apart from
   * other SQL errors.
   */
  private SQLExceptionTranslator exceptionTranslator;

  SetInvalidationMgr(DependencyStore dependencyStore,
      InvalidationHistoryStore history, LocalDependencyMgr dependencyMgr,
      InvalidationSessionStore sessionStore, String sessionId,
      Object generation) {
    this.dependencyStore = dependencyStore;
    this.history = history;
    this.dependencyMgr = dependencyMgr;
    this.sessionStore = sessionStore;
    this.sessionId = sessionId;
    this.generation = generation;
  }

  /**
   * Leaves generation at the inherited value, which is passed unchanged to the set computation.
   */
  SetInvalidationMgr(DependencyStore dependencyStore,
      InvalidationHistoryStore history, LocalDependencyMgr dependencyMgr,
      InvalidationSessionStore sessionStore, String sessionId) {
    this.dependencyStore = dependencyStore;
    this.history = history;
    this.dependencyMgr = dependencyMgr;
    this.sessionStore = sessionStore;
    this.sessionId = sessionId;
  }

  /**
   * Failures are logged, not rethrown; if either step fails the session state is left unchanged.
   */
  public void run() {

    log.debug("Entering InvalidationMgr.run()");

    this.exceptionTranslator =
        new SQLErrorCodeSQLExceptionTranslator(dependencyMgr.getDataSource());

    try {

      if (log.isDebugEnabled()) {
        log.debug("Computing sets into change list");
      }

      // A failure in the delete step skips the update step.
      addDependentSets(true);
      addDependentSets(false);
      sessionStore.setSessionState(sessionId, InvalidationSessionStore.COMPUTED_CHANGE_LIST);

    } catch (SQLException ex) {
      log.error("Failure trying to process batch invalidations", ex);
    } catch (StoreException ex) {
      log.error("Failure trying to process batch invalidations", ex);
    } catch (DependencyMgrException ex) {
      log.error("Failure trying to process batch invalidations", ex);
    } finally {
      // Setting done under this object's monitor before notify lets a waiting thread see
      // completion even after a failure.
      synchronized (this) {
        done = true;
        notify();
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("sets computed; Leaving InvalidationMgr.run()");
    }

  }

  /**
   * Maps the flag to source and destination types: true reads DELETE_DEPENDENCY into
   * CHANGE_LIST_FORDELETE, false reads UPDATE_DEPENDENCY into CHANGE_LIST_FORUPDATE.
   * dependencyStore must be a SetBasedDBStore or the cast throws ClassCastException.
   */
  private void addDependentSets(boolean deletes) throws SQLException {

    SetBasedDBStore dbStore = (SetBasedDBStore) dependencyStore;
    DataSourceTransactionManager tm = dependencyMgr.getTxManager();
    int deadlocks = 0;
    boolean error;

    do {
      TransactionStatus status = dependencyMgr.getTransaction();
      try {
        short sourceType = (deletes ? InvalidationSessionStore.DELETE_DEPENDENCY : InvalidationSessionStore.UPDATE_DEPENDENCY);
        short destType = (deletes ? InvalidationSessionStore.CHANGE_LIST_FORDELETE : InvalidationSessionStore.CHANGE_LIST_FORUPDATE);
        dbStore.createChangeListJustComputeSets(sessionId, sourceType,
            generation, destType);
        tm.commit(status);
        error = false;
      } catch (SQLException ex) {
        // Retry on DB deadlock
        DataAccessException dae =
            this.exceptionTranslator.translate(
                "SetInvalidationMgr.addDependentSets", "Unknown SQL statement",
                ex);
        if (dae instanceof DeadlockLoserDataAccessException) {
          log.debug("Caught DeadlockLoserDataAccessException in "
              + "SetInvalidationMgr.addDependentSets.  Will retry.");
          deadlocks++;
          error = true;
          // Deadlock retries have no limit; every fifth one (5th, 10th, ...) is also logged as a
          // warning.
          if (deadlocks % 5 == 0)
            log.warn("Caught DeadlockLoserDataAccessException in "
                + "SetInvalidationMgr.addDependentSets.  Will retry.");
        } else {
          // this is a real SQLException
          throw ex;
        }
      } finally {
        // After a successful commit the status is completed; after a deadlock or a rethrown error
        // it is not, and the transaction is rolled back.
        if (!status.isCompleted()) {
          tm.rollback(status);
        }
      }
    } while (error);
  }
}
