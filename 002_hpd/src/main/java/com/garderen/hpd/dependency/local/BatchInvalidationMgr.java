/*
 * Runs one batch invalidation session end to end. run() marks the session as invalidating, records
 * the store's current generation and adds an invalidate-all event to the history. It then removes
 * the session's change-list sets, retypes its entries, and drains delete entries before update
 * entries through doInvalidations. Only after both passes finish does it clear the session. run()
 * holds this object's monitor throughout, and its finally block sets done and calls notify so a
 * thread waiting on this object wakes up even after a failure.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.dependency.InvalidationEvent;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.dependency.StoreException;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.transaction.TransactionStatus;

/**
 * Processes the invalidations collected in a batch invalidation session.
 */
public class BatchInvalidationMgr extends InvalidationMgr {
    private String sessionId;

    private InvalidationSessionStore invSession;

    private SetBasedDBStore depStore;

    private SQLExceptionTranslator exceptionTranslator;

    /**
     * @param dependencyMgr
     *            owning dependency manager
     * @param sessionId
     *            session that will be processed
     */
    BatchInvalidationMgr(LocalDependencyMgr dependencyMgr, String sessionId,
            DataSource dataSource) {
        this.sessionId = sessionId;
        this.dependencyMgr = dependencyMgr;
        this.dependencyStore = dependencyMgr.getDependencyStore();
        this.history = dependencyMgr.getInvalidationHistoryStore();
        this.invSession = dependencyMgr.getInvalidationSessionStore();
        // The same store held in dependencyStore, cast so set-based queries are available; a
        // dependency manager backed by another store type makes this constructor throw
        // ClassCastException.
        this.depStore = (SetBasedDBStore) dependencyMgr.getDependencyStore();
        // Maps vendor error codes from this data source so doInvalidations can tell a lost
        // deadlock from other SQL failures.
        this.exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(
                dataSource);
    }

    /**
     * Get the invalidations and process them.
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        log.debug("Entering InvalidationMgr.run()");
        synchronized (this) {
            try {
                log.debug("Sending Invalidate_All event to invalidation history");
                invSession.setSessionState(sessionId, InvalidationSessionStore.INVALIDATING_FOR_UPDATE_STATE);
                // Captured once per run and passed to every queryAndDeleteChanges call in both
                // passes.
                generation = dependencyStore.getCurrentGeneration();
                history.addEvent(InvalidationEvent.INVALIDATE_ALL_EVENT);
                
                log.debug("Getting all invalidations for this session");

                // Delete the sets of types 6 and 7 for this session
                depStore.deleteSets(sessionId, InvalidationSessionStore.CHANGE_LIST_FORDELETE);
                depStore.deleteSets(sessionId, InvalidationSessionStore.CHANGE_LIST_FORUPDATE);
                
                // Re-type the session entries to 0 and 1 before processing them
                invSession.retypeInSession(sessionId, InvalidationSessionStore.CHANGE_LIST_FORDELETE, InvalidationSessionStore.DELETE_DEPENDENCY);
                invSession.retypeInSession(sessionId, InvalidationSessionStore.CHANGE_LIST_FORUPDATE, InvalidationSessionStore.UPDATE_DEPENDENCY);
                
                // Delete entries go first with delete=true, then update entries with delete=false.
                doInvalidations(InvalidationSessionStore.DELETE_DEPENDENCY, true, sessionId);
                doInvalidations(InvalidationSessionStore.UPDATE_DEPENDENCY, false, sessionId);
                
                // Reached only when both passes finish without exception; after a caught
                // StoreException or DependencyMgrException the error is logged and the session is
                // left in place.
                invSession.clearSession(sessionId);
            } catch (StoreException ex) {
                log
                        .error("Failure trying to process batch invalidations", ex);
            } catch (DependencyMgrException ex) {
                log
                        .error("Failure trying to process batch invalidations", ex);
            } finally {
                done = true;
                notify();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("invalidations generated: " + invalidationsGenerated
                    + "; Leaving InvalidationMgr.run()");
        }
    }

    /**
     * Drains entries of one type in repeated transactions: each pass queries and deletes a set of
     * changes, sends their events, adds their count and commits. The loop ends when a query
     * returns an empty set. A lost deadlock retries with no limit; any other SQL failure becomes a
     * DependencyMgrException.
     */
    private void doInvalidations(int type, boolean delete, String sessionId)
            throws DependencyMgrException {
        DataSourceTransactionManager tm;
        TransactionStatus status = null;
        AuditRecord audit;
        // Counts lost deadlocks across retries so that only every fifth one is logged at warn
        // level.
        int deadlocks = 0;
        DependencySet ds;

        tm = dependencyMgr.getTxManager();
        while (true) {
            try {
                // A fresh audit record is requested for each pass and may be null, in which case
                // it is not labeled.
                audit = dependencyMgr.checkAudit();
                if (audit != null) {
                    audit.setTitle("Batch Invalidation");
                    audit.addInfo("session id", sessionId);
                }
                status = dependencyMgr.getTransaction();
                ds = depStore.queryAndDeleteChanges(
                        sessionId, generation, Integer.valueOf(type));
                if (ds.isEmpty()) {
                    // Leaves with the transaction still open; the finally block rolls it back,
                    // since nothing in it needs committing.
                    break;
                }
                dependencyMgr.sendInvalidationEvents(ds, delete, audit,
                        new SessionId(sessionId));
                invalidationsGenerated += ds.size();
                // If sending events throws, the commit is skipped and the finally block rolls back
                // this pass's transaction.
                tm.commit(status);
            } catch (SQLException ex) {
                DataAccessException dae = exceptionTranslator.translate(
                        "BatchInvalidationMgr.doInvalidations", "Unknown SQL statement", ex);
                if (dae instanceof DeadlockLoserDataAccessException) {
                    log
                            .debug("Caught DeadlockLoserDataAccessException in BatchInvalidationMgr.doInvalidations.  Will retry.");
                    deadlocks++;
                    // For example, the 5th and 10th deadlocks log a warning; the 1st through 4th
                    // log only at debug.
                    if (deadlocks % 5 == 0) {
                        log
                                .warn("Caught DeadlockLoserDataAccessException in BatchInvalidationMgr.doInvalidations.  Will retry.");
                    }
                } else {
                    throw new DependencyMgrException(
                            "Error while trying to query and delete invalidations from dep db",
                            ex);
                }
            } finally {
                // After a successful commit the status is completed, so only an unfinished
                // transaction is rolled back.
                if (status != null && !status.isCompleted()) {
                    tm.rollback(status);
                }
            }
        }
    }
}
