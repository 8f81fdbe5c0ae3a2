/*
 * Keeps page and set dependency records in a relational database through Spring JDBC.
 * vgn_dependency rows link an owner id (a page or a named set) to each dep it relies on, with
 * setDep and critical flags; vgn_set_sig holds one row per page or set with its hex signature,
 * generation, optional pageUri and last access time. addCachingContext rewrites only the rows
 * whose signature changed, and the lookup and invalidation methods walk from a dependency to the
 * pages that use it directly or through a set. Large invalidations are staged in
 * vgn_invalidation_queue rows keyed by session id. setDatasource and setTxManager must both run
 * before any other call.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.dependency.InternalDependencySet;
import com.garderen.hpd.dependency.NameUtils;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.util.SQLMaker;
import com.garderen.hpd.util.UUIDGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.object.BatchSqlUpdate;
import org.springframework.jdbc.object.MappingSqlQuery;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Implements both the dependency store and the scope-name to scope-id mapping that NameUtils uses
 * when building internal names.
 */
public class SetBasedDBStore implements DependencyStore, ScopeMapper
{

    /**
     * Receives every generated invalidation SQL statement at debug level, plus deadlock retries
     * and scope insert failures.
     */
    private final Logger log = Logger.getLogger(getClass());

    /**
     * Prepared dependents query, with both the direct half and the half that goes through a set;
     * setDatasource builds it.
     */
    private DependencyQuery dq;
    /**
     * Transaction manager behind getTransaction and every commit and rollback here; set through
     * setTxManager.
     */
    private DataSourceTransactionManager tm;
    /**
     * Full-table query used only by dump.
     */
    private AllDependenciesQuery adq;

    /**
     * Table of owner-to-dependency rows; an owner is either a page or a named set.
     */
    final static String DEP_TABLE_NAME = "vgn_dependency";
    /**
     * Table with one signature row per page or set, keyed by internal name.
     */
    final static String SIGS_TABLE_NAME = "vgn_set_sig";
    /**
     * Table mapping scope names to database-assigned integer ids.
     */
    final static String CONTEXTS_TABLE_NAME = "vgn_context";

    /**
     * Column in vgn_dependency naming the owner of a row (page or set).
     */
    final static String DEP_TABLE_SET_ID_NAME = "id";
    /**
     * Column in vgn_dependency naming what the owner depends on; it can be a plain dependency or a
     * set name.
     */
    final static String DEP_TABLE_DEP_ID_NAME = "dep";
    /**
     * Key column of vgn_set_sig, holding the internal fully qualified name of a page or set.
     */
    final static String SIGS_TABLE_SET_NAME = "setName";

    // maps from scope name to scope id
    final ConcurrentHashMap<String, Integer> scopes = new ConcurrentHashMap<String, Integer>();

    // maps from scope id to scope name
    final ConcurrentHashMap<Integer, String> invertedScopes =
        new ConcurrentHashMap<Integer, String>();

    /**
     * Shared template bound to the datasource; with a DataSourceTransactionManager over the same
     * datasource it joins any open transaction.
     */
    private JdbcTemplate jt;
    /**
     * Values written to the critical column. When read back, any value other than NOT_CRITICAL
     * counts as critical.
     */
    private final static int NOT_CRITICAL = 0;
    private final static int CRITICAL = 1;

    // whether the _page_signature is actually a set_signature
    static final int NOT_SETDEP = 0;
    /**
     * Marks vgn_dependency rows whose owner is a set listing its members. Page rows use
     * NOT_SETDEP, including the rows in which a page names a set it uses.
     */
    static final int SETDEP = 1;

    /**
     * Statistics counters. addCachingContext and updatePageSetDependencies raise them, and
     * resetStats sets them back to zero.
     */
    private long setsProcessed;
    private long setSigMatches;
    private long setSigUpdates;

    /**
     * Number of page and set signatures compared since the last reset.
     */
    public long getSetsProcessed()
    {
        return setsProcessed;
    }

    /**
     * Number of compared signatures that matched the stored one, so no rows were rewritten.
     */
    public long getSetSigMatches()
    {
        return setSigMatches;
    }

    /**
     * Number of signature rows inserted by updateSignatures.
     */
    public long getSetSigUpdates()
    {
        return setSigUpdates;
    }

    /**
     * isLargeDependentSet reports a dependency as large when its dependent count is at or above
     * this value.
     */
    public void setLargeResultsThreshold(int largeResultsThreshold)
    {
        this.largeResultsThreshold = largeResultsThreshold;
    }

    /**
     * Only the three counters are reset; the threshold and the scope caches stay unchanged.
     */
    public void resetStats()
    {
        setsProcessed = 0;
        setSigMatches = 0;
        setSigUpdates = 0;
    }

    /**
     * Lists the pages that depend on the dependency, either directly or through a set that
     * contains it. Database errors are wrapped as StoreException.
     */
    public Collection getDependents(DependencyName dependency) throws StoreException
    {
        try
        {
            return getDependentsSet(dependency);
        }
        catch(DataAccessException ex)
        {
            throw new StoreException("Failed to get dependents from DB", ex);
        }
    }

    /**
     * Returns the newest set generation when any signature row exists, otherwise the database
     * clock, so the caller always gets a database-side timestamp.
     */
    public Object getCurrentGeneration() throws StoreException
    {
        try
        {
            // A single row gives both values. On an empty vgn_set_sig, MAX yields NULL and the
            // CURRENT_TIMESTAMP branch is used.
            Map results =
                jt
                    .queryForMap("SELECT MAX(generation) as GENERATION, CURRENT_TIMESTAMP AS CURR FROM vgn_set_sig");
            Date gen = (Date) results.get("GENERATION");
            Date current = (Date) results.get("CURR");
            // return the max set generation if it is available
            if(gen != null)
            {
                return gen;
            }
            // otherwise return the current timestamp
            else if(current != null)
            {
                return current;
            }
            else
            {
                throw new StoreException("Could not get current generation");
            }
        }
        catch(EmptyResultDataAccessException ex)
        {
            throw new StoreException("No such session", ex);
        }
        catch(DataAccessException ex)
        {
            throw new StoreException("Failed to get session progress from db", ex);
        }
    }

    /**
     * Computes the dependents before any deletes run, because the deletes remove the rows that
     * getDependentsSet joins through. The same set is then returned.
     */
    public DependencySet<DependencyName> getDependentsAndRemove(DependencyName dependency)
        throws StoreException
    {
        try
        {
            InternalDependencySet<DependencyName> ids = getDependentsSet(dependency);
            String depName = NameUtils.getInternalFQN(dependency, this);
            // The four deletes have to run in this order. Each subquery reads vgn_dependency rows
            // that the later statements remove. This first one drops the signatures of pages that
            // use a set containing depName.
            jt
                .update(
                    "DELETE FROM vgn_set_sig WHERE setName IN (SELECT id FROM vgn_dependency WHERE dep IN (SELECT id FROM vgn_dependency WHERE dep=? AND setDep=1))",
                    new Object[] { depName });
            // Drops the signature of every owner that lists depName directly, both pages and sets.
            jt.update(
                "DELETE FROM vgn_set_sig WHERE setName IN (SELECT id FROM vgn_dependency WHERE dep=?)",
                new Object[] { depName });
            // Drops every row of pages that use a set containing depName. It needs the set's rows,
            // which the next statement deletes.
            jt
                .update(
                    "DELETE FROM vgn_dependency WHERE id IN (SELECT id FROM vgn_dependency WHERE dep IN (SELECT id FROM vgn_dependency WHERE dep=? AND setDep=1))",
                    new Object[] { depName });
            // Drops every row of owners that list depName directly, including the rows of the sets
            // matched above.
            jt.update("DELETE FROM vgn_dependency WHERE id IN (SELECT id FROM vgn_dependency WHERE dep=?)", new Object[] { depName });

            return ids;
        }
        catch(DataAccessException ex)
        {
            throw new StoreException("Failed to get dependents from DB", ex);
        }
    }

    /**
     * Each getNext call drains at most SELECT_SIZE dependent pages of the session's queued
     * subjects. It deletes their rows as it goes, so the next call finds the following batch, and
     * it returns an empty set when no pages are left.
     */
    class QueryingInvalidationResults implements InvalidationResults
    {
        private String sessionId;
        private Timestamp generation;

        public QueryingInvalidationResults(String sessionId, Timestamp generation)
        {
            this.sessionId = sessionId;
            this.generation = generation;
        }

        public DependencySet<DependencyName> getNext() throws StoreException
        {
            try
            {
                return queryAndDeleteChanges(sessionId, generation);
            }
            catch(SQLException ex)
            {
                throw new StoreException("Error occurred trying to retrieve next set of invalidations", ex);
            }
        }

    }

    /**
     * Rebuilds a results reader for a session that largeRemovalProcess already queued. The
     * generation must be a Timestamp, as in the queue queries, or IllegalArgumentException is
     * thrown.
     */
    public InvalidationResults recoverInvalidationResults(String sessionId, Object generation)
    {
        if(!(generation instanceof Timestamp))
            throw new IllegalArgumentException("Generation not of correct type.");
        return new QueryingInvalidationResults(sessionId, (Timestamp) generation);
    }

    /**
     * Sets the last access time of the given sets to the current database time.
     */
    public int addMRUInformation(Set<DependencyName> entries) throws StoreException
    {
        BatchSqlUpdate batch =
            new BatchSqlUpdate(datasource,
                "UPDATE vgn_set_sig SET lastAccessTime=CURRENT_TIMESTAMP WHERE setName=?");
        batch.declareParameter(new SqlParameter(Types.VARCHAR));
        batch.compile();

        // The transaction starts before the batch runs, so the batched statements use the
        // transaction's connection and are committed or rolled back together.
        TransactionStatus status = getTransaction();
        try
        {
            for(DependencyName entry : entries)
            {
                String pageAddr = NameUtils.getInternalFQN(entry, this);
                batch.update(new Object[] { pageAddr });
            }
            try
            {
                // BatchSqlUpdate may hold queued parameter sets until flushed; getRowsAffected is
                // read only after this point so every update is counted.
                batch.flush();
            }
            catch(DataAccessException ex)
            {
                throw new StoreException("Failed to flush batch of MRU entries.", ex);
            }
            int total = 0;
            for(int val : batch.getRowsAffected())
                total += val;

            tm.commit(status);
            return total;
        }
        finally
        {
            // This is reached without a commit when flush or a getInternalFQN call fails;
            // everything in the batch is then rolled back.
            if(!status.isCompleted())
            {
                tm.rollback(status);
            }
        }
    }

    /**
     * Stores the given last access times for the pages named by the entries' addresses.
     */
    public int addMRUInformation(MruEntry[] entries) throws StoreException
    {
        BatchSqlUpdate batch =
            new BatchSqlUpdate(datasource, "UPDATE vgn_set_sig SET lastAccessTime=? WHERE setName=?");
        batch.declareParameter(new SqlParameter(Types.TIMESTAMP));
        batch.declareParameter(new SqlParameter(Types.VARCHAR));
        batch.compile();

        TransactionStatus status = getTransaction();
        try
        {
            for(MruEntry entry : entries)
            {
                // Page names are built the same way addCachingContext builds them, so the setName
                // keys match the page signature rows.
                String pageAddr = NameUtils.getInternalFQN(getPageName(entry.getAddress()), this);
                batch.update(new Object[] { new Date(entry.getLastAccessTime()), pageAddr });
            }
            try
            {
                batch.flush();
            }
            catch(DataAccessException ex)
            {
                throw new StoreException("Failed to flush batch of MRU entries.", ex);
            }
            int total = 0;
            for(int val : batch.getRowsAffected())
                total += val;

            tm.commit(status);
            return total;
        }
        finally
        {
            if(!status.isCompleted())
            {
                tm.rollback(status);
            }
        }
    }

    /**
     * Queues the change list right away and returns a reader that drains it batch by batch. A null
     * session id is replaced by a fresh UUID. The generation is cast to Timestamp.
     */
    public InvalidationResults largeRemovalProcess(Set<DependencyName> dependencies, Object generation,
        String sessionId) throws StoreException
    {
        if(sessionId == null)
            sessionId = UUIDGenerator.getUUID();
        InvalidationResults ir =
            new QueryingInvalidationResults(sessionId, (Timestamp) generation);
        try
        {
            createChangeList(sessionId, dependencies, generation);
        }
        catch(SQLException ex)
        {
            throw new StoreException("Error occurred trying to create invalidation change list", ex);
        }
        return ir;
    }

    /**
     * Deletes every queue row of the session, whatever its type, and returns how many rows were
     * removed.
     */
    int cleanupSession(String sessionId) throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            String query = "DELETE FROM vgn_invalidation_queue WHERE session_id = ?";

            conn = DataSourceUtils.getConnection(datasource);
            ps = conn.prepareStatement(query);
            ps.setString(1, sessionId);
            return ps.executeUpdate();
        }
        finally
        {
            if(ps != null)
                ps.close();
            DataSourceUtils.releaseConnection(conn, datasource);
        }
    }

    /**
     * Queues under sessionId every set that contains any given dependency, deletes those sets' own
     * rows and signatures, then queues the dependencies themselves. Page rows that name the sets
     * or the dependencies stay in place, so getDirects later finds those pages by joining on the
     * queued subjects.
     */
    int createChangeList(String sessionId, Set<DependencyName> dependencies, Object generation)
        throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            conn = DataSourceUtils.getConnection(datasource);
            // XYZ becomes one placeholder per dependency. GROUP BY dep.id queues each set once,
            // critical if any matching member row is critical, and only sets whose generation is
            // at or before the given one qualify. Every row is tagged setDep SETDEP and type 5.
            String inner =
                "SELECT '"
                    + sessionId
                    + "', "
                    + SETDEP
                    + ", id, MAX(critical) as critical, "
                    + 5
                    + " FROM "
                    + DEP_TABLE_NAME
                    + " dep,"
                    + SIGS_TABLE_NAME
                    + " sigs WHERE dep.dep IN (XYZ) AND dep.setDep="
                    + SETDEP
                    + " AND dep.id = sigs.setName AND sigs.generation <= ? GROUP BY dep.id";
            String query =
                "INSERT INTO vgn_invalidation_queue (session_id, setDep, subject, critical, type) "
                    + inner;

            // Placeholders are bound in the set's iteration order and then the generation. For two
            // dependencies the text reads IN (?,?), with the names at 1 and 2 and the Timestamp at
            // 3.
            query = prepareQuery(dependencies, query);
            log.debug(query);
            ps = conn.prepareStatement(query);
            int i = 1;
            for(DependencyName dep : dependencies)
            {
                ps.setString(i++, NameUtils.getInternalFQN(dep, this));
            }
            ps.setTimestamp(i++, (Timestamp) generation);
            log.debug(query);
            int changes = ps.executeUpdate();
            ps.close();

            // we have all of the unbounded info put into the table, now process the results.

            // delete the dependency records of the queued sets
            query =
                "DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)";
            // Removes the member rows of the queued sets; pages still refer to the sets by name
            // through their own rows.
            ps = conn.prepareStatement(query);
            ps.setString(1, sessionId);
            ps.executeUpdate();
            ps.close();

            // delete sig records for the invalidation sets
            query =
                "DELETE FROM vgn_set_sig WHERE setName IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)";
            // Removes the queued sets' signatures, which must happen after the selecting insert
            // has read their generation.
            ps = conn.prepareStatement(query);
            ps.setString(1, sessionId);
            ps.executeUpdate();
            ps.close();
            // Queues each dependency itself with critical 0, setDep NOT_SETDEP and type 5, so
            // pages that list it directly are found too.
            ps =
                conn.prepareStatement("INSERT INTO vgn_invalidation_queue (session_id, subject, critical, setDep, type) values (?, ?, 0, ?, ?)");

            for(DependencyName dep : dependencies)
            {
                ps.setString(1, sessionId);
                ps.setString(2, NameUtils.getInternalFQN(dep, this));
                ps.setInt(3, NOT_SETDEP);
                ps.setInt(4, 5);
                ps.addBatch();
            }
            int[] res = ps.executeBatch();
            // Only positive batch counts are added, because drivers may report JDBC status codes
            // such as SUCCESS_NO_INFO (-2) instead of row counts. With 3 sets matched and 2
            // dependencies the result is 5.
            for(i = 0; i < res.length; i++)
            {
                if(res[i] > 0)
                {
                    changes += res[i];
                }
            }
            ps.close();
            return changes;
        }
        finally
        {
            if(ps != null)
                ps.close();
            DataSourceUtils.releaseConnection(conn, datasource);
        }
    }

    /**
     * Removes orphaned sets across every scope.
     */
    int deleteOrphanedSets() throws StoreException
    {
        return deleteOrphanedSets(null);
    }

    /**
     * An orphan is a signature row with no pageUri (a set) whose name no vgn_dependency row lists
     * as dep. With a scope name, sets whose names start with that scope's id and "#" are kept; for
     * scope id 7 that is NOT LIKE '7#%'. Looking up the scope id registers the scope in
     * vgn_context if it is new. Returns the number of sets removed.
     */
    int deleteOrphanedSets(String preserveSetsScopeName) throws StoreException
    {
        String sessionId = UUIDGenerator.getUUID();
        boolean haveScope = preserveSetsScopeName != null;

        String inner = null;

        String scopePrefix = null;
        // if the caller asked us to preserve sets in a particular scope
        if(preserveSetsScopeName != null)
        {
            scopePrefix = Integer.valueOf(getScopeIdFromScopeName(preserveSetsScopeName)) + "#";
        }
        if(!haveScope)
        {
            inner =
                "SELECT '" + sessionId + "', setName, 0 FROM " + SIGS_TABLE_NAME
                    + " sigs WHERE pageUri IS NULL"
                    + " AND NOT EXISTS (SELECT dep FROM " + DEP_TABLE_NAME
                    + " WHERE dep=sigs.setName)";
        }
        else
        {
            inner =
                "SELECT '" + sessionId + "', setName, 0 FROM " + SIGS_TABLE_NAME
                    + " sigs WHERE pageUri IS NULL AND setName NOT LIKE '"
                    + scopePrefix + "%' AND NOT EXISTS (SELECT dep FROM " + DEP_TABLE_NAME
                    + " WHERE dep=sigs.setName)";
        }
        // Orphans are queued with type 0 under a fresh session, which is the type deleteSets is
        // told to delete.
        String query = "INSERT INTO vgn_invalidation_queue (session_id, subject, type) " + inner;

        // these statements need to be performed in a single transaction, else commits to
        // vgn_set_sig and vgn_dependency could occur at different times.
        TransactionStatus status = getTransaction();
        // deleteSets asks for a transaction with PROPAGATION_REQUIRED, so it joins this one, and
        // the queue cleanup and the commit below include its deletes.
        try
        {
            jt.update(query);
            deleteSets(sessionId, 0);
            // Returns the count of deleted queue rows, which is one per orphaned set.
            int removed =
                jt
                    .update(
                        "DELETE FROM vgn_invalidation_queue WHERE session_id=?",
                        new Object[] { sessionId });
            tm.commit(status);
            return removed;
        }
        catch(DataAccessException e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if(!status.isCompleted())
            {
                tm.rollback(status);
            }
        }
    }

    /**
     * Removes up to deleteQuantity sets in the fragment-cache scope that nothing depends on,
     * choosing by lastAccessTime. Returns the temporary session id. Its queue rows are not deleted
     * here, so getChangeList can still list the removed names and cleanupSession can remove them
     * later.
     */
    String deleteFragmentCacheOrphanedSets(String fragmentCacheScopeName, int deleteQuantity)
        throws StoreException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Set<String> results = new HashSet<String>();

        // set names in the fragment cache scope start with this prefix
        String scopePrefix = Integer.valueOf(getScopeIdFromScopeName(fragmentCacheScopeName)) + "#";
        String tempSessionId = UUIDGenerator.getUUID();
        final String quotedTempSessionId = "'" + tempSessionId + "'";
        String inner =
            "SELECT setName, lastAccessTime FROM "
                + SIGS_TABLE_NAME
                + " sigs WHERE setName LIKE '"
                + scopePrefix
                + "%' AND NOT EXISTS (SELECT dep FROM "
                + DEP_TABLE_NAME
                + " WHERE dep=sigs.setName)";

        // SQLMaker wraps inner in a derived table and selects the quoted session literal and
        // setName, with deleteQuantity and lastAccessTime passed for the row cap and the ordering.
        // The exact syntax depends on the database.
        String query =
            sqlMaker.createSelectStatementFromDerivedQuery(new String[] { quotedTempSessionId,
                "setName" }, inner, "innerWithLimit", null, deleteQuantity, "lastAccessTime");
        // The session id is embedded as a literal because the insert is filled from a select
        // rather than from bound values.
        query =
            "INSERT INTO vgn_invalidation_queue (session_id, subject) " + " " + query;

        // this statements need to be performed in a single transaction, else commits to
        // vgn_set_sig and vgn_dependency could occur at different times.
        TransactionStatus status = getTransaction();
        try
        {
            jt.update(query);
            deleteSets(tempSessionId, 0);
            tm.commit(status);
        }
        catch(DataAccessException e)
        {
            throw new StoreException(e);
        }
        finally
        {
            if(!status.isCompleted())
            {
                tm.rollback(status);
            }
        }
        return tempSessionId;
    }

    /**
     * Deletes the dependency rows and then the signature rows of every subject queued under the
     * session with the given type, in one transaction. After a deadlock it retries from scratch;
     * any other data error becomes a StoreException.
     */
    void deleteSets(String sessionId, int type) throws StoreException
    {
        while(true)
        {
            TransactionStatus status = getTransaction();
            try
            {
                jt
                    .update(
                        "DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=? AND type=?)",
                        new Object[] { sessionId, Integer.valueOf(type) });
                jt
                    .update(
                        "DELETE FROM vgn_set_sig WHERE setName IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=? AND type=?)",
                        new Object[] { sessionId, Integer.valueOf(type) });
                tm.commit(status);
            }
            catch(DeadlockLoserDataAccessException ex)
            {
                // log and retry
                log.debug("Deadlock occured in SetBasedDBStore.deleteSets. Will retry.");
                // The finally block rolls back this attempt before continue starts the loop again
                // with a new transaction.
                continue;
            }
            catch(DataAccessException ex)
            {
                throw new StoreException("Error deleting sets", ex);
            }
            finally
            {
                if(!status.isCompleted())
                {
                    tm.rollback(status);
                }
            }
            // Reached only after a successful commit.
            break;
        }
    }

    /**
     * Queues every set that contains any subject already queued under the session with type
     * queuedInvType, tagging the new rows with type savedResultsType. It deletes nothing. For
     * example, with A and B queued, where S1 holds A and S2 holds A and B, it inserts one row each
     * for S1 and S2 and returns 2.
     */
    int createChangeListJustComputeSets(String sessionId, short queuedInvType, Object generation,
        short savedResultsType) throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        try
        {
            conn = DataSourceUtils.getConnection(datasource);
            String inner =
                "SELECT '"
                    + sessionId
                    + "', "
                    + SETDEP
                    + ", id, MAX(dep.critical) as critical, "
                    + savedResultsType
                    + " FROM "
                    + DEP_TABLE_NAME
                    + " dep,"
                    + SIGS_TABLE_NAME
                    + " sigs, "
                    + "vgn_invalidation_queue"
                    + " q "
                    + " WHERE dep.dep = q.subject AND q.session_id=? AND q.type=? AND dep.setDep="
                    + SETDEP
                    + " AND dep.id = sigs.setName AND sigs.generation <= ? GROUP BY dep.id";

            String query =
                "INSERT INTO vgn_invalidation_queue (session_id, setDep, subject, critical, type) "
                    + inner;

            log.debug(query);
            // Parameters bind in order: the session id (the selected literal is not a
            // placeholder), the source queue type, then the generation cut-off.
            ps = conn.prepareStatement(query);
            int i = 1;
            ps.setString(i++, sessionId);
            ps.setShort(i++, queuedInvType);
            ps.setTimestamp(i++, (Timestamp) generation);
            log.debug(query);
            int changes = ps.executeUpdate();
            ps.close();
            return changes;
        }
        finally
        {
            if(ps != null)
                ps.close();
            DataSourceUtils.releaseConnection(conn, datasource);
        }
    }

    /**
     * Each list element is a column map with the single key subject.
     */
    List getChangeList(String sessionId)
    {
        return jt
            .queryForList("SELECT subject FROM vgn_invalidation_queue WHERE session_id=?", new Object[] { sessionId });
    }

    /**
     * Applies no queue-type filter.
     */
    DependencySet<DependencyName> queryAndDeleteChanges(String sessionId, Object generation)
        throws SQLException
    {

        return queryAndDeleteChanges(sessionId, generation, null);
    }

    /**
     * Moves at most SELECT_SIZE dependent pages of the session's queued subjects into a temporary
     * session, reads them back as the result, and then deletes those pages' dependency rows, their
     * signatures and the temporary queue rows. The session's own queue rows remain, so repeated
     * calls make progress only through those deletions. For 250 dependent pages, successive calls
     * return 100, 100, 50 and then an empty set.
     */
    DependencySet<DependencyName> queryAndDeleteChanges(String sessionId, Object generation,
        Integer type) throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int changes = 0;
        DependencySet<DependencyName> results = new InternalDependencySet<DependencyName>();
        try
        {
            conn = DataSourceUtils.getConnection(datasource);

            // create a temp session id so that we can create an insert statement that
            // limits the # of results from the returned query.
            String tempSessionId = UUIDGenerator.getUUID();
            final String quotedTempSessionId = "'" + tempSessionId + "'";

            // The typed variant appends inv.type=?, which is why a third parameter is bound below
            // only when a type is given.
            String directsQuery = (type == null) ? getDirects : getDirectsWithType;

            // The inner select groups by page id, so a page reached through several queued
            // subjects appears once and is critical if any of its matching rows is.
            String innerForDirects =
                sqlMaker.createSelectStatementFromDerivedQuery(new String[] { "id",
                    "max(critical) AS critical" }, directsQuery, "getsets", "id");

            // Caps the grouped pages at SELECT_SIZE and adds the temporary session literal as the
            // first selected column.
            innerForDirects =
                sqlMaker.createSelectStatementFromDerivedQuery(new String[] { quotedTempSessionId,
                    "id", "critical" }, innerForDirects, "innerWithLimit", null, SELECT_SIZE, null);

            String queryForDirects =
                "INSERT INTO vgn_invalidation_queue (session_id, subject, critical) " + " ( "
                    + innerForDirects + " ) ";

            ps = conn.prepareStatement(queryForDirects);
            ps.setString(1, sessionId);
            ps.setTimestamp(2, (Timestamp) generation);
            if(type != null)
                ps.setInt(3, type);
            log.debug(queryForDirects);
            changes = ps.executeUpdate();
            ps.close();
            // No pages were queued, so nothing was inserted under the temporary id and there is
            // nothing to read or clean up.
            if(changes == 0)
            {
                return results;
            }

            ps =
                conn.prepareStatement("SELECT subject, critical FROM vgn_invalidation_queue WHERE session_id=?");
            ps.setString(1, tempSessionId);
            rs = ps.executeQuery();
            while(rs.next())
            {
                String dep = rs.getString(1);
                DependencyName dn = NameUtils.getDependencyNameFromInternalFQN(dep, this);
                results.add(dn);
                int critical = rs.getInt(2);
                // Rows store critical as an integer; any value above NOT_CRITICAL marks the name
                // critical in the result.
                if(critical > NOT_CRITICAL)
                {
                    results.makeCritical(dn);
                }
            }

            rs.close();
            ps.close();

            // we have all of the unbounded info put into the table, now process the results.

            // delete the dependency records of the queued sets
            ps =
                conn.prepareStatement("DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();

            // delete sig records for the invalidation sets
            ps =
                conn.prepareStatement("DELETE FROM vgn_set_sig WHERE setName IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();

            // delete the entries from the change list
            ps =
                conn.prepareStatement("DELETE FROM vgn_invalidation_queue WHERE session_id=?");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();
            return results;
        }

        finally
        {
            if(rs != null)
                rs.close();
            if(ps != null)
                ps.close();
            DataSourceUtils.releaseConnection(conn, datasource);
        }
    }

    /**
     * Queues up to deleteQuantity pages (signature rows with a pageUri), chosen by lastAccessTime,
     * under a temporary session. It returns their ids, deletes their dependency and signature
     * rows, and removes the temporary queue rows. Asked for 50 when only 30 pages exist, it
     * returns all 30.
     */
    Set<String> queryAndDeleteLRU(int deleteQuantity) throws SQLException
    {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Set<String> results = new HashSet<String>();

        try
        {
            conn = DataSourceUtils.getConnection(datasource);

            // create a temp session id so that we can create an insert statement that
            // limits the # of results from the returned query.
            String tempSessionId = UUIDGenerator.getUUID();
            final String quotedTempSessionId = "'" + tempSessionId + "'";

            String query =
                sqlMaker
                    .createSelectStatementFromDerivedQuery(new String[] { quotedTempSessionId,
                        "setName" }, "SELECT setName, lastAccessTime FROM "
                        + SIGS_TABLE_NAME + " WHERE pageUri IS NOT NULL", "innerWithLimit", null,
                        deleteQuantity, "lastAccessTime");

            query =
                "INSERT INTO vgn_invalidation_queue (session_id, subject) " + " " + query;
            ps = conn.prepareStatement(query);
            log.debug(query);
            int changes = ps.executeUpdate();
            ps.close();
            if(changes == 0)
            {
                return results;
            }

            ps =
                conn.prepareStatement("SELECT subject FROM vgn_invalidation_queue WHERE session_id=?");
            ps.setString(1, tempSessionId);
            rs = ps.executeQuery();
            while(rs.next())
            {
                String dep = rs.getString(1);
                DependencyName dn = NameUtils.getDependencyNameFromInternalFQN(dep, this);
                // Only the id part of the page name is returned, without its scope.
                results.add(dn.getId());
            }

            rs.close();
            ps.close();

            // we have all of the unbounded info put into the table, now process the results.

            // delete the dependency records of the queued pages
            ps =
                conn.prepareStatement("DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();

            // delete sig records for the queued pages
            ps =
                conn.prepareStatement("DELETE FROM vgn_set_sig WHERE setName IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();

            // delete the entries from the change list
            ps =
                conn.prepareStatement("DELETE FROM vgn_invalidation_queue WHERE session_id=?");
            ps.setString(1, tempSessionId);
            ps.executeUpdate();
            ps.close();
            return results;
        }
        finally
        {
            if(rs != null)
                rs.close();
            if(ps != null)
                ps.close();
            DataSourceUtils.releaseConnection(conn, datasource);
        }
    }

    /**
     * Returns the sets that contain any of the dependencies and whose generation is at or before
     * the given one, each flagged critical as in its member row. The generation must be a
     * Timestamp.
     */
    public Collection getDependentSets(Set dependencies, Object generation) throws StoreException
    {
        return getSetsForDependencies(dependencies, (Timestamp) generation);
    }

    /**
     * Every page is stored as a name in the _page scope whose id is the request signature key.
     */
    public static DependencyName getPageName(String id)
    {
        return new DependencyName(PAGE_SCOPE_NAME, id);
    }

    /**
     * Records a page's direct dependencies and its dependency sets, rewriting only the rows whose
     * hex signature changed. When the context is not cacheable, the page itself is not recorded
     * and only mustRecord sets are stored; the method returns at once if there are no sets or none
     * of them is mustRecord.
     */
    public void addCachingContext(CachingContext cc) throws StoreException
    {
        try
        {
            InternalCachingContext icc = (InternalCachingContext) cc;
            DependencySet<DependencyName> dependencies = cc.getDependencies();
            String key = icc.getRequestSignature().getKey();
            Set<Signature> dirtySignatures = new HashSet<Signature>();
            boolean forcedSetStore = !icc.isCacheable();

            // as soon as we detect a page that is forced to store sets we will disregard the
            // caching context entirely unless one of the DependencySets is mustRecord.
            Map<DependencyName, DependencySet<DependencyName>> sets = cc.getDependencySets();
            if(forcedSetStore)
            {
                if(sets == null || sets.isEmpty())
                    return;
                boolean mustRecords = false;
                for(DependencySet ds : sets.values())
                {
                    if(ds.isMustRecord())
                    {
                        mustRecords = true;
                        break;
                    }
                }
                if(!mustRecords)
                    return;
            }

            DependencyName pageName = getPageName(key);
            if(sets != null && !sets.isEmpty())
            {
                // Set names are added to the page's own dependency set before its signature is
                // computed. The page then has NOT_SETDEP rows naming each set, which is how the
                // dependents queries reach pages through sets.
                dependencies.addAll(sets.keySet());
            }

            // query for the signatures of all pages and all sets that this page uses
            Map<DependencyName, String> signaturesByName = getSignatures(forcedSetStore, icc);

            // For example, a page using a and b plus set S has dependencies {a, b, S}; if the
            // stored page signature equals that set's hex signature, only its generation is
            // refreshed.
            if(!forcedSetStore)
            {
                setsProcessed++;
                String sig = signaturesByName.get(pageName);
                if(sig != null && sig.equals(dependencies.getHexSignature()))
                {
                    setSigMatches++;
                }
                else
                {
                    updateDependencyTable(pageName, dependencies, NOT_SETDEP);
                    // The page signature carries the request URI, so its row gets a non-null
                    // pageUri; the orphan, LRU and statistics queries use that to tell pages from
                    // sets.
                    dirtySignatures.add(new Signature(pageName,
                        dependencies.getHexSignature(), icc.getRequestSignature().getUri()));
                }
            }

            // now update the set <-> page table and the dependencies
            updatePageSetDependencies(forcedSetStore, sets, signaturesByName, dirtySignatures);

            // now write the updates to the signature table
            updateSignatures(signaturesByName, dirtySignatures);
        }

        catch(DataAccessException ex)
        {
            throw new StoreException("Failed to add Dependencies in CachingContext to DB", ex);
        }
    }

    /**
     * Applies the collected signature changes. Changed names that already had a row have the old
     * row deleted and then get a new row inserted; stored names that did not change have their
     * generation set to the current time.
     */
    private void updateSignatures(Map<DependencyName, String> oldSigs,
        Set<Signature> changedSignatures)
    {
        // for all of the new signatures that we have, if a corresponding signature
        // exists already, then delete it first. then do a batch insert of all of
        // the new signatures

        // first delete the ones that need to be deleted
        Iterator<Signature> it = changedSignatures.iterator();
        Set<DependencyName> deleteSet = new HashSet<DependencyName>();
        // touchSet is the key view of oldSigs, so removing a name from it also removes that entry
        // from the map. The loop reads oldSigs.get before removing the same key.
        Set<DependencyName> touchSet = oldSigs.keySet();
        // For example, with stored {P, S1, S2} and changed {P, S3}: P is deleted and reinserted,
        // S3 is inserted, and S1 and S2 are touched.
        while(it.hasNext())
        {
            Signature s = it.next();
            if(oldSigs.get(s.getPageId()) != null)
            {
                deleteSet.add(s.getPageId());
            }
            touchSet.remove(s.getPageId());
        }
        if(!deleteSet.isEmpty())
        {
            BatchDeleteSetSigs bdss = new BatchDeleteSetSigs(deleteSet);
            jt.batchUpdate("DELETE FROM " + SIGS_TABLE_NAME + " WHERE "
                + SIGS_TABLE_SET_NAME + "=?", bdss);
        }

        // now insert the ones that need to be installed
        setSigUpdates += changedSignatures.size();
        if(!changedSignatures.isEmpty())
        {
            jt.batchUpdate("INSERT INTO "
                + SIGS_TABLE_NAME + " (" + SIGS_TABLE_SET_NAME + ", setSig, pageUri) values (?, ?, ?)",
                new BatchSignatures(new LinkedList<Signature>(changedSignatures)));
        }

        // now update the generation number on any signatures that are unchanged
        if(!touchSet.isEmpty())
        {
            // A fresh generation marks these unchanged signatures as current for the generation
            // cut-offs in the invalidation queries.
            String query =
                new StringBuffer().append("UPDATE ").append(SIGS_TABLE_NAME).append(" SET ")
                    .append("generation").append("=CURRENT_TIMESTAMP")
                    .append(" WHERE ").append(SIGS_TABLE_SET_NAME).append("=?").toString();
            jt.batchUpdate(query, new BatchDeleteSetSigs(touchSet));
        }

    }

    /**
     * Given a request to add a page dependency return a Map<DependencyName, String> where the DependencyNames are the
     * page name and the names of the DependencySets (only the mustRecord ones if forcedSetStore is true) that have a
     * signature existing in the database.
     */
    private Map<DependencyName, String> getSignatures(boolean forcedSetStore,
        InternalCachingContext cc)
    {
        HashMap<DependencyName, String> result = new HashMap<DependencyName, String>();
        Set<String> setNames = new HashSet<String>();

        DependencyName pageName = getPageName(cc.getRequestSignature().getKey());

        setNames.add(NameUtils.getInternalFQN(pageName, this));
        Map<DependencyName, DependencySet<DependencyName>> ds = cc.getDependencySets();
        if(ds == null)
        {
            ds = new HashMap<DependencyName, DependencySet<DependencyName>>();
        }
        for(DependencyName name : ds.keySet())
        {
            if(forcedSetStore && !ds.get(name).isMustRecord())
            {
                continue;
            }
            setNames.add(NameUtils.getInternalFQN(name, this));
        }

        String sql =
            "SELECT " + SIGS_TABLE_SET_NAME + ", setSig FROM " + SIGS_TABLE_NAME + " WHERE "
                + SIGS_TABLE_SET_NAME + " IN (" + generateParams(setNames.size()) + ")";
        JdbcTemplate jt = new JdbcTemplate(datasource);
        // SignatureMapper turns each stored internal name back into a DependencyName, so the map
        // keys compare with the context's names.
        List<Signature> l = jt.query(sql, setNames.toArray(new String[0]), new SignatureMapper());
        for(Signature s : l)
        {
            result.put(s.getPageId(), s.getMd5());
        }

        return result;
    }

    /**
     * Compares each set's stored signature with its current hex signature. A missing or different
     * one rewrites the set's member rows with SETDEP and queues a new signature with a null URI;
     * an equal one only counts as a match. When forcedSetStore is true, sets that are not
     * mustRecord are skipped.
     */
    private void updatePageSetDependencies(boolean forcedSetStore,
        Map<DependencyName, DependencySet<DependencyName>> sets, Map<DependencyName, String> signaturesByName,
        Set<Signature> dirtySignatures)
    {
        if(sets == null)
        {
            sets = new HashMap<DependencyName, DependencySet<DependencyName>>();
        }
        for(DependencyName setName : sets.keySet())
        {
            DependencySet<DependencyName> dependencies = sets.get(setName);
            if(forcedSetStore && !dependencies.isMustRecord())
            {
                continue;
            }
            setsProcessed++;

            String sig = signaturesByName.get(setName);
            String dsig = dependencies.getHexSignature();
            if(sig == null || !sig.equals(dsig))
            {
                updateDependencyTable(setName, dependencies, SETDEP);
                dirtySignatures.add(new Signature(setName, dependencies.getHexSignature(),
                    null));
            }
            else
            {
                setSigMatches++;
            }
        }
    }

    /**
     * Replaces, rather than merges, every row owned by the name: all existing rows go, then one
     * row per member is inserted. An empty set leaves the owner with no rows.
     */
    private void updateDependencyTable(DependencyName setName,
        DependencySet<DependencyName> dependencies, int setDep) throws DataAccessException
    {
        // first delete the current entry in the dep table
        String query =
            "DELETE FROM " + DEP_TABLE_NAME + " WHERE " + DEP_TABLE_SET_ID_NAME + "=?";

        jt.update(query, new Object[] { NameUtils.getInternalFQN(setName, this) });

        // now use a batched update; an empty batch is refused by some drivers (HSQLDB)
        if(!dependencies.isEmpty())
        {
            jt.batchUpdate("INSERT INTO vgn_dependency (id, dep, setDep, critical) values (?, ?, ?, ?)",
                new BatchDependencies(setName, dependencies, setDep));
        }
    }

    /**
     * Checks the cache first, then reloads every scope from vgn_context, then inserts the name and
     * reloads again. The id is assigned by the database because the insert gives only the name.
     */
    public int getScopeIdFromScopeName(String scopeName)
    {
        Integer retVal = scopes.get(scopeName);
        if(retVal != null)
            return retVal;

        MappingSqlQuery sq = new ScopesQuery(datasource);
        sq.execute();
        retVal = scopes.get(scopeName);
        if(retVal != null)
            return retVal;
        try
        {
            jt.update("INSERT INTO vgn_context (name) values (?)", new Object[] { scopeName });
        }
        catch(DataAccessException e)
        {
            // the scope may already have been inserted; the query below reloads it
            log.debug("got error on insert.", e);
        }
        sq.execute();
        retVal = scopes.get(scopeName);
        return retVal.intValue();
    }

    /**
     * Returns null when the id is still unknown after a full reload.
     */
    public String getScopeNameFromId(int scopeId)
    {
        String ret = invertedScopes.get(scopeId);
        if(ret != null)
            return ret;
        MappingSqlQuery sq = new ScopesQuery(datasource);
        sq.execute();
        return invertedScopes.get(scopeId);
    }

    /**
     * Always reloads from the database and returns the shared cache map itself, not a copy.
     */
    public Map<String, Integer> getScopes()
    {
        MappingSqlQuery sq = new ScopesQuery(datasource);
        sq.execute();
        return scopes;
    }

    /**
     * mapRow fills both scope caches as a side effect, so running the query is what refreshes
     * them; the returned list is ignored. Entries are only added or overwritten, never removed.
     */
    class ScopesQuery extends MappingSqlQuery
    {

        public ScopesQuery(DataSource ds)
        {
            super(ds, "SELECT id, name FROM " + CONTEXTS_TABLE_NAME);
            compile();
        }

        @Override
        protected Object mapRow(ResultSet rs, int i) throws SQLException
        {
            Integer id = rs.getInt("id");
            String name = rs.getString("name");
            scopes.put(name, id);
            invertedScopes.put(id, name);
            return Boolean.FALSE;
        }

    }

    /**
     * Logs every (id, dep) row at debug level. The query runs even when debug logging is off.
     */
    public void dump()
    {
        List deps = adq.execute();
        if(deps == null)
            return;
        boolean logDebugEnabled = log.isDebugEnabled();
        for(Object dep : deps)
        {
            List pair = (List) dep;
            if(logDebugEnabled)
                log.debug("\t" + pair.get(0) + "\t" + pair.get(1));
        }
    }

    /**
     * Creates every helper bound to the datasource, including the SQLMaker that supplies the
     * dialect-specific SQL, the isolation level and the concatenation operator.
     */
    public void setDatasource(DataSource datasource) throws SQLException
    {
        this.datasource = datasource;
        this.jt = new JdbcTemplate(datasource);
        dq = new DependencyQuery(datasource);
        adq = new AllDependenciesQuery(datasource);
        sqlMaker = SQLMaker.getSQLMaker(datasource);
    }

    /**
     * Empties the signature, dependency and scope tables, each in its own statement.
     */
    public void clearDependencies()
    {
        JdbcTemplate jt = new JdbcTemplate(datasource);
        jt.update("DELETE FROM vgn_set_sig");
        jt.update("DELETE FROM vgn_dependency");
        jt.update("DELETE FROM vgn_context");
    }

    /**
     * Counts every dependency row, whether owned by a page or a set.
     */
    public long getDependencySetSize()
    {
        JdbcTemplate jt = new JdbcTemplate(datasource);
        return jt.queryForInt("SELECT COUNT(*) FROM vgn_dependency");
    }

    public DependencyStatistics getStatistics()
    {
        return getStatistics(null);
    }
    
    /**
     * Counts pages, sets, leaf dependencies and orphaned sets. A scope name, when given, is turned
     * into its "id#" set-name prefix, and orphans in that scope are counted apart from the others.
     */
    public DependencyStatistics getStatistics(String fragmentCacheScopeName)
    {
        DependencyStatistics ds = null;

        String concatOperator = sqlMaker.getConcatenationOperator();
        
        // turn the fragment cache scope name into the prefix of its set names
        if(fragmentCacheScopeName != null)
        {
            fragmentCacheScopeName = Integer.valueOf(getScopeIdFromScopeName(fragmentCacheScopeName)) + "#";
        }

        // Counts rows whose dep is not itself a page or set name, so set references inside pages
        // are left out.
        int totalDeps =
            jt
                .queryForInt("SELECT COUNT(*) FROM vgn_dependency WHERE dep NOT IN (SELECT setName FROM vgn_set_sig)");
        // COUNT(pageUri) skips NULLs, so only page signature rows are counted.
        int pages = jt.queryForInt("SELECT COUNT(pageUri) FROM vgn_set_sig");
        int totalSets = jt.queryForInt("SELECT COUNT(setName) FROM vgn_set_sig");
        int orphanedSets = 0;
        if(fragmentCacheScopeName == null)
            orphanedSets = jt.queryForInt("SELECT COUNT(setName) FROM vgn_set_sig WHERE pageUri IS NULL AND setName NOT IN (SELECT dep FROM vgn_dependency)");
        else
            orphanedSets = jt.queryForInt("SELECT COUNT(setName) FROM vgn_set_sig WHERE pageUri IS NULL AND setName NOT LIKE ? "+concatOperator+" '%' AND setName NOT IN (SELECT dep FROM vgn_dependency)", new Object[] {fragmentCacheScopeName });
        int fragmentCacheSets = 0;
        
        if(fragmentCacheScopeName != null)
            fragmentCacheSets = jt.queryForInt("SELECT COUNT(setName) FROM vgn_set_sig WHERE pageUri IS NULL AND setName LIKE ? "+concatOperator+" '%' AND setName NOT IN (SELECT dep FROM vgn_dependency)", new Object[] {fragmentCacheScopeName });
        
        // funky math required because every page/set has a record of signature table
        int sets = totalSets - pages;
        // For example, 10 signature rows of which 4 have a pageUri give 4 pages and 6 sets.
        ds = new DependencyStatistics(pages, sets, totalDeps, orphanedSets, fragmentCacheSets);
        return ds;
    }

    // // internal //////////////////////////////////////////

    private InternalDependencySet<DependencyName> getDependentsSet(DependencyName dependency)
    {
        String fqn = NameUtils.getInternalFQN(dependency, this);

        Collection results = dq.execute(new Object[] { fqn, fqn });
        return queryResultsToDepSet(results);
    }

    /**
     * Uses the current generation, so every recorded dependent is counted.
     */
    public boolean isLargeDependentSet(DependencyName dependency) throws StoreException
    {
        return isLargeDependentSet(dependency, getCurrentGeneration());
    }

    /**
     * Counts the rows of MULT_DEPS_QUERY, which are direct dependents plus pages reached through a
     * set, both limited by the generation. With the default threshold of 1000, a count of 1000
     * returns true and 999 returns false.
     */
    public boolean isLargeDependentSet(DependencyName dependency, Object generation)
        throws StoreException
    {
        String idn = NameUtils.getInternalFQN(dependency, this);
        String query =
            sqlMaker.createSelectStatementFromDerivedQuery(new String[] { "count(id)" },
                MULT_DEPS_QUERY, "findDeps");

        // makes sure the dependency's scope is registered
        getScopeIdFromScopeName(dependency.getScope());
        // Four values in placeholder order: name and generation for the direct half, then name and
        // generation for the half that goes through a set.
        ArrayList<Object> al = new ArrayList<Object>();
        al.add(idn);
        al.add(generation);
        al.add(idn);
        al.add(generation);
        try
        {
            return jt.queryForInt(query, al.toArray(new Object[0])) >= largeResultsThreshold;
        }
        catch(DataAccessException e)
        {
            throw new StoreException("Failed to query db for depedents count", e);
        }
    }

    /**
     * Expands XYZ to one placeholder per dependency. SetDependencyQuery declares the same number
     * of VARCHAR parameters, followed by the generation.
     */
    private InternalDependencySet getSetsForDependencies(Set dependencies, Timestamp generation)
    {
        String query = prepareQuery(dependencies, SET_DEPS_QUERY_CRIT);
        SetDependencyQuery mdq =
            new SetDependencyQuery(datasource, query, dependencies.size());

        // Values bind in the set's iteration order, with the generation last, matching the order
        // of the declared parameters.
        ArrayList<Object> al = new ArrayList<Object>(dependencies);
        al.add(generation);
        Collection results = mdq.execute(al.toArray(new Object[0]));
        return queryResultsToDepSet(results);
    }

    /**
     * Replaces every XYZ in the query with a placeholder list sized to the set; three dependencies
     * give "?,?,?".
     */
    private String prepareQuery(Set dependencies, String query)
    {
        StringBuilder params = new StringBuilder();
        params = generateParams(dependencies.size());
        return query.replaceAll("XYZ", params.toString());
    }

    /**
     * Builds comma-separated placeholders; a quantity of 0 gives an empty builder.
     */
    private StringBuilder generateParams(int quantity)
    {
        boolean start = true;
        StringBuilder params = new StringBuilder();
        for(int i = 0; i < quantity; i++)
        {
            if(!start)
            {
                params.append(',');
            }
            else
            {
                start = false;
            }
            params.append('?');
        }
        return params;
    }

    /**
     * PROPAGATION_REQUIRED makes a call made inside an open transaction, such as deleteSets within
     * deleteOrphanedSets, join it instead of starting its own.
     */
    private TransactionStatus getTransaction() throws TransactionException
    {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());
        return tm.getTransaction(def);
    }

    /**
     * Query results are Object[] pairs of id and critical flag.
     */
    private InternalDependencySet<DependencyName> queryResultsToDepSet(Collection results)
    {
        InternalDependencySet<DependencyName> ids = new InternalDependencySet<DependencyName>();
        for(Object result : results)
        {
            // Each element comes from one of the mapRow methods below, which return {id string,
            // Boolean critical}.
            Object[] pair = (Object[]) result;
            Boolean critical = (Boolean) pair[1];
            DependencyName dn =
                NameUtils.getDependencyNameFromInternalFQN((String) pair[0], this);
            ids.add(dn);
            if(critical)
            {
                ids.makeCritical(dn);
            }
        }
        return ids;
    }

    /**
     * Maps a vgn_set_sig row to a Signature with a null URI. Only the name and signature columns
     * are read.
     */
    class SignatureMapper implements RowMapper
    {
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            String id = rs.getString(SIGS_TABLE_SET_NAME);
            String md5 = rs.getString("setSig");
            return new Signature(NameUtils.getDependencyNameFromInternalFQN(id, SetBasedDBStore.this), md5, null);
        }
    }

    /**
     * Selects direct page dependents of one dependency whose page signature generation is at or
     * before the bound value. The select list is supplied by the caller.
     */
    private static String DIRECT_DEPS_SUBQUERY =
        " FROM " + DEP_TABLE_NAME + " dep," + SIGS_TABLE_NAME + " sigs"
            + " WHERE dep." + DEP_TABLE_DEP_ID_NAME + " = ?"
            + " AND dep.setDep=" + SetBasedDBStore.NOT_SETDEP
            + " AND dep." + DEP_TABLE_SET_ID_NAME + " = sigs." + SIGS_TABLE_SET_NAME
            + " AND sigs.generation <= ?";

    /**
     * Selects the ids of sets that list any of the XYZ dependencies and whose set generation is at
     * or before the cut-off.
     */
    private static String SET_DEPS_QUERY = "SELECT " + DEP_TABLE_SET_ID_NAME
        + " FROM " + DEP_TABLE_NAME + " dep," + SIGS_TABLE_NAME + " sigs" + " WHERE dep."
        + DEP_TABLE_DEP_ID_NAME + " IN (XYZ)" + " AND dep.setDep="
        + SetBasedDBStore.SETDEP + " AND dep." + DEP_TABLE_SET_ID_NAME + " = sigs."
        + SIGS_TABLE_SET_NAME + " AND sigs.generation"
        + " <= ?";

    /**
     * Same as SET_DEPS_QUERY but also returns critical; getSetsForDependencies uses it.
     */
    private static String SET_DEPS_QUERY_CRIT = "SELECT " + DEP_TABLE_SET_ID_NAME
        + ", critical" + " FROM " + DEP_TABLE_NAME + " dep," + SIGS_TABLE_NAME + " sigs"
        + " WHERE dep." + DEP_TABLE_DEP_ID_NAME + " IN (XYZ)" + " AND dep.setDep="
        + SetBasedDBStore.SETDEP + " AND dep."
        + DEP_TABLE_SET_ID_NAME + " = sigs." + SIGS_TABLE_SET_NAME + " AND sigs.generation"
        + " <= ?";

    /**
     * Rows whose dep is one of the sets selected by SET_DEPS_QUERY.
     */
    private static String SET_DEPS_SUBQUERY = "FROM " + DEP_TABLE_NAME + " WHERE " + DEP_TABLE_DEP_ID_NAME
        + " IN (" + SET_DEPS_QUERY + ")";

    /**
     * The first half lists direct page dependents; the second lists pages a that name a set b
     * containing the dependency, taking critical from b's row and the generation from b's
     * signature. Parameters: name, generation, name, generation.
     */
    private static String MULT_DEPS_QUERY = "SELECT " + DEP_TABLE_SET_ID_NAME
        + ", critical " + DIRECT_DEPS_SUBQUERY + " UNION SELECT a." + DEP_TABLE_SET_ID_NAME
        + ", b.critical " + " FROM " + DEP_TABLE_NAME + " a, " + DEP_TABLE_NAME + " b, "
        + SIGS_TABLE_NAME + " sigs" + " WHERE a." + DEP_TABLE_DEP_ID_NAME + " = b." + DEP_TABLE_SET_ID_NAME
        + " AND b." + DEP_TABLE_DEP_ID_NAME + " = ?" + " AND b.setDep="
        + SetBasedDBStore.SETDEP + " AND b." + DEP_TABLE_SET_ID_NAME + " = sigs."
        + SIGS_TABLE_SET_NAME + " AND sigs.generation <= ?";

    /**
     * Scope used for every page name built by getPageName.
     */
    static final String PAGE_SCOPE_NAME = "_page";

    /**
     * Deletes the rows that name sets matched by SET_DEPS_QUERY.
     */
    private static String DELETE_PAGES_WITH_SET_DEPS = "DELETE " + SET_DEPS_SUBQUERY;

    /**
     * Deletes the direct rows of pages for the XYZ dependencies when the page's signature
     * generation is at or before the cut-off.
     */
    private static String DELETE_PAGES_WITH_DIRECT_DEPS =
        " DELETE FROM vgn_dependency"
            + " WHERE dep IN (XYZ)"
            + " AND setDep=" + NOT_SETDEP
            + " AND id IN (SELECT setName FROM vgn_set_sig"
            + " WHERE setName=id"
            + " AND generation <= ?)";

    /**
     * Deletes the named signatures whose generation is at or before the cut-off.
     */
    private static String DELETE_SET_SIGS = "DELETE FROM vgn_set_sig WHERE setName IN (XYZ)"
        + " AND generation <= ?";

    /**
     * Same statement as the first delete in getDependentsAndRemove.
     */
    private static final String DELETE_PAGE_SIGS_QUERY =
        "DELETE FROM vgn_set_sig WHERE setName IN (SELECT id FROM vgn_dependency WHERE dep IN (SELECT id FROM vgn_dependency WHERE dep=? AND setDep=1))";
    private static final String DELETE_SET_SIGS_QUERY =
        "DELETE FROM vgn_set_sig WHERE setName IN (SELECT id FROM vgn_dependency WHERE dep=?)";

    private static final String DELETE_PAGE_DEPS_QUERY =
        "DELETE FROM vgn_dependency WHERE id IN (SELECT id FROM vgn_dependency WHERE dep IN (SELECT id FROM vgn_dependency WHERE dep=? AND setDep=1))";

    private static final String DELETE_SET_DEPS_QUERY =
        "DELETE FROM vgn_dependency WHERE id IN (SELECT id FROM vgn_dependency WHERE dep=?)";

    /**
     * Pages whose direct row names a queued subject that the queue marks as a set; critical comes
     * from the queue row.
     */
    private static final String getSets =
        "SELECT " + DEP_TABLE_SET_ID_NAME
            + ", inv.critical AS critical FROM " + DEP_TABLE_NAME + " dep,"
            + SIGS_TABLE_NAME + " sigs, " + "vgn_invalidation_queue"
            + " inv " + " WHERE dep.dep = inv.subject AND inv.session_id=? " + " AND dep.setDep="
            + SetBasedDBStore.NOT_SETDEP + " AND inv.setDep=" + SetBasedDBStore.SETDEP
            + " AND dep." + DEP_TABLE_SET_ID_NAME + " = sigs." + SIGS_TABLE_SET_NAME
            + " AND sigs.generation <= ?";

    private static final String getSetsWithType = getSets + " AND inv.type=?";

    /**
     * Pages whose direct row names any queued subject of the session; critical comes from the
     * page's own row. Parameters: session id and generation.
     */
    private static final String getDirects =
        "SELECT " + DEP_TABLE_SET_ID_NAME
            + ", dep.critical AS critical FROM " + DEP_TABLE_NAME + " dep,"
            + SIGS_TABLE_NAME + " sigs, " + "vgn_invalidation_queue"
            + " inv " + " WHERE dep.dep = inv.subject AND inv.session_id=? " + " AND dep.setDep="
            + SetBasedDBStore.NOT_SETDEP + " AND dep."
            + DEP_TABLE_SET_ID_NAME + " = sigs." + SIGS_TABLE_SET_NAME + " AND sigs.generation"
            + " <= ?";

    private static final String getDirectsWithType = getDirects + " AND inv.type=?";

    /**
     * Insert prefixes for queue rows with and without the critical column.
     */
    private static final String insertSQL =
        "INSERT INTO vgn_invalidation_queue (session_id, subject, critical) ";
    private static final String insertSQLNoCrit =
        "INSERT INTO vgn_invalidation_queue (session_id, subject) ";

    // dependent counts at or above this are considered large
    private int largeResultsThreshold = 1000;

    /**
     * Dialect helper created in setDatasource; the limit-wrapped selects, the concatenation
     * operator and the isolation level all come from it.
     */
    private SQLMaker sqlMaker;

    /**
     * Statement texts for removing the rows, signatures and queue entries of a session's subjects.
     */
    private static final String QUERY_DELETE_PAGES =
        "DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=?)";

    private static final String QUERY_DELETE_SIGS =
        "DELETE FROM vgn_set_sig WHERE " + SIGS_TABLE_SET_NAME + " IN (SELECT subject FROM "
            + "vgn_invalidation_queue" + " WHERE session_id=?)";

    private static final String QUERY_DELETE_TEMP_LIST =
        "DELETE FROM vgn_invalidation_queue WHERE session_id=?";

    /**
     * Reads back a session's queued subjects, with or without their critical flag.
     */
    private static final String QUERY_INVALIDATIONS =
        "SELECT subject, critical FROM " + "vgn_invalidation_queue"
            + " WHERE session_id=?";

    private static final String QUERY_INVALIDATIONS_NOCRIT =
        "SELECT subject FROM " + "vgn_invalidation_queue" + " WHERE session_id=?";

    /**
     * Deletes by session and type, as deleteSets does inline.
     */
    private static final String DELETE_DEPS_FOR_SESSION_SQL =
        "DELETE FROM vgn_dependency WHERE id IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=? AND type=?)";
    private static final String DELETE_SIGS_FOR_SESSION_SQL =
        "DELETE FROM vgn_set_sig WHERE setName IN (SELECT subject FROM vgn_invalidation_queue WHERE session_id=? AND type=?)";
    /**
     * Delete and insert for one owner's dependency rows, as in updateDependencyTable.
     */
    private static final String DEP_TABLE_DELETE_SQL =
        "DELETE FROM vgn_dependency WHERE id=?";
    private static final String DEP_TABLE_INSERT_SQL =
        "INSERT INTO vgn_dependency (id, dep, setDep, critical) values (?, ?, ?, ?)";

    /**
     * Names and last access times of page signature rows only.
     */
    private static final String QUERY_PAGE_ACCESS_TIMES =
        "SELECT " + SIGS_TABLE_SET_NAME + ", lastAccessTime FROM vgn_set_sig WHERE pageUri IS NOT NULL";

    /**
     * Maximum number of pages one queryAndDeleteChanges call moves into its temporary session; for
     * 250 pages that takes three calls.
     */
    private static final int SELECT_SIZE = 100;

    /**
     * Set once in setDatasource; the helper queries and the per-call templates are all bound to
     * it.
     */
    private DataSource datasource;

    /**
     * Finds the pages that depend on one name, directly or through a set containing it. Each row
     * maps to {id, Boolean critical}.
     */
    class DependencyQuery extends MappingSqlQuery
    {

        private static final String DEP_QUERY_SQL =
            "SELECT id, critical FROM vgn_dependency WHERE dep=? AND setDep=0 UNION "
            + " SELECT a.id, b.critical FROM vgn_dependency a, vgn_dependency b WHERE a.dep = b.id AND b.dep=? AND b.setDep="
            + SETDEP;

        DependencyQuery(DataSource ds)
        {
            super(ds, DEP_QUERY_SQL);
            super.declareParameter(new SqlParameter(Types.VARCHAR));
            super.declareParameter(new SqlParameter(Types.VARCHAR));
            compile();
        }

        @Override
        protected Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            int temp = rs.getInt("critical");
            Boolean critical;
            if(temp == NOT_CRITICAL)
                critical = Boolean.FALSE;
            else
                critical = Boolean.TRUE;
            return new Object[] { rs.getString("id"), critical };
        }
    }

    /**
     * Declares one VARCHAR per dependency and then a TIMESTAMP, matching the placeholders that
     * prepareQuery produces.
     */
    class SetDependencyQuery extends MappingSqlQuery
    {

        SetDependencyQuery(DataSource ds, String query, int numDeps)
        {
            super(ds, query);
            for(int i = 0; i < numDeps; i++)
            {
                super.declareParameter(new SqlParameter("dep", Types.VARCHAR));
            }
            super.declareParameter(new SqlParameter("generation", Types.TIMESTAMP));
            compile();
        }

        @Override
        protected Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            int temp = rs.getInt("critical");
            Boolean critical;
            if(temp == NOT_CRITICAL)
                critical = Boolean.FALSE;
            else
                critical = Boolean.TRUE;
            return new Object[] { rs.getString("id"), critical };
        }
    }

    /**
     * Declares two rounds of dependency parameters, each followed by a generation, for a query
     * with two IN lists.
     */
    class MultipleDependencyQuery extends MappingSqlQuery
    {

        MultipleDependencyQuery(DataSource ds, String query, int numDeps)
        {
            super(ds, query);
            for(int i = 0; i < numDeps; i++)
            {
                super.declareParameter(new SqlParameter("dep", Types.VARCHAR));
            }
            super.declareParameter(new SqlParameter("generation", Types.TIMESTAMP));
            for(int i = 0; i < numDeps; i++)
            {
                super.declareParameter(new SqlParameter("dep", Types.VARCHAR));
            }
            super.declareParameter(new SqlParameter("generation", Types.TIMESTAMP));
            compile();
        }

        @Override
        protected Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            int temp = rs.getInt("critical");
            Boolean critical;
            if(temp == NOT_CRITICAL)
                critical = Boolean.FALSE;
            else
                critical = Boolean.TRUE;
            return new Object[] { rs.getString("id"), critical };
        }
    }

    /**
     * Each row maps to a two-element list [id, dep].
     */
    class AllDependenciesQuery extends MappingSqlQuery
    {

        AllDependenciesQuery(DataSource ds)
        {
            super(ds, "SELECT id, dep FROM vgn_dependency");
            compile();
        }

        @Override
        protected Object mapRow(ResultSet rs, int rowNum) throws SQLException
        {
            List<String> l = new ArrayList<String>();
            l.add(rs.getString("id"));
            l.add(rs.getString("dep"));
            return l;
        }
    }

    /**
     * Writes one row per member of a set: owner, member, setDep flag and critical flag.
     */
    class BatchDependencies implements BatchPreparedStatementSetter
    {
        private DependencyName key;
        private List<DependencyName> values;
        private int setDep;
        private DependencySet<DependencyName> ds;

        public BatchDependencies(DependencyName key, DependencySet<DependencyName> ds, int setDep)
        {
            this.key = key;
            this.ds = ds;
            // The members are copied into a list so that batch index i refers to a fixed member,
            // and getBatchSize matches the set's size.
            this.values = new ArrayList<DependencyName>(ds);
            this.setDep = setDep;
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException
        {
            DependencyName dep = values.get(i);
            boolean c = ds.isCritical(dep);
            int critical = ((c) ? CRITICAL : NOT_CRITICAL);
            ps.setString(1, NameUtils.getInternalFQN(key, SetBasedDBStore.this));
            ps.setString(2, NameUtils.getInternalFQN(dep, SetBasedDBStore.this));
            ps.setInt(3, setDep);
            ps.setInt(4, critical);
        }

        public int getBatchSize()
        {
            return values.size();
        }
    };

    /**
     * Writes one signature row per entry. Entries with a null URI get a NULL pageUri, which marks
     * the row as a set.
     */
    class BatchSignatures implements BatchPreparedStatementSetter
    {
        private List<Signature> sigs;

        public BatchSignatures(List<Signature> sigs)
        {
            this.sigs = sigs;
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException
        {
            Signature sig = sigs.get(i);
            ps.setString(1, NameUtils.getInternalFQN(sig.getPageId(), SetBasedDBStore.this));
            ps.setString(2, sig.getMd5());
            if(sig.getUri() == null)
            {
                ps.setNull(3, Types.VARCHAR);
            }
            else
            {
                ps.setString(3, sig.getUri());
            }

        }

        public int getBatchSize()
        {
            return sigs.size();
        }
    };

    /**
     * Holds one page or set name with its hex signature and, for pages only, the request URI.
     */
    class Signature
    {
        private String md5;
        private String uri;
        private DependencyName pageId;

        public Signature(DependencyName pageId, String md5, String uri)
        {
            this.pageId = pageId;
            this.md5 = md5;
            this.uri = uri;
        }

        public DependencyName getPageId()
        {
            return pageId;
        }

        public String getMd5()
        {
            return md5;
        }

        public String getUri()
        {
            return uri;
        }
    };

    /**
     * Binds the fixed key and then the i-th value for a two-parameter statement.
     */
    class BatchDeleteDependencies implements BatchPreparedStatementSetter
    {
        private String key;
        private List<String> values;

        public BatchDeleteDependencies(String key, Set<String> values)
        {
            this.key = key;
            this.values = new ArrayList<String>(values);
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException
        {
            ps.setString(1, key);
            ps.setString(2, values.get(i));
        }

        public int getBatchSize()
        {
            return values.size();
        }
    };

    /**
     * Binds each name's internal form as the only parameter. updateSignatures uses it both to
     * delete rows and to refresh generations.
     */
    class BatchDeleteSetSigs implements BatchPreparedStatementSetter
    {
        private List<DependencyName> values;

        public BatchDeleteSetSigs(Set<DependencyName> values)
        {
            this.values = new ArrayList<DependencyName>(values);
        }

        public void setValues(PreparedStatement ps, int i) throws SQLException
        {
            DependencyName dn = values.get(i);
            ps.setString(1, NameUtils.getInternalFQN(dn, SetBasedDBStore.this));
        }

        public int getBatchSize()
        {
            return values.size();
        }
    };

    /**
     * Drops only the dependency table.
     */
    public void dropTables()
    {
        JdbcTemplate jt = new JdbcTemplate(datasource);
        jt.update("DROP TABLE vgn_dependency");
    }

    /**
     * Does nothing: connections are opened and released within each call.
     */
    public void shutdown()
    {
    }

    /**
     * Must manage the same datasource given to setDatasource, so JdbcTemplate and the batch
     * statements run on the transaction's connection.
     */
    public void setTxManager(DataSourceTransactionManager tm)
    {
        this.tm = tm;
    }

    /**
     * Returns the first column of each row. When that read fails, the error is logged and that row
     * maps to null.
     */
    class SingleColumnRowMapper implements RowMapper
    {

        public Object mapRow(ResultSet rs, int rowNum)
        {
            try
            {
                return rs.getObject(1);
            }
            catch(SQLException ex)
            {
                log.error(ex);
            }
            return null;
        }
    }

}
