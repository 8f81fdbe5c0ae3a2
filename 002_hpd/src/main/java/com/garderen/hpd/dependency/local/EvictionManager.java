package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.ExternalCache;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dependency.Event;
import com.garderen.hpd.dependency.InvalidateForDeletePageEvent;
import com.garderen.hpd.dependency.NameUtils;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.topic.EventTopic;
import com.garderen.hpd.util.SQLMaker;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The EvictionManager is responsible for remving unused pages when
 * the set or page table sizes grow too large.
 *  
 * <p/>
 * To configure, set the interval at which this manager will clean
 * up evictable objects in milliseconds.
 */
public class EvictionManager implements TimerListener
{
    private SetBasedDBStore dependencyStore;
    private DbDistributedTimer timer;
    private DataSource dataSource;
    private DataSourceTransactionManager tm;
    private EventTopic topic;
    private SQLMaker sqlMaker;
    private List<ExternalCache> externalCaches;
    private String externalCacheScopeName;
    private Thread externalCacheNotifier;
    private BlockingQueue fragmentQueue;
    private InvalidationSessionStore invalidationSessionStore;
    /**
     * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
     */
    private int timerInterval = 5 * 60 * 1000;
    private int pageThreshold = 100000;
    /**
     * This is computed once from the default page threshold: 100 * 100000 = 10,000,000. A later
     * setPageThreshold does not change it; only setDependenciesThreshold does.
     */
    private int dependenciesThreshold = 100 * pageThreshold;
    private int deleteSize = 100;
    private int fragmentCacheOrphanThreshold = 100000;
    /**
     * Once set, this makes a second shutdown call return at once and ends the notifier loop.
     */
    private boolean shutdown = false;
    private int totalEvictions = 0;

    /**
     * Sets the event topic where the eviction manager will publish events.
     */
    public void setEventTopic(EventTopic topic)
    {
        this.topic = topic;
    }

    /**
     * Sets the length of time between calls to evict old objects. The timer
     * interval must be set before the <code>init()</code> method is called
     * for the value to be used.
     *
     * @param timerInterval The timerInterval to set in milliseconds.
     *        Default is 5 minutes.
     */
    public void setTimerInterval(int timerInterval)
    {
        this.timerInterval = timerInterval;
    }

    /**
     * Sets the page threshold that causes eviction. This should be set well
     * before the limit is reached otherwise the system will not be able to
     * catch up. The default is 100,000.
     *
     * @param pageThreshold Threshold set on number of pages in page table
     *        before eviction start.
     */
    public void setPageThreshold(int pageThreshold) {
        this.pageThreshold = pageThreshold;
    }

    /**
     * Sets the dependency threshold that causes eviction. This is the threshold
     * on number of dependencies in the system. The default is set at 100 times
     * page threshold.
     *
     * @param dependenciesThreshold Threshold for number of dependencies in
     *        dependency table.
     */
    public void setDependenciesThreshold(int dependenciesThreshold) {
        this.dependenciesThreshold = dependenciesThreshold;
    }

    /**
     * Sets the number of pages to be deleted. In configurations where you may
     * have unusually large set table (greater than 100,000) this size should
     * be smaller to account for large differences between queries and deletes.
     *
     * @param deleteSize number of pages to delete in each loop.
     */
    public void setDeleteSize(int deleteSize) {
        this.deleteSize = deleteSize;
    }

    public int getTotalEvictions() {
        return totalEvictions;
    }

    private static final Logger log = Logger.getLogger(EvictionManager.class);

    /**
     * set the dependency store
     */
    public void setDependencyStore(SetBasedDBStore dependencyStore)
    {
        this.dependencyStore = dependencyStore;
    }

    SetBasedDBStore getDependencyStore()
    {
        return dependencyStore;
    }

    public void setDataSource(DataSource dataSource) 
    {
        this.dataSource = dataSource;
    }

    public void setTxManager(DataSourceTransactionManager tm)
    {
        this.tm = tm;
    }

    public void setInvalidationSessionStore(InvalidationSessionStore invalidationSessionStore){
        this.invalidationSessionStore = invalidationSessionStore;   
    }
    
    /**
     * Initialize and start the distributed timer, and start the fragment
     * cache notifier thread when fragment caches are configured.
     */
    public void init()
            throws HPDException
    {
        try {
            sqlMaker = SQLMaker.getSQLMaker(dataSource);
        } catch (SQLException ex) {
            throw new HPDException("Error trying to retreive SQLMaker", ex);
        }
        timer = new DbDistributedTimer(timerInterval, "EvictionManagerTimer", dataSource, tm);
        timer.start();
        timer.addListener(this);
        // The notifier thread and fragmentQueue are created only when fragment caches were added
        // before init. Otherwise fragmentQueue stays null.
        if(externalCaches == null || externalCaches.isEmpty()){
            return;
        }
            fragmentQueue = new LinkedBlockingQueue();
            externalCacheNotifier = new Thread(new FragmentCacheNotifier(fragmentQueue), "Fragment Cache Eviction Notifier");
            // A daemon thread, so a blocked take() does not keep the JVM alive.
            externalCacheNotifier.setDaemon(true);
            externalCacheNotifier.start();
     }

    /**
     * Shutdown the thread and the listener.
     */
    public void shutdown()
    {
        log.debug("EvictionManager - shutdown called");
        if (shutdown) return;
        shutdown = true;
        if (externalCacheNotifier != null) {
            externalCacheNotifier.interrupt();
        }
        if (timer != null) {
            timer.shutdown();
        }
        // Shutdown also shuts down the event topic and the dependency store, not just this
        // manager's own threads.
        topic.shutdown();
        dependencyStore.shutdown();
    }
    
    /**
     * Timer has timed out. Callback from the TimerThread
     */
    public void timeout()
    {
        log.debug("Starting EvictionManager.timeout()");
        long startTime = System.currentTimeMillis();
        // Each run is limited to half the timer interval: with the default 300000 ms, no new round
        // starts after 150000 ms. The check is made only at the top of the loop, so the last round
        // may end later than that.
        long endTime = startTime + timerInterval/2;
        DependencyStatistics ds = dependencyStore.getStatistics(externalCacheScopeName);
        if (log.isDebugEnabled()) {
            log.debug("Dependency Statistics: " + ds);
        }
        while (
               ((ds.getTotalDependencies() > dependenciesThreshold) ||
               (ds.getFragmentCacheOrphanSets() > fragmentCacheOrphanThreshold) || 
               ( ds.getPageEntries() > pageThreshold))
               &&
               ( System.currentTimeMillis() < endTime)
              ) {
            log.debug(ds);
            try {
                // Orphaned sets are removed only when there are more than 10 of them.
                if (ds.getOrphanedSets() > 10) {
                    dependencyStore.deleteOrphanedSets(externalCacheScopeName);
                }
                if (ds.getFragmentCacheOrphanSets() > fragmentCacheOrphanThreshold) {
                    // The returned change list id is queued for the notifier thread, which expires
                    // those sets from every fragment cache.
                    String changelistId = dependencyStore.deleteFragmentCacheOrphanedSets(externalCacheScopeName, deleteSize);
                    fragmentQueue.add(changelistId);
                }
            } catch (StoreException ex) {
                log.error("Failed to remove orphaned sets.", ex);
                // A store failure ends this run. The next timer tick tries again.
                break;
            }
            
            // The LRU delete and the sending of delete events share one transaction. The commit
            // comes only after the events are sent, so a failure in either step rolls the deletion
            // back.
            TransactionStatus status = getTransaction();
            
            try {
                Set<String> candidates = dependencyStore.queryAndDeleteLRU(deleteSize);
                List<Event> events = new ArrayList<Event>();

                for (String pageId : candidates) {
                    // Each evicted page gets its own session id and its own event.
                    SessionId sessionId = SessionId.newSessionId();
                    Event e = new InvalidateForDeletePageEvent(pageId, sessionId);
                    events.add(e);
                }
                topic.sendEvents(events);
                totalEvictions += events.size();
                if (log.isDebugEnabled()) {
                    log.debug("Evicting pages. Count: " + events.size());
                }
                tm.commit(status);
                // The statistics are refreshed after each committed round, so the loop condition
                // sees the effect of the deletions.
                ds =  dependencyStore.getStatistics();
            } catch (SQLException e) {
                log.error(e);
                break;
            } catch (HPDException e) {
                log.error(e);
                break;
            } finally {
                // This rolls back whenever commit was not reached, including on runtime exceptions
                // that escape the loop.
                if (!status.isCompleted()) {
                    tm.rollback(status);
                }
            }
        }
        log.debug("Finished EvictionManager.timeout()");
    }
    
    TransactionStatus getTransaction()
            throws TransactionException
    {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // The isolation level comes from the SQLMaker chosen for this data source in init.
        def.setIsolationLevel(sqlMaker.getTransactionIsolationLevel());
        return tm.getTransaction(def);
    }

    public void setExternalCacheScopeName(String externalCacheScopeName) {
        this.externalCacheScopeName = externalCacheScopeName;
    }

    public void addFragmentCaches(List<ExternalCache> caches) {
        externalCaches = caches;
    }

    /**
     * This runs on the notifier thread and blocks in take() until a change list id arrives.
     * Interrupting it from shutdown ends the wait, and the loop then sees the shutdown flag.
     */
    class FragmentCacheNotifier  implements Runnable {
        private BlockingQueue events;

        public FragmentCacheNotifier(BlockingQueue events) {

            this.events = events;
        }

        public void run() {

            while (!shutdown){             
                try {
                    String sessionId = (String) events.take();
                    log.debug("FragmentCacheNotifier.run() - starting event");
                    for(ExternalCache fc:externalCaches){
                        Set<String> deleteSets = invalidationSessionStore.getSessionDataByType(sessionId, InvalidationSessionStore.DELETE_DEPENDENCY);
                        Set<String> setNames = NameUtils.getIDsFromInternalFQNs(deleteSets, dependencyStore);
                        try{
                            // A failure in one fragment cache is logged and does not stop the
                            // others, nor the session being cleared after them.
                            fc.expireFromCache(setNames);
                        } catch (HPDException e){
                            log.error("Error while trying to call expireFromCache against Fragment Cache", e);
                        }
                    }
                    try{
                        invalidationSessionStore.clearSession(sessionId);
                    }catch(StoreException e){
                        log.error("Error while trying to clear fragment cache change list", e);
                    }
                    
                    log.debug("FragmentCacheNotifier.run() - finished event");
                }catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
