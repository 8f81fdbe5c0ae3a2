/*
 * Tracks which cached pages depend on which names and turns changes to those names into page
 * invalidation events for the cache managers. A page generation gets a Session from createSession,
 * which registers it with the invalidation history. checkpoint and close later check the session's
 * dependencies against invalidations recorded since then, and close stores the caching context and
 * sends a use, remove or delete page event on the event topic. Invalidations of a name with few
 * dependents run in one short transaction that is retried on deadlock. Larger ones, and the
 * two-phase set-level invalidations, are tracked as sessions in the invalidation session store so
 * that sessionRecoveryEvent can resume them on a single-thread executor. A database-backed
 * heartbeat timer calls timeout to ping each cache manager set, recover lost or queuing
 * subscribers and gather most-recently-used data. The setters must wire the collaborators before
 * init runs, and shutdown stops them after that.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.api.ExternalCache;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.CacheManagerSet;
import com.garderen.hpd.cache.CacheManagerSetFactory;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.CacheOperation;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.cache.MruRequest;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.AbstractConfigurableClient;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.dao.ExternalCacheAddress;
import com.garderen.hpd.dao.Host;
import com.garderen.hpd.dependency.DependencyMgr;
import com.garderen.hpd.dependency.Event;
import com.garderen.hpd.dependency.InvalidateForDeletePageEvent;
import com.garderen.hpd.dependency.InvalidateForUpdatePageEvent;
import com.garderen.hpd.dependency.InvalidationEvent;
import com.garderen.hpd.dependency.InvalidationHistoryStore;
import com.garderen.hpd.dependency.NameUtils;
import com.garderen.hpd.dependency.RemovePageEvent;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.dependency.StoreRetryFailedException;
import com.garderen.hpd.dependency.UsePageEvent;
import com.garderen.hpd.filters.capture.ResponseWrapper;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.topic.EventTopic;
import com.garderen.hpd.topic.ProcessingException;
import com.garderen.hpd.util.SQLMaker;
import com.garderen.hpd.util.UUIDGenerator;
import com.garderen.hpd.util.Util;
import com.garderen.hpd.util.VersionInfo;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.DeadlockLoserDataAccessException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * A local implementation of the DependencyMgr interface.
 */
public class LocalDependencyMgr extends AbstractConfigurableClient implements DependencyMgr, LocalDependencyMgrMBean, TimerListener, RecoveryListener 
{
    /**
     * Used for diagnostics and also as the second sink for audit records. checkAudit builds a
     * record when only this logger has debug enabled.
     */
    private final Logger log = Logger.getLogger(getClass());
    /**
     * Set once by shutdown, which returns early if it is already set. createSession and both
     * invalidateFor methods refuse to run once it is true.
     */
    private boolean shutdown = false;
    
    /**
     * Handle for one page generation. createSession builds and registers it, and the caller may
     * then checkpoint and submit. close is the step that unregisters it from the invalidation
     * history and records its duration.
     */
    public class Session implements DependencyMgr.Session
    {
        private CachingContext cachingContext;
        /**
         * Union of the direct dependencies and the members of all dependency sets. checkpoint
         * computes it and isInvalidated reads it.
         */
        private Set<DependencyName> dependencies;
        /**
         * Stays null until setStartTime is first called with a non-null date.
         */
        private Date startTime;
        private SessionId id;
        /**
         * Wall-clock milliseconds at construction. close subtracts it from the current time to
         * feed sessionTimes.
         */
        private long sessionStartTime;
        /**
         * Becomes true only after CacheOperation.submit returns without error. close uses it to
         * choose between page-level events and the failed-regeneration delete.
         */
        private boolean submitted;        

        /**
         * Package-private, so sessions are created only through the manager. Each one gets a fresh
         * SessionId, which later tags the page version and its page events.
         */
        Session(CachingContext cachingContext)
        {
            this.cachingContext = cachingContext;
            this.startTime = null;
            this.id = SessionId.newSessionId();
            this.sessionStartTime = System.currentTimeMillis();
            this.submitted = false;
        }

        public SessionId getId()
        {
            return this.id;
        }

        public Date getStartTime()
        {
            return this.startTime;
        }

        /**
         * Keeps the first non-null date it is given. Later calls change nothing once a date is
         * stored.
         */
        public void setStartTime(Date date)
        {
            if (this.startTime == null)
            {
                this.startTime = date;
            }
        }

        /**
         * Recomputes the dependency union on each call and returns true when the page may still be
         * cached, meaning no recorded invalidation touches it. With no dependencies it returns
         * true without consulting the history or touching the invalidatedSessions counter.
         */
        public boolean checkpoint() throws DependencyMgrException
        {
            log.debug("in LocalDependencyMgr.Session.checkpoint");

            this.dependencies = getAllDependencies(cachingContext);
            // If no dependencies no need to do checkpoint.
            if (this.dependencies.isEmpty())
            {
                return true;
            }

            // Each call of isInvalidated that finds an intersection adds one to
            // invalidatedSessions. A session that is checkpointed and then closed after submitting
            // can therefore be counted twice.
            boolean ret = !isInvalidated();
            if (log.isDebugEnabled())
            {
                log.debug("leaving LocalDependencyMgr.Session.checkpoint. returning: " + ret);
            }

            return ret;
        }

        /**
         * Submits the generated page to the cache managers.
         * @param signature the request signature of the page
         * @param params cache control parameters
         * @param response the captured response holding the headers and page content
         */
        public void submit(
            RequestSignature signature, CacheControlParams    params, 
            ResponseWrapper    response
        )   throws  IOException, DependencyMgrException
        {
            log.debug("in LocalDependencyMgr.Session.submit");
            
            // The session id becomes the page version. The UsePageEvent or RemovePageEvent that
            // close sends carries the same id string, which ties the event to this exact copy.
            params.setVersion(id.toString());
            try {
                // Submits to every cache manager set the factory returns. A CacheMgrException is
                // wrapped and rethrown before submitted is set, so close then treats the page as
                // not submitted.
                CacheOperation.submit(
                    cacheMgrSetFactory.getCacheManagerSets(), 
                    signature, params, response.getHeaderMap(), 
                    response.getGeneratedPage(), id
                );
            } catch (CacheMgrException ex) {
                throw new DependencyMgrException(ex);
            }
            submitted = true;

            log.debug("leaving LocalDependencyMgr.Session.submit");
        }

        /**
         * Closes the session.  Stores the caching context and sends a page
         * event describing the outcome.  If this session has not been submitted
         * and the regeneration failed, an invalidate for delete event with the
         * secondary address is sent.
         */
        public void close() throws IOException, DependencyMgrException
        {
            log.debug("in LocalDependencyMgr.Session.close");
            // Storing the context and sending the page event share one transaction. If the store
            // fails, that transaction is rolled back and a new one is opened, so the event can
            // still be sent and committed.
            TransactionStatus status = getTransaction();
            try
            {
                Event e = null;
                boolean failure = false;

                try
                {
                    // Store caching context
                    db.addCachingContext(cachingContext);
                }
                catch (StoreException ex)
                {
                    // If the exception chain contains a DataIntegrityViolationException
                    // it is probably because we tried to insert a page or page set in 
                    // two simultaneous transactions.
                    String message;
                    // Checks the whole cause chain. A duplicate insert from two concurrent
                    // generations of the same page is logged only at debug level.
                    if (isDataIntegrityException(ex))
                    {
                        message = "Tried to insert same page or set concurrent with another page generation. " +
                            "This is normal when the same page is generated concurrently.";
                        log.debug(message);
                    }
                    else if (isDeadlockLoserDataAccessException(ex))
                    {
                        message = "Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.addCachingContext.";
                        // A deadlock here is counted but not retried. The page simply goes
                        // uncached, because failure becomes true and a submitted page then gets a
                        // RemovePageEvent.
                        dbDeadLockErrors++;
                        log.debug(message);
                    }
                    else
                    {
                        // Log the exception and put a warning in the audit log,
                        // but allow processing to continue.
                        message = "Failed to store caching context: " + ex.getMessage();
                        log.warn("Failed to store caching context", ex);
                    }
                    // The same audit record is produced for all three store failures; only the
                    // issue text differs.
                    AuditRecord audit = checkAudit();
                    if (audit != null)
                    {
                        audit.setTitle("Add CachingContext failed. Page wont be cached.");
                        audit.addInfo("sessionId", id.toString());
                        audit.addInfo("issue", message);
                        emitAuditRecord(audit);
                    }
                    
                    // The rollback discards whatever the failed insert left behind. The fresh
                    // transaction lets the event below commit on its own.
                    failure = true;
                    tm.rollback(status);
                    status = getTransaction();
                }

                // Chooses the page event. A submitted page that was invalidated, came from a
                // failed regeneration or failed to store gets RemovePageEvent, and any other
                // submitted page gets UsePageEvent. An unsubmitted page gets a delete on its
                // secondary address only for a failed regeneration, and otherwise no event is
                // sent. For example, a regeneration marked not cacheable and never submitted sends
                // InvalidateForDeletePageEvent.
                if (submitted)
                {
                    if (isInvalidated() || this.isFailedRegen() || failure)
                    {
                        e = new RemovePageEvent(id.toString(), id);
                    }
                    else
                    {
                        e = new UsePageEvent(id.toString(), id);
                    }
                }
                else if (isFailedRegen())
                {
                    e = new InvalidateForDeletePageEvent(secondaryAddress(), id);                
                }

                if (e != null)
                {
                    try 
                    {
                        topic.sendEvent(e);
                    } 
                    catch (HPDException ex) 
                    {
                        // Rolled back here before throwing, so the finally block sees a completed
                        // status and does not roll back a second time.
                        tm.rollback(status);
                        throw new DependencyMgrException("Could not send page event", ex);
                    }
                }
                tm.commit(status);
            }
            catch (StoreRetryFailedException ex)
            {
                String message = "Error trying to close dependency manager session: " + ex.getMessage();
                log.warn(message);
                AuditRecord audit = checkAudit();
                if (audit != null)
                {
                    audit.setTitle("Add CachingContext failed. Page wont be cached.");
                    audit.addInfo("sessionId", id.toString());
                    audit.addInfo("issue", message);
                    emitAuditRecord(audit);
                }
            }
            finally
            {
                // Runs on every exit. It rolls back an unfinished transaction, unregisters the
                // session from the history, and records the close count and the elapsed time since
                // construction.
                if (! status.isCompleted())
                {
                    tm.rollback(status);
                }
                releaseInvalidations();
                sessionsClosed++;
                long took = System.currentTimeMillis() - sessionStartTime;
                sessionTimes.addTime(took);
                if (log.isDebugEnabled())
                {
                    log.debug("close took: " + took);
                }
            }
            log.debug("leaving LocalDependencyMgr.Session.close");
        }

        /**
         * A failed regeneration is a regeneration request whose caching context ended up not
         * cacheable.
         */
        private boolean isFailedRegen()
        {
            InternalCachingContext cc = (InternalCachingContext)cachingContext;
            return (!cc.isCacheable() && cc.isRegenRequest()); 
        }
        
        /**
         * Reads the secondary address string from the request signature held in the internal
         * caching context.
         */
        private String secondaryAddress()
        {
            InternalCachingContext cc = (InternalCachingContext)cachingContext;
            return cc.getRequestSignature().getSecondaryAddress().getAddress();
        }

        /**
         * Maps the dependency names to internal fully qualified names through the scope mapper. It
         * then asks the history whether any invalidation recorded against this session intersects
         * them.
         */
        private boolean isInvalidated() throws StoreException
        {
            boolean invalidated = history.intersects(
                NameUtils.dependencyNamesToInternalFQNs(dependencies, sm), this
            );
            if (invalidated)
            {
                invalidatedSessions++;
            }
            return invalidated;
        }

        /**
         * Balances the history.register and the sessionsRegistered increment done in
         * createSession.
         */
        private void releaseInvalidations() throws StoreException
        {
            history.unregister(this);
            sessionsRegistered--;
        }

        /**
         * Builds the union of the direct dependencies and the members of each dependency set; the
         * map keys themselves are not added. A null or empty direct set or map is skipped.
         * Example: direct {a} with sets {S1: {b, c}, S2: {c}} gives {a, b, c}.
         */
        private Set<DependencyName> getAllDependencies(CachingContext cc)
        {
            HashSet<DependencyName> hs = new HashSet<DependencyName>();
            DependencySet<DependencyName> directSet = cc.getDependencies();
            if (directSet != null && !directSet.isEmpty())
            {
                hs.addAll(directSet);
            }

            Map<DependencyName,DependencySet<DependencyName>> setsMap = cc.getDependencySets();
            if (setsMap == null || setsMap.isEmpty())
            {
                return hs;
            }

            for (DependencySet<DependencyName> s : setsMap.values())
            {
                hs.addAll(s);
            }
            return hs;
        }
        
    }

    /**
     * Holds invalidation events and the registered sessions, and is consulted by checkpoint and
     * close.
     */
    private InvalidationHistoryStore history = null;
    /**
     * Dependency store. init also casts it to ScopeMapper and keeps that view in sm.
     */
    private DependencyStore db = null;
    /**
     * Every transaction in this class comes from this manager through getTransaction.
     */
    private DataSourceTransactionManager tm = null;
    private DataSource dataSource;
    /**
     * Carries page events to the cache subscribers and reports each subscriber's state to timeout.
     */
    private EventTopic topic;
    /**
     * Persists large and set-level invalidation sessions and their states, so unfinished work can
     * be recovered through sessionRecoveryEvent.
     */
    private InvalidationSessionStore invalidationSessionStore;
    /**
     * One distributor per cache manager set, keyed by the set's name, which is also its
     * subscription id on the topic.
     */
    private Map<String, DependencyMgrEventDistributor> eventDistributors;
    private CacheManagerSetFactory cacheMgrSetFactory;
    private Timer timer;
    private SQLMaker sqlMaker;
    private EvictionManager evictionManager;
    /**
     * Statistics counters read through the MBean getters. resetStatistics clears all of them
     * except dbDeadLockErrors.
     */
    private volatile long sessionsCreated;
    private volatile long sessionsRegistered;
    private volatile long sessionsClosed;
    private volatile long invalidatedSessions;
    private volatile long invalidateDeleteEvents;
    private volatile long invalidateDeleteForCritical;
    private volatile long invalidateUpdateEvents;
    private volatile long dbDeadLockErrors;
    /**
     * Collects the durations of closed sessions. resetStatistics replaces it.
     */
    private TimeStatistic sessionTimes;
    private static final String HEARTBEAT_TIMER_NAME = "HEARTBEAT_TIMER";
    private ExecutorService executor; 
    /**
     * Shared request objects that each heartbeat reuses when no custom MRU size is configured.
     */
    private static final MruRequest NO_MRU_REQUESTED =  new MruRequest(false);
    private static final MruRequest MRU_REQUESTED =  new MruRequest(true);
    /**
     * Set in init from the dependency store and used for all name-to-FQN conversions.
     */
    private ScopeMapper sm;
    private List<ExternalCache> externalCaches;
    private String externalCacheScopeName;
    /**
     * Round-robin position in externalCaches. timeout advances it only after a successful,
     * non-null MRU fetch.
     */
    private int nextExternalCacheIndex = 0;
    
    //configuration property - number of events from a cache to include
    //in the MRU when asking cache for MRU as part of a heartbeat.
    private int mruRequestSize = -1;
    
    /**
     * Upper limit on set names requested from an external cache per heartbeat.
     */
    private int MAX_EXTERNAL_CACHE_MRU_SIZE = 1000;
    
    /**
     * During deadlock retries, every fifth consecutive retry (5, 10, ...) is logged at warn level;
     * the others go to debug.
     */
    private int RETRY_WARN_THRESHOLD = 5;
    
    private final Logger auditLogger = Logger.getLogger("com.garderen.hpd.audit.dependency");
    
    /**
     * Static, so only the first instance constructed in the class loader logs the version.
     */
    private static boolean needToLogVersion = true;

    protected Config config;
    
    public LocalDependencyMgr()
    {
        if (needToLogVersion)
        {
            try 
            {
                log.info("HPD " + "DependencyMgr Version: " + VersionInfo.getVersionInfo().getVersion());
            } 
            catch (IOException e) 
            {
                log.warn("cannot retrieve version info", e);
            }        
            
            needToLogVersion = false;
        }
        
        this.sessionTimes = new TimeStatistic();
    }
    
    /**
     * Assumes init has completed, since the distributors, timer and executor are created there.
     * Errors from the distributors are ignored so that the remaining components still shut down.
     */
    public void shutdown()
    {
        if (shutdown) return;
        shutdown = true;
        for (DependencyMgrEventDistributor ed : eventDistributors.values())
        {
            try
            {
                ed.shutdown();
            }
            catch (HPDException e)
            {
            }
        }
        invalidationSessionStore.shutdown();
        timer.shutdown();
        topic.shutdown();
        history.shutdown();
        db.shutdown();
        executor.shutdown();
        evictionManager.shutdown();
        
    }
    
    /**
     * The dependency store, transaction manager, data source, topic, history, session store, cache
     * manager set factory, eviction manager and config must already be set.
     */
    public void init() throws HPDException 
    {
        initConfig();
        
        // A new map is built on each call and filled with one distributor per cache manager set.
        eventDistributors = new HashMap<String, DependencyMgrEventDistributor>();

        //intitialise an event distributor per caching clients        
        Map cmMap = cacheMgrSetFactory.getCacheManagerSets();
        // Throws an unchecked exception rather than HPDException, so callers that catch only
        // HPDException will not stop it.
        if (cmMap == null || cmMap.isEmpty())
        {
            //this is a fatal error - they can't continue without cache manager clients.
            throw new RuntimeException("Fatal Error: No Cache Manager sets available.  Cannot configure the Dependency Manager.");
        }
        
        // All distributors share one selection strategy instance.
        RegenerationSelectionStrategy rss = new RegenerationSelectionStrategy(this, topic);

        for (Iterator i = cmMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<String, CacheManagerSet> cmEntry = (Map.Entry)i.next();
            String cacheName = cmEntry.getKey();
            CacheManagerSet cacheMgrSet = cmEntry.getValue();
            
            DependencyMgrEventDistributor ed = new DependencyMgrEventDistributor();
            ed.setCacheMgrSet(cacheMgrSet);
            ed.setEventTopic(topic);
            // Using the cache name as subscription id lets timeout look up the same subscriber by
            // that name.
            ed.setSubscriptionId(cacheName);
            ed.setStrategy(rss);
            ed.init();
            
            if (log.isDebugEnabled())
            {
                log.debug("Created DependencyMgrEventDistributor for CM: " + cacheName);
            }
            
            eventDistributors.put(cacheName, ed);
        }
                        
        // Takes the smallest heartbeat interval of all configured caches. For example, caches at
        // 30000 and 10000 give 10000. With no caches configured it stays Integer.MAX_VALUE.
        int heartbeatInterval = Integer.MAX_VALUE;
        
        //find the fastest cache heartbeat and set the DependencyMgrTimer to use that.
        List<CacheConfigInfo> cacheInfoList = config.getCaches();
        for (CacheConfigInfo cacheInfo : cacheInfoList)
        {
            if (cacheInfo.getHeartbeatInterval() < heartbeatInterval)
            {
                heartbeatInterval = (int)cacheInfo.getHeartbeatInterval();
            }
        }

        //heartbeat timer
        timer = new DbDistributedTimer(heartbeatInterval, HEARTBEAT_TIMER_NAME, dataSource, tm);
        timer.start();
        timer.addListener(this);
        
        try
        {
            // getTransaction reads its isolation level from sqlMaker, so no transaction can start
            // until this line has run.
            sqlMaker = SQLMaker.getSQLMaker(dataSource);
        }
        catch (SQLException ex)
        {
            throw new HPDException("Error trying to retreive SQLMaker", ex);
        }

        // Recovery callbacks land in sessionRecoveryEvent, which hands the work to the executor.
        invalidationSessionStore.addRecoveryListener(this);

        // One worker thread, so set computations and recovery workers run one at a time in
        // submission order.
        executor = Executors.newSingleThreadExecutor();

        JmxUtil.registerMBean(this,
                JmxUtil.getObjectName("DependencyManager", config.getDependencyManager().getName(), "runtime"));

        // Fails with ClassCastException if the configured dependency store does not also implement
        // ScopeMapper.
        sm = ((ScopeMapper)db);
        try
        {
            // Each configured external cache address becomes a remote proxy. A bad URI is only
            // logged, and init then continues without external caches.
            List<com.garderen.hpd.dao.ExternalCache> addresses = config.getDependencyManager().getExternalCaches();
            if (addresses != null && !addresses.isEmpty()) {
                List<ExternalCache> caches = getExternalCaches(addresses);
                setExternalCaches(caches);
                evictionManager.setExternalCacheScopeName(externalCacheScopeName);
                evictionManager.addFragmentCaches(caches);
            }
        } catch (URISyntaxException e) {
            log.error("Failed to register external caches. ", e);
        }
        // after addFragmentCaches: init starts the notifier of the external caches only if it has them
        evictionManager.init();
    }
    
    /**
     * Creates a new session for a particular set of dependencies.
     * @param cachingContext the caching context of the page being generated
     * @return the created session
     */
    public DependencyMgr.Session createSession(CachingContext cachingContext) throws DependencyMgrException
    {
        if (shutdown)
        {
            throw new RuntimeException("This dependency manager has been shutdown.");
        }
        
        log.debug("in LocalDependencyMgr.createSession");
        TransactionStatus status = getTransaction();
        LocalDependencyMgr.Session session = new LocalDependencyMgr.Session(cachingContext);
        sessionsCreated++;
        try
        {
            InternalCachingContext icc = (InternalCachingContext)cachingContext;
            history.register(session, icc.isRegenRequest());
            sessionsRegistered++;
            tm.commit(status);
        }
        finally
        {
            if (! status.isCompleted())
            {
                tm.rollback(status);
            }
        }
        log.debug("leaving LocalDependencyMgr.createSession");
        return session;
    }

    /**
     * Dependents of a large set go through the tracked, recoverable bulk path. Otherwise one
     * transaction records the event, removes the dependents and sends update events, and it is
     * retried on deadlock.
     */
    public void invalidateForUpdate(DependencyName dependency) throws DependencyMgrException
    {
        if (shutdown)
        {
            throw new RuntimeException("This dependency manager has been shutdown.");
        }

        log.debug("in LocalDependencyMgr.invalidateForUpdate");

        // All page events and the audit record of this invalidation share this id.
        SessionId sessionId = SessionId.newSessionId();

        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Invalidate for update");
            audit.addInfo("sessionId", sessionId.toString());
            audit.addInfo("dependency", dependency.getFQN());
        }

        // The store decides what counts as large. The bulk path manages its own transactions and
        // session id.
        if (db.isLargeDependentSet(dependency))
        {
            log.debug("large dependent set. using bulk invalidation operation.");

            if (audit != null)
            {
                audit.addInfo("Starting batch invalidation process");
            }

            //it's a large invalidation - do a bulk operation.
            largeInvalidation(dependency, false, audit);

            if (audit != null)
            {
                emitAuditRecord(audit);
            }

            return;
        }

        // invalidate in the short transaction
        boolean error = false;

        // number of retries. for warn log message
        int deadlocks = 0;

        // The whole transaction is repeated after a deadlock, with no upper bound on attempts. Any
        // other DependencyMgrException is rethrown after the finally block rolls back.
        do
        {
            TransactionStatus status = getTransaction();
            try
            {
            
                // Register with the history to signal that there is
                // an invalidation in progress
                String ifqn = NameUtils.getInternalFQN(dependency, sm);
                // The invalidation is recorded before the dependents are removed, so sessions
                // checking the history can see that it is in progress.
                InvalidationEvent event = new InvalidationEvent(
                    InvalidationEvent.UPDATE, ifqn, new Date()
                );
                
                history.addEvent(event);
                
                // Find all the dependencies
                DependencySet<DependencyName> dependents = db.getDependentsAndRemove(dependency);
                
                if (audit != null)
                {
                    int invSize = dependents == null ? 0 : dependents.size();
                    audit.addInfo("page invalidation count", invSize + "");
                }
    
                // Returning here leaves the transaction uncommitted, so the finally block rolls it
                // back and still emits the audit record.
                if (dependents == null)
                {
                    return;
                }
    
                sendInvalidationEvents(dependents, false, audit, sessionId);
                
                tm.commit(status);
                error = false;
            }
            catch (DependencyMgrException ex)
            {
                if(isDeadlockLoserDataAccessException(ex))
                {
                    error = true;
                    log.debug("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.invalidateForUpdate - retrying.");
                    deadlocks++;
                    dbDeadLockErrors++;
                    
                    if(deadlocks % RETRY_WARN_THRESHOLD == 0)
                    {
                        //make it a warning
                        log.warn("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.invalidateForUpdate - retrying.");
                    }
                }
                else
                {
                    throw ex;
                }
            }
            finally
            {
                if (! status.isCompleted())
                {
                    tm.rollback(status);
                }

                // Sits inside the retry loop, so each attempt emits the audit record; an
                // invalidation that hit two deadlocks emits it three times.
                if (audit != null)
                {
                    emitAuditRecord(audit);
                }
            }
        } while (error);
        log.debug("leaving LocalDependencyMgr.invalidateForUpdate");
    }

    /**
     * Without the critical flag, only dependents the store already marks critical get delete
     * events.
     */
    public void invalidateForDelete(DependencyName dependency) throws DependencyMgrException
    {
        invalidateForDelete(dependency, false);
    }

    /**
     * When considerCritical is true, every dependent is marked critical, so every page receives a
     * delete event instead of an update.
     */
    public void invalidateForDelete(DependencyName dependency, boolean considerCritical) throws DependencyMgrException
    {
        if (shutdown)
        {
            throw new RuntimeException("This dependency manager has been shutdown.");
        }

        log.debug("in LocalDependencyMgr.invalidateForDelete");
        SessionId sessionId = SessionId.newSessionId();

        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Invalidate for delete");
            audit.addInfo("sessionId", sessionId.toString());
            audit.addInfo("consider critical", considerCritical + "");
            audit.addInfo("dependency", dependency.getFQN());
        }

        if (db.isLargeDependentSet(dependency))
        {
            log.debug("large dependent set. using bulk invalidation operation.");
            if (audit != null)
            {
                audit.addInfo("Starting batch invalidation process");
            }

            //it's a large invalidation - do a bulk operation.
            largeInvalidation(dependency, true, audit);

            if (audit != null)
            {
                emitAuditRecord(audit);
            }

            return;
        }

        // invalidate in the short transaction
        boolean error = false;

        // number of retries. for warn log message
        int deadlocks = 0;

        do
        {
            TransactionStatus status = getTransaction();
            try
            {
                // Register with the history to signal that there is
                // an invalidation in progress
                String ifqn = NameUtils.getInternalFQN(dependency, sm);

                // Same ordering as invalidateForUpdate, but the recorded event type is DELETE.
                InvalidationEvent event = new InvalidationEvent(InvalidationEvent.DELETE, ifqn, new Date());
                history.addEvent(event);

                // Find all the dependencies
                DependencySet<DependencyName> dependents = db.getDependentsAndRemove(dependency);

                if (audit != null)
                {
                    int invSize = dependents == null ? 0 : dependents.size();
                    audit.addInfo("page invalidation count", invSize + "");
                }

                if (dependents == null)
                {
                    return;
                }

                if (considerCritical)
                {
                    for (DependencyName key : dependents)
                    {
                        dependents.makeCritical(key);
                    }
                }

                sendInvalidationEvents(dependents, true, audit, sessionId);
                tm.commit(status);
                error = false;
            }
            catch (DependencyMgrException ex)
            {
                if(isDeadlockLoserDataAccessException(ex))
                {
                    error = true;
                    log.debug("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.invalidateForDelete - retrying.");
                    deadlocks++;
                    dbDeadLockErrors++;

                    if(deadlocks % RETRY_WARN_THRESHOLD == 0)
                    {
                        //make it a warning
                        log.warn("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.invalidateForDelete - retrying.");
                    }

                }
                else 
                {
                    throw ex;
                }                 
            } 
            finally
            {
                if (! status.isCompleted())
                {
                    tm.rollback(status);
                }

                if (audit != null)
                {
                    emitAuditRecord(audit);
                }
            }
        } while (error);

        log.debug("leaving LocalDependencyMgr.invalidateForDelete");
    }

    /**
     * Builds one event per dependent and sends them as one batch. A dependent gets a delete event
     * only when the call is a delete and the dependent is critical; otherwise it gets an update
     * event. Example: a delete with 3 dependents, 1 of them critical, sends 1 delete and 2 update
     * events and raises invalidateDeleteForCritical by 1, invalidateUpdateEvents by 2 and
     * invalidateDeleteEvents by 3.
     */
    void sendInvalidationEvents(DependencySet<DependencyName> dependents, boolean delete, AuditRecord audit, SessionId sessionId) throws DependencyMgrException
    {
        // Now iterate over the remaining dependents, and place
        // an event on the queue for them

        Iterator<DependencyName> it = dependents.iterator();

        List<Event> events = new LinkedList<Event>();

        while(it.hasNext())
        {
            DependencyName key = it.next();

            Event e;
            if(dependents.isCritical(key) && delete)
            {
                e = new InvalidateForDeletePageEvent(key.getId(), sessionId);
                invalidateDeleteForCritical++;
                if(audit != null && audit.isDebug())  audit.addDebug("page inv for delete", key.getId());
            }
            else
            {
                e = new InvalidateForUpdatePageEvent(key.getId(), sessionId);
                invalidateUpdateEvents++;
                if(audit != null && audit.isDebug())  audit.addDebug("page inv for update", key.getId());
            }

            // Counts every event sent by a delete call, including those sent as updates.
            if(delete)
            {
                invalidateDeleteEvents++;
            }

            events.add(e);
       }

        try
        {
            // A send failure is wrapped. Callers treat it like any other DependencyMgrException
            // and retry only when a deadlock is in its cause chain.
            topic.sendEvents(events);
        }
        catch (HPDException ex)
        {
            throw new DependencyMgrException("Failed to send event", ex);
        }
    }

    /**
     * Runs in stages, each leaving a persisted state behind: register the session with its
     * dependency (TRANSFER_DONE_STATE), compute the change list (COMPUTED_CHANGE_LIST), send the
     * batches, then clear the session. After a failure the stored state tells
     * StandardRecoveryWorker where to resume.
     */
    private void largeInvalidation(DependencyName dependency, boolean delete, AuditRecord audit) throws DependencyMgrException
    {
        log.debug("in LocalDependencyMgr.largeInvalidation");

        Set<String> deps = Collections.singleton(NameUtils.getInternalFQN(dependency, sm));
        String sessionId = UUIDGenerator.getUUID();
        if (audit != null)
        {
            audit.addInfo("session id", sessionId);
        }

        // Store the session in the invalidation session table
        // and set its session state
        TransactionStatus status = getTransaction();
        // The session type records delete versus update, so recovery knows which kind of
        // dependency to reload and which events to send.
        int type = delete ? InvalidationSessionStore.STANDARD_LARGE_INVALIDATION_FORDELETE : InvalidationSessionStore.STANDARD_LARGE_INVALIDATION_FORUPDATE;
            
        try 
        {
            // The current generation is stored with the session and is later handed back by
            // recovery to rebuild the results.
            invalidationSessionStore.registerNewSession(sessionId, type, db.getCurrentGeneration());
            invalidationSessionStore.addDependenciesToSession(sessionId, deps, delete);
            invalidationSessionStore.setSessionState(sessionId, InvalidationSessionStore.TRANSFER_DONE_STATE);
            tm.commit(status);
        } 
        finally
        {
            if (! status.isCompleted())
            {
                tm.rollback(status);
            }
        }
        
        // Runs in its own transaction, after the registration above has committed.
        InvalidationResults ir = computeInvalidations(Collections.singleton(dependency), sessionId);
        processInvalidations(ir, sessionId, delete, audit);
        // Reached only after every batch was sent. An exception before this leaves the session
        // stored for recovery.
        invalidationSessionStore.clearSession(sessionId);

        log.debug("leaving LocalDependencyMgr.submitInvalidations");
    }
    
    /**
     * In one transaction, records INVALIDATE_ALL_EVENT in the history, lets the store compute the
     * removals for the current generation, and moves the session to COMPUTED_CHANGE_LIST with its
     * timeout reset. If any step fails, the rollback leaves the session in its earlier state.
     */
    InvalidationResults computeInvalidations(Set<DependencyName> deps, String sessionId) throws StoreException
    {
        InvalidationResults ir = null;
        TransactionStatus status = getTransaction();
        try
        {
            history.addEvent(InvalidationEvent.INVALIDATE_ALL_EVENT);
            ir = db.largeRemovalProcess(deps, db.getCurrentGeneration(), sessionId);
            invalidationSessionStore.setSessionState(
                sessionId, InvalidationSessionStore.COMPUTED_CHANGE_LIST
            );
            invalidationSessionStore.resetTimeout(sessionId, 0);
            tm.commit(status);
        }
        finally
        {
            if (!status.isCompleted())
            {
                tm.rollback(status);
            }
        }
        return ir;
    }

    /**
     * Sends the change list batch by batch, each in its own transaction with a timeout reset,
     * until getNext returns an empty set. On a deadlock the loop opens a new transaction and calls
     * getNext again; any other error stops processing and is rethrown.
     */
    private void processInvalidations(InvalidationResults ir, String sessionId, boolean delete, AuditRecord audit) throws DependencyMgrException
    {
        int deadlocks = 0;

        while (true)
        {
            TransactionStatus status = getTransaction();
            try
            {
                DependencySet<DependencyName> ds = ir.getNext();
                if (ds.isEmpty())
                {
                    return;
                }
                sendInvalidationEvents(ds, delete, audit, new SessionId(sessionId));
                invalidationSessionStore.resetTimeout(sessionId, 0);
                tm.commit(status);
            }
            catch (DependencyMgrException ex)
            {
                if (isDeadlockLoserDataAccessException(ex))
                {
                    log.debug("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.processInvalidations - retrying.");
                    deadlocks++;
                    dbDeadLockErrors++;
        
                    if(deadlocks % RETRY_WARN_THRESHOLD == 0)
                    {
                        //make it a warning
                        log.warn("Encountered DeadlockLoserDataAccessException in LocalDependencyMgr.processInvalidations - retrying.");
                    }
                }
                else
                {
                    throw ex;
                }        
            }
            finally
            {
                if (!status.isCompleted())
                {
                    tm.rollback(status);
                }
            }
        }
    }

    /**
     * Not implemented; always throws UnsupportedOperationException.
     */
    public int submitInvalidations(Set GUIDSet, Set OTHERSet)
    {
        throw new UnsupportedOperationException("no implemented");
    }

    /**
     * Query for first-level invalidation sets
     */
    public String querySetLevelInvalidations(
        String scope, Set<String> invalidationsForUpdate, Set<String> invalidationsForDelete
    )   throws DependencyMgrException
    {
        log.debug("in LocalDependencyMgr.querySetLevelInvalidations");
        
        if (invalidationsForUpdate == null)
        {
            invalidationsForUpdate = new HashSet<String>();
        }
        if (invalidationsForDelete == null)
        {
            invalidationsForDelete = new HashSet<String>();
        }
        
        Set<String> deletes = new HashSet<String>();
        Set<String> updates = new HashSet<String>();
        for (String s : invalidationsForUpdate)
        {
            DependencyName dn = new DependencyName(scope, s);
            updates.add(NameUtils.getInternalFQN(dn, sm));
        }
        for (String s : invalidationsForDelete)
        {
            DependencyName dn = new DependencyName(scope, s);
            deletes.add(NameUtils.getInternalFQN(dn, sm));
        }
        
        String sessionId = UUIDGenerator.getUUID();

        TransactionStatus status = getTransaction();
        
        // Read inside the registration transaction and passed unchanged to the SetInvalidationMgr.
        Object generation;
        
        // Store the session in the invalidation session table
        // and set its session state
        try
        {
            generation = db.getCurrentGeneration();
            invalidationSessionStore.registerNewSession(
                sessionId, InvalidationSessionStore.TWO_PHASE_SET_INVALIDATION, generation
            );
            invalidationSessionStore.addDependenciesToSession(sessionId, updates, false);
            invalidationSessionStore.addDependenciesToSession(sessionId, deletes, true);
            invalidationSessionStore.setSessionState(
                sessionId, InvalidationSessionStore.TRANSFER_DONE_STATE
            );
            tm.commit(status);
        }
        finally
        {
            if (!status.isCompleted())
            {
                tm.rollback(status);
            }
        }

        InvalidationMgr mgr = new SetInvalidationMgr(db, history, this, invalidationSessionStore, sessionId, generation);
        // Submitted only after the commit, so the worker finds the stored session. It waits behind
        // any recovery work already queued on the executor.
        executor.submit(mgr);
        
        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Invalidation sets query");
            audit.addInfo("session id", sessionId);
            audit.addInfo("scope", scope);
            audit.addInfo("update invalidations size", invalidationsForUpdate.size() + "");
            audit.addInfo("delete invalidations size", invalidationsForDelete.size() + "");
            
            if (audit.isDebug())
            {
                for (String s : invalidationsForUpdate)
                {
                    audit.addDebug("update dependency", s);
                }
                for (String s : invalidationsForDelete)
                {
                    audit.addDebug("delete dependency", s);
                }
            }

            emitAuditRecord(audit);
        }

        log.debug("leaving LocalDependencyMgr.querySetLevelInvalidations");

        return sessionId;
    }

    /**
     * Retrieve set keys that are invalidated
     */
    public Set retrieveSetsInvalidated(String sessionId) throws DependencyMgrException
    {
        // Polls the session state every 100 ms until it reaches 3 or more, the state the set
        // computation moves to when done. There is no timeout; an interrupt ends the wait.
        log.debug("in LocalDependencyMgr.retrieveSetsInvalidated");

        // A starting value of -1 makes the first status read happen without sleeping.
        int state = -1;
        do
        {
            if (state != -1)
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    throw new DependencyMgrException("Interrupted while waiting for set invalidation", ex);
                }
            }
            try
            {
                state = invalidationSessionStore.getInvalidationSessionStatus(sessionId);
            }
            catch (StoreException ex)
            {
                throw new DependencyMgrException(ex);
            }
        } while (state < InvalidationSessionStore.COMPUTED_CHANGE_LIST);
        
        // Delete and update change lists are merged into one set of ids. An id in both lists
        // appears once, and the caller cannot tell which kind it was.
        Set<String> deleteSets = invalidationSessionStore.getSessionDataByType(
                sessionId, InvalidationSessionStore.CHANGE_LIST_FORDELETE);
        Set<String> updateSets = invalidationSessionStore.getSessionDataByType(
                sessionId, InvalidationSessionStore.CHANGE_LIST_FORUPDATE);

        Set<String> result = NameUtils.getIDsFromInternalFQNs(deleteSets, sm);
        result.addAll(NameUtils.getIDsFromInternalFQNs(updateSets, sm));

        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Retrieve sets invalidated");
            audit.addInfo("session id", sessionId);
            audit.addInfo("invalidated sets size", result.size() + "");
            
            if (audit.isDebug())
            {
                for (String s : result)
                {
                    audit.addDebug("set invalidated", s);
                }
            }

            emitAuditRecord(audit);
        }

        log.debug("leaving LocalDependencyMgr.retrieveSetsInvalidated");

        return result;
    }

    /**
     * Phase two of set-level invalidation. It runs a BatchInvalidationMgr on a new daemon thread
     * and blocks until the manager reports done, then returns the number of invalidations it
     * generated.
     */
    public int finalizeSetLevelInvalidation(String sessionId) throws DependencyMgrException
    {
        log.debug("in LocalDependencyMgr.finalizeSetLevelInvalidation.");

        InvalidationMgr mgr = new BatchInvalidationMgr(this, sessionId, dataSource);

        Thread t = new Thread(mgr, "LocalDependencyMgr.finalizeSetLevelInvalidation");
        t.setDaemon(true);
        t.start();

        // isDone is checked while holding the manager's monitor, so a manager that finished before
        // this point is not waited on.
        synchronized (mgr)
        {
            try
            {
                if (!mgr.isDone())
                {
                    mgr.wait();
                }
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                throw new DependencyMgrException("Interrupted while waiting for set invalidation finalization", ex);
            }
        }
        
        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Finalize set invalidations");
            audit.addInfo("session id", sessionId);
            emitAuditRecord(audit);
        }

        if (log.isDebugEnabled())
        {
            log.debug("leaving LocalDependencyMgr.finalizeSetLevelInvalidation.  returning: " + mgr.getInvalidationsGenerated());
        }
        return mgr.getInvalidationsGenerated();
    }

    /**
     * Parsing with StandardCacheAddress only validates the address; any parse failure becomes an
     * HPDException. The audit record is emitted before the event is sent, so it appears even if
     * sending fails.
     */
    public void invalidatePageForUpdate(String cacheAddress) throws HPDException
    {
        log.debug("entering LocalDependencyMgr.invalidatePageForUpdate");
 
        try
        {
            StandardCacheAddress.fromAddress(cacheAddress);
        }
        catch (Exception ex)
        {
            throw new HPDException("Invalid page address [" + cacheAddress + "]: " + ex.getMessage());
        }

        SessionId sessionId = SessionId.newSessionId();

        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Invalidate page for update");
            audit.addInfo("cache address", cacheAddress);
            audit.addInfo("sessionId", sessionId.toString());
            emitAuditRecord(audit);
        }

        // Only the single page event is sent in this transaction; no dependency data is touched.
        TransactionStatus status = getTransaction();
        try
        {
            Event e = new InvalidateForUpdatePageEvent(cacheAddress, sessionId);
            topic.sendEvent(e);
            tm.commit(status);
        }
        finally
        {
            if (! status.isCompleted())
            {
                tm.rollback(status);
            }
        }
        
        log.debug("leaving LocalDependencyMgr.invalidatePageForUpdate");
    }
    
    /**
     * Same steps as invalidatePageForUpdate, but it sends a delete event for the one address.
     */
    public void invalidatePageForDelete(String cacheAddress) throws HPDException
    {
        log.debug("entering LocalDependencyMgr.invalidatePageForDelete");
        
        try
        {
            StandardCacheAddress.fromAddress(cacheAddress);
        }
        catch (Exception ex)
        {
            throw new HPDException("Invalid page address [" + cacheAddress + "]: " + ex.getMessage());
        }
        
        SessionId sessionId = SessionId.newSessionId();

        AuditRecord audit = checkAudit();
        if (audit != null)
        {
            audit.setTitle("Invalidate page for delete");
            audit.addInfo("cache address", cacheAddress);
            audit.addInfo("sessionId", sessionId.toString());

            emitAuditRecord(audit);
        }

        TransactionStatus status = getTransaction();
        try
        {
            Event e = new InvalidateForDeletePageEvent(cacheAddress, sessionId);
            topic.sendEvent(e);
            tm.commit(status);
        }
        finally
        {
            if (! status.isCompleted())
            {
                tm.rollback(status);
            }
        }

        log.debug("leaving LocalDependencyMgr.invalidatePageForDelete");
    }

	/**
	 * Returns all scope names known to the scope mapper except "_page".
	 */
	public Set<String> getScopes() 
    {
	    HashSet<String> hs = new HashSet<String>();
        for (String key : sm.getScopes().keySet())
        {
            if (!key.equals("_page"))
            {
                hs.add(key);
            }
        }
		return hs;
	}

	/**
	 * PROPAGATION_REQUIRED joins a transaction already bound to the thread, so a nested call takes
	 * part in its caller's transaction. The isolation level comes from sqlMaker, which init sets.
	 */
	TransactionStatus getTransaction() throws TransactionException
	{
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
        def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());
        return tm.getTransaction(def);
	}

    public void dumpDependencyInfo() 
    {
        db.dump();
    }
    
    public void setDependencyStore(DependencyStore db)
    {
        this.db = db;
    }
    
    DependencyStore getDependencyStore()
    {
        return this.db;
    }

    public void setTxManager(DataSourceTransactionManager tm)
    {
        this.tm = tm;
    }

    DataSourceTransactionManager getTxManager()
    {
        return this.tm;
    }

    /**
     * A value of -1 keeps the default shared MRU request in timeout.
     */
    public void setMruRequestSize(int mruRequestSize)
    {
        this.mruRequestSize = mruRequestSize;
    }
    
    public void setInvalidationHistoryStore(InvalidationHistoryStore invalidationHistoryStore)
    {
        this.history = invalidationHistoryStore;
    }

    InvalidationHistoryStore getInvalidationHistoryStore()
    {
        return this.history;
    }

    public void setEventTopic(EventTopic et)
    {
        this.topic = et;
    }

    public CacheManagerSetFactory getCacheManagerSetFactory()
    {
        return cacheMgrSetFactory;
    }
    
    public void setCacheManagerSetFactory(CacheManagerSetFactory cacheMgrSetFactory)
    {
        this.cacheMgrSetFactory = cacheMgrSetFactory;
    }

    public long getSessionsCreated() 
    {
        return sessionsCreated;
    }

    public long getSessionsRegistered() 
    {
        return sessionsRegistered;
    }

    public long getSessionsClosed() 
    {
        return sessionsClosed;
    }

    public long getInvalidatedSessions() 
    {
        return invalidatedSessions;
    }

    public long getAverageSessionTime()
    {
        return sessionTimes.getAverage();
    }
    
    public long getMinSessionTime()
    {
        return sessionTimes.getMin();
    }
    
    public long getMaxSessionTime()
    {
        return sessionTimes.getMax();
    }

    public long getInvalidateDeleteEvents()
    {
        return invalidateDeleteEvents;
    }
    
    public long getInvalidateUpdateEvents()
    {
        return invalidateUpdateEvents;
    }

    public long getInvalidateDeleteForCritical()
    {
        return invalidateDeleteForCritical;
    }

    public void setDataSource(DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    DataSource getDataSource()
    {
        return dataSource;
    }

    public void setInvalidationSessionStore(InvalidationSessionStore invalidationSessionStore)
    {
        this.invalidationSessionStore = invalidationSessionStore;
    }

    InvalidationSessionStore getInvalidationSessionStore()
    {
        return invalidationSessionStore;
    }

    /**
     * These names are also the subscription ids given to the distributors in init.
     */
    Set getCacheNames()
    {
        return this.cacheMgrSetFactory.getCacheManagerSets().keySet();
    }


    public void setExternalCaches(List<ExternalCache> externalCaches)
    {
        this.externalCaches = externalCaches;
    }

    public void setExternalCacheScopeName(String externalCacheScopeName)
    {
        this.externalCacheScopeName = externalCacheScopeName;
    }


    public ScopeMapper getScopeMapper()
    {
        return this.sm;
    }
    
    /**
     * Reset statistics.
     */
    public void resetStatistics()
    {
        this.sessionsCreated = 0;
        this.sessionsRegistered = 0;
        this.sessionsClosed = 0;
        this.invalidatedSessions = 0;
        this.invalidateDeleteEvents = 0;
        this.invalidateDeleteForCritical = 0;
        this.invalidateUpdateEvents = 0;

        this.sessionTimes = new TimeStatistic();

    }

    /**
     * Length of the event topic's queue.
     */
    public long getPageEventQueueLength()
    {
        return topic.getQueueSize();
    }

    public long getDBDeadlockErrors()
    {
        return this.dbDeadLockErrors;
    }

    /**
     * Heartbeat callback from the timer. For each cache manager set it reads the subscriber state,
     * chooses an MRU request, pings the set, recovers the subscriber as needed and stores any
     * returned MRU names. An error for one set is logged and the loop moves on to the next.
     * Afterwards it queries one external cache, chosen round-robin.
     */
    @SuppressWarnings("unchecked")
    public void timeout()
    {
        log.debug("in LocalDependencyMgr.timeout");

        String cacheName;
        
        Map cmMap = cacheMgrSetFactory.getCacheManagerSets();
        if (cmMap == null || cmMap.isEmpty())
        {
            //this is a fatal error - they can't continue without cache manager clients.
            log.error("Fatal Error: No Cache Manager sets available.  Cant ping.");
            return;
        }
        
        for (Iterator i = cmMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<String, CacheManagerSet> cmEntry = (Map.Entry)i.next();
            cacheName = cmEntry.getKey();
            CacheManagerSet cw = cmEntry.getValue();
            
            try
            {
                //check if subscriber lost its history and needs to be recovered.
                int subscriberStatus = topic.getSubscriberStatus(cacheName);

                // A subscriber in DONT_QUEUE state has lost its history; one in QUEUE_ONLY state
                // is holding events back.
                boolean lostHistory = (subscriberStatus == EventTopic.SUBSCRIBER_STATE_DONT_QUEUE);
                boolean queuing = (subscriberStatus == EventTopic.SUBSCRIBER_STATE_QUEUE_ONLY);
                
                MruRequest mruRequest;
                
                if(lostHistory || queuing)
                {
                    //if we've lost our history or we're queuing events - no need to get MRU information from cache.
                    mruRequest = NO_MRU_REQUESTED;
                }
                else
                {
                    //set the mru request parameter for the caches
                    if(mruRequestSize != -1)
                    {
                        // A configured size caps how many MRU entries each cache returns.
                        mruRequest = new MruRequest(true, mruRequestSize);
                    }
                    else
                    {
                        mruRequest = MRU_REQUESTED;
                    }
                }        

                // Passes the topic's last event id, and false as the third argument when the
                // subscriber has lost its history.
                Status cwStatus = CacheOperation.ping(cw, topic.lastEventId(), !lostHistory, mruRequest);
                
                // A lost-history subscriber is recovered with true (queue only) when its cache is
                // offline and false (normal) when it is online. A queuing subscriber is recovered
                // with false once its cache is online, so its queued events are delivered, and
                // keeps queuing otherwise.
                if (lostHistory)
                {
                    //if lost history - recover the subscriber depending on whether the cache is online
                    if (cwStatus.isOnline())
                    {
                        topic.recoverSubscriber(cacheName, false);
                    }
                    else
                    {
                        topic.recoverSubscriber(cacheName, true);
                    }
                }
                else if (queuing)
                {
                    if (cwStatus.isOnline())
                    {
                        topic.recoverSubscriber(cacheName, false);
                    }
                }
                

                // MRU names are stored only when the ping returned at least one.
                if(cwStatus.getMruCount() > 0)
                {
                    //add the returned MRU events from the Cache into the DependencyMgr storage.
                    db.addMRUInformation(cwStatus.getMru());
                }
            } 
            catch (StoreException ex)
            {
                log.error("Error trying to add MRU information for cache manager.", ex);
            } 
            catch (IOException ex)
            {
                log.error("Error trying to ping cache manager.", ex);
            } catch (CacheMgrException ex)
            {
                log.error("Error trying to ping cache manager.", ex);
            } catch (ProcessingException ex)
            {
                log.error("Error trying to check if subscriber lost history.", ex);
            }
        }
        
        // if there is some registered externalCaches, then get MRU from one of them to add heuristaics to dependency mgr
        if (externalCaches != null && externalCaches.size() > 0)
        {
            // One external cache is asked per heartbeat. With 3 caches and index 2, a successful
            // fetch sets the index to (2+1) % 3 = 0. A null list or an HPDException leaves the
            // index unchanged, so the same cache is asked again on the next heartbeat.
            ExternalCache fc = externalCaches.get(nextExternalCacheIndex);
            try
            {
                Collection<String> setNames = fc.getMRUList(MAX_EXTERNAL_CACHE_MRU_SIZE);
                if (setNames != null)
                {
                    Set<DependencyName> depNames = new HashSet<DependencyName>();
                    for (String setName : setNames)
                    {
                        // External cache set names are placed in externalCacheScopeName before
                        // they are stored as MRU data.
                        DependencyName dn = new DependencyName(externalCacheScopeName, setName);
                        depNames.add(dn);
                    }
                    db.addMRUInformation(depNames);
                    //circularly loop external caches
                    nextExternalCacheIndex = ++nextExternalCacheIndex % externalCaches.size();
                }
            } 
            catch (HPDException e)
            {
                log.error("Error while trying to call getMRUList from external cache", e);
            }
        } 
        
        log.debug("leaving LocalDependencyMgr.timeout");
    }

    /**
     * Dispatches by session type and state. Standard large invalidations always go to
     * StandardRecoveryWorker. A two-phase session in TRANSFER_DONE_STATE reruns the set
     * computation with its recorded generation, and one in INVALIDATING_FOR_UPDATE_STATE reruns
     * the batch step on the executor. Any other two-phase state is only warned about.
     */
    public void sessionRecoveryEvent(RecoveryEvent recoveryEvent) 
    {
        if (recoveryEvent.getSessionType() == InvalidationSessionStore.STANDARD_LARGE_INVALIDATION_FORDELETE || 
            recoveryEvent.getSessionType() == InvalidationSessionStore.STANDARD_LARGE_INVALIDATION_FORUPDATE)
        {
            executor.submit(new StandardRecoveryWorker(recoveryEvent));
        }
        else if (recoveryEvent.getSessionType() == InvalidationSessionStore.TWO_PHASE_SET_INVALIDATION)
        {
            if (recoveryEvent.getSessionStatus() == InvalidationSessionStore.TRANSFER_DONE_STATE)
            {
                InvalidationMgr mgr = new SetInvalidationMgr(db, history, this, invalidationSessionStore, recoveryEvent.getSessionId(), recoveryEvent.getGeneration());
                executor.submit(mgr);
            }
            else if (recoveryEvent.getSessionStatus() == InvalidationSessionStore.INVALIDATING_FOR_UPDATE_STATE)
            {
                BatchInvalidationMgr mgr = new BatchInvalidationMgr(this, recoveryEvent.getSessionId(), dataSource);
                executor.submit(mgr);
            }
            else {
                log.warn(
                    "Ignoring recovery event for TWO_PHASE_SET_INVALIDATION in state: " + recoveryEvent.getSessionStatus()
                );
            }
        }
        else
        {
            log.error("Unknown recovery type: " + recoveryEvent.getSessionType());
        }
    }

    /**
     * Resumes a large invalidation from its stored state and clears the session when done. A
     * failure is logged and leaves the session stored.
     */
    class StandardRecoveryWorker implements Runnable
    {
        RecoveryEvent re;

        StandardRecoveryWorker(RecoveryEvent re)
        {
            this.re = re;
        }

        public void run() 
        {
            String sess = re.getSessionId();
            AuditRecord audit = checkAudit();
            if (audit != null)
            {
                audit.setTitle("Recovering invalidation session");
                audit.addInfo("session id", sess);
            }
            
            try 
            {
                // The delete flag is restored from the session type that largeInvalidation
                // recorded.
                boolean delete = re.getSessionType() == InvalidationSessionStore.STANDARD_LARGE_INVALIDATION_FORDELETE;
                
                InvalidationResults ir;
                // In TRANSFER_DONE_STATE the change list was never computed, so the stored
                // dependencies of the matching kind are reloaded and computed again.
                if (re.getSessionStatus() == InvalidationSessionStore.TRANSFER_DONE_STATE)
                {
                    Set<String> deps = invalidationSessionStore.getSessionDataByType(
                        sess, delete 
                            ? InvalidationSessionStore.DELETE_DEPENDENCY 
                            : InvalidationSessionStore.UPDATE_DEPENDENCY
                    );
                    
                    ir = computeInvalidations(NameUtils.internalFQNsToDependencyNames(deps, sm), sess);
                    invalidationSessionStore.setSessionState(
                        sess, InvalidationSessionStore.COMPUTED_CHANGE_LIST
                    );
                }
                else
                {
                    // Any other state means the change list already exists, so the store rebuilds
                    // the results for the recorded generation.
                    ir = db.recoverInvalidationResults(sess, re.getGeneration());
                }
                
                processInvalidations(ir, sess, delete, audit);
                invalidationSessionStore.clearSession(sess);
                if (audit != null)
                {
                    emitAuditRecord(audit);
                }
            } 
            catch (StoreException ex)
            {
                log.error("Failed during invalidation recovery process for session: " + sess, ex);
            } 
            catch (DependencyMgrException ex) {
                log.error("Failed during invalidation recovery process for session: " + sess, ex);
            }
        }

    }

    public static List<ExternalCache> getExternalCaches(List<com.garderen.hpd.dao.ExternalCache> logicalCaches) throws URISyntaxException
    {
        List<ExternalCache> results = new LinkedList<ExternalCache>();
        for (com.garderen.hpd.dao.ExternalCache logicalCache : logicalCaches)
        {
            for (ExternalCacheAddress address : logicalCache.getAddress())
            {
                Host host = (Host)address.getHost();
                URI uri = new URI("http", null, host.getHostName(), address.getPort(), address.getWebAppContext(), null, null);
                HttpInvokerProxyFactoryBean cacheProxy = new HttpInvokerProxyFactoryBean();
                cacheProxy.setServiceUrl(uri.toString());
                cacheProxy.setServiceInterface(ExternalCache.class);
                cacheProxy.setHttpInvokerRequestExecutor(new CommonsHttpInvokerRequestExecutor());
                cacheProxy.afterPropertiesSet();
                ExternalCache cache = (ExternalCache)cacheProxy.getObject();
                results.add(cache);
            }
        }
        return results;    
    }
    
    /**
     * The record level follows the audit logger, DEBUG ahead of INFO. If that logger is quiet, a
     * DEBUG record is still made when this class's logger has debug enabled. A null result tells
     * callers to skip auditing.
     */
    AuditRecord checkAudit()
    {
        if (auditLogger.isDebugEnabled())
        {
            return new AuditRecord(AuditRecord.Level.DEBUG);
        }
        if (auditLogger.isInfoEnabled())
        {
            return new AuditRecord(AuditRecord.Level.INFO);
        }
        if (log.isDebugEnabled())
        {
            return new AuditRecord(AuditRecord.Level.DEBUG);
        }
        return null;
    }
    
    /**
     * Writes the record to both the audit logger and this class's logger; null is ignored.
     */
    void emitAuditRecord(AuditRecord audit)
    {
        if (audit == null)
        {
            return;
        }
        audit.emit(auditLogger);
        audit.emit(log);
    }

    /**
     * Walks the cause chain starting at t itself and reports whether any link is a
     * DataIntegrityViolationException.
     */
    public boolean isDataIntegrityException(Throwable t)
    {
        for (Throwable cause = t; cause != null; cause = cause.getCause())
        {
            if (cause instanceof DataIntegrityViolationException)
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same walk for DeadlockLoserDataAccessException; the invalidation loops use it to decide
     * whether to retry.
     */
    public boolean isDeadlockLoserDataAccessException(Throwable t)
    {
        for (Throwable cause = t; cause != null; cause = cause.getCause())
        {
            if (cause instanceof DeadlockLoserDataAccessException)
            {
                return true;
            }
        }
        return false;
    }
    
    public void setEvictionManager(EvictionManager evictionManager)
    {
        this.evictionManager = evictionManager;
    }

    public void setConfig(Config config)
    {
        this.config = config;
    }
    
    protected Config getConfig()
    {
        return Util.notNull("config", config);
    }
    

    /**
     * Subscribes this client to the dependency manager section of the config; init calls it first.
     */
    public void initConfig() throws HPDException 
    {
        Config config = getConfig();
        Configurable configurable = config.getDependencyManager();
        subscribe(configurable);
    }


}
