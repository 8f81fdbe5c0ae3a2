/*
 * Manages the write side of a file-based page cache under a configured cache root. submit stores a
 * generated page as temp files of a file family, and finalize or abort, called later with the same
 * session id, either commits them by renaming or deletes them. Invalidation events remove a
 * committed entry or shorten its expiry, and may send an HTTP regeneration request from a thread
 * pool; these event methods record counts and sizes in the store and write the latest sequence id
 * to a file. verifyReadiness requires ONLINE status and runs recovery synchronously when the
 * recovery marker exists; ping refreshes the heartbeat file, writes that marker when the event
 * queue lost history, and returns status with an optionally filtered MRU list. The constructor and
 * ping start helper daemon threads guarded by static semaphores that all instances share.
 */
package com.garderen.hpd.cache.writer.local;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.cache.CacheAddress;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.CacheWriter;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.cache.MruRequest;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.cache.StandardCacheControlParams;
import com.garderen.hpd.cache.writer.local.helper.CacheMBeanFactoryThread;
import com.garderen.hpd.cache.writer.local.helper.CacheMruAgentThread;
import com.garderen.hpd.cache.writer.local.helper.CacheMruMgrThread;
import com.garderen.hpd.cache.writer.local.helper.CacheRecoveryThread;
import com.garderen.hpd.cache.writer.local.helper.EnablePlugin;
import com.garderen.hpd.cache.writer.local.helper.L2CacheInfo;
import com.garderen.hpd.cache.writer.local.helper.L2CacheOpCountInfo;
import com.garderen.hpd.cache.writer.local.helper.PendingFinalizedEntry;
import com.garderen.hpd.cache.writer.local.helper.PluginMBeansFactoryThread;
import com.garderen.hpd.cache.writer.local.helper.SharedMruDBStore;
import com.garderen.hpd.cluster.ClusterService;
import com.garderen.hpd.cluster.SimpleClusterService;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.ConfigUtil;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.Util;
import com.garderen.hpd.util.VersionInfo;
import com.garderen.hpd.util.concurrent.ConcurrentCircularList;
import com.garderen.hpd.util.concurrent.HpdThread;
import com.garderen.hpd.util.concurrent.HpdThreadFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Instances share the static semaphores, thread groups and regen pool, so a helper thread started
 * by one instance counts for every instance in the JVM.
 */
public final class CacheWriterImpl
    implements CacheWriter, CacheWriterImplMBean
{
    private static final Logger log = Logger.getLogger(CacheWriterImpl.class);
    /**
     * Receives the errors of failed deletes and renames that are handed to the store for a later
     * attempt.
     */
    private static final Logger fileOpsLog = Logger.getLogger("com.garderen.hpd.fileOps");
    /**
     * Default target for audit records; ping passes pingLogger to checkAudit and emitAuditRecord
     * instead, so heartbeat records follow that logger's level.
     */
    private static final Logger auditLogger = Logger.getLogger("com.garderen.hpd.audit.cachemgr");
    private static final Logger pingLogger  = Logger.getLogger("com.garderen.hpd.audit.ping");

    /**
     * Read once when the class loads, so log level changes made later at runtime do not affect
     * these guards, while checkAudit asks the loggers on every call.
     */
    private static final boolean isInfo  = log.isInfoEnabled();
    private static final boolean isWarn  = log.isEnabledFor(Level.WARN);
    private static final boolean isDebug = log.isDebugEnabled();
    private static final boolean isTrace = log.isTraceEnabled();

    private static final Random random = new Random(System.currentTimeMillis());
    private static final DefaultTransactionDefinition defTxDef = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED);

    // Cache Recovery daemon thread related variables
    private static final ThreadGroup CACHE_RECOVERY_THREAD_GROUP = new ThreadGroup("HPDCacheRecoveryTr");
    /**
     * Created in the constructor; startRecovery wraps this same Runnable in a fresh Thread each
     * time recovery runs.
     */
    private CacheRecoveryThread cacheRecoveryThread = null;
    /**
     * One static permit taken by startRecovery before it starts a recovery thread and not released
     * in this class; it is passed to the recovery thread's constructor, so a second startRecovery
     * blocks until that permit is released again.
     */
    private static final Semaphore cacheRecoveryThreadLock = new Semaphore(1, true);
    /**
     * Handshake permit: startRecovery takes it, starts the thread, then blocks taking it a second
     * time until the recovery thread makes it available.
     */
    private static final Semaphore cacheRecoveryStatusSet  = new Semaphore(1, true);

    // MRU Manager daemon thread related variables
    private static final ThreadGroup MRU_MGR_THREAD_GROUP = new ThreadGroup("HPDMruMgrTr");
    private CacheMruMgrThread cacheMruMgrThread = null;
    /**
     * tryAcquire on this permit decides whether startCacheMruMgrAndAgentThreads starts a manager
     * thread; the permit goes to the thread's constructor and is not released in this class.
     */
    private static final Semaphore cacheMruMgrThreadLock = new Semaphore(1, true);
    /**
     * Passed to both the MRU manager and agent threads; this class never acquires it itself.
     */
    private static final Semaphore cacheMruAccessLock = new Semaphore(1, true);

    // MRU Agent daemon thread related variables
    private static final ThreadGroup MRU_AGENT_THREAD_GROUP = new ThreadGroup("HPDMruAgentTr");
    private CacheMruAgentThread cacheMruAgentThread = null;
    /**
     * Same tryAcquire pattern as the manager permit, for the agent thread.
     */
    private static final Semaphore cacheMruAgentThreadLock = new Semaphore(1, true);

    // Plugin MBeans Factory daemon thread related variables
    private static final ThreadGroup PLUGIN_MBEAN_FACTORY_THREAD_GROUP = new ThreadGroup("HPDPluginMBeanFactoryTr");
    private PluginMBeansFactoryThread pluginMBeansFactoryThread = null;
    /**
     * Guards the start of the plugin MBean factory thread the same way; handed to that thread's
     * constructor.
     */
    private static final Semaphore pluginMBeanFactoryThreadLock = new Semaphore(1,true);
    /**
     * isPluginMBeanProxyHost reads its available permits: zero means the factory thread is holding
     * it.
     */
    private static final Semaphore pluginMBeanFactoryThreadActive = new Semaphore(1,true);

    // Cache MBeans Factory daemon thread related variables
    private static final ThreadGroup CACHE_MBEAN_FACTORY_THREAD_GROUP = new ThreadGroup("HPDCacheMBeanFactoryTr");
    private CacheMBeanFactoryThread cacheMBeanFactoryThread = null;
    /**
     * Guards the start of the cache MBean factory thread; handed to that thread's constructor.
     */
    private static final Semaphore cacheMBeanFactoryThreadLock = new Semaphore(1,true);
    /**
     * isCacheMBeanProxyHost reads its available permits: zero means the factory thread is holding
     * it.
     */
    private static final Semaphore cacheMBeanFactoryThreadActive = new Semaphore(1,true);

    /**
     * Cleared after the first constructor logs the version, so later instances skip that line.
     */
    private static boolean needToLogVersion = true;

	private String cacheMgrName;
    /**
     * Marker whose presence means recovery is pending; the constructor and verifyReadiness check
     * it, ping creates it and finishManualRecovery deletes it.
     */
    private File recoveryFile;
    /**
     * Its modification time is the heartbeat; the file object is also the monitor guarding
     * newHeartbeatTime and the retry counter.
     */
    private final File heartbeatFile;
    /**
     * Overwritten with the latest sequence id by finalize, abort and both invalidate methods.
     */
    private File seqIdFile;

    private CacheManagerConfigInfo cacheMgrInfo = null;
	private Config                 config       = null;
    private File                   cacheRoot    = null;

    /**
     * Holds status, operation counters and cache size totals, plus the renames and deletes queued
     * for a later attempt.
     */
    private CacheWriterDBStore dbStore = null;
    private DataSourceTransactionManager txManager = null;
    /**
     * Copy-on-write because the MRU agent and cache MBean factory threads receive this same list
     * while ping reads it; ping copies it before trimming.
     */
    private List<MruEntry> mruList = new CopyOnWriteArrayList<MruEntry>();
    /**
     * Filled from the store at construction and registered back with it; isRegenQualified and
     * getMinLastAccessTimeForRegen read its size and timestamps.
     */
    private List<L2CacheInfo> cacheSample = new CopyOnWriteArrayList<L2CacheInfo>();

    /**
     * Shared by all regen tasks; its multithreaded connection manager allows 16 connections per
     * host.
     */
    private HttpClient httpClient;
    /**
     * Static and replaced by each constructor, so instances share whichever pool was built last;
     * regenerateCache submits its tasks here.
     */
    private static ExecutorService regenExecSrv = null;

    /**
     * Each of these four rings is appended in the finally block of its event method, and
     * getWaitTimeForRegen takes the maximum over all four.
     */
    private ConcurrentCircularList<Long> abortEventProcessingTime = new ConcurrentCircularList<Long>(100); //Keep 100 event processing time
    private ConcurrentCircularList<Long> finalizeEventProcessingTime = new ConcurrentCircularList<Long>(100); //Keep 100 event processing time
    private ConcurrentCircularList<Long> invalidateForDeleteEventProcessingTime = new ConcurrentCircularList<Long>(100); //Keep 100 event processing time
    private ConcurrentCircularList<Long> invalidateForUpdateEventProcessingTime = new ConcurrentCircularList<Long>(100); //Keep 100 event processing time

    void addAbortEventProcessingTime(long processingTime) {
        abortEventProcessingTime.add(processingTime);
    }

    void addFinalizeEventProcessingTime(long processingTime) {
        finalizeEventProcessingTime.add(processingTime);
    }

    void addInvalidateForDeleteEventProcessingTime(long processingTime) {
        invalidateForDeleteEventProcessingTime.add(processingTime);
    }

    void addInvalidateForUpdateEventProcessingTime(long processingTime) {
        invalidateForUpdateEventProcessingTime.add(processingTime);
    }

    /**
     * Returns the largest recorded time and skips the null slots of a ring that is not yet full;
     * an empty ring yields 0, which reduces getWaitTimeForRegen to the configured base wait.
     */
    long getMaxFromEventProcessingTimeQueue(ConcurrentCircularList<Long> eventProcessingTimeQueue) {
        Object[] processingTime = eventProcessingTimeQueue.getFilledArray();
        long max = 0;
        for(Object x:processingTime) {
            if(x != null && x instanceof Long) {
                Long xVal = (Long)x;
                if(xVal > max) {
                    max = xVal;
                }
            }
        }
        return max;
    }

    /**
     * Estimates how long an invalidated entry stays servable before regeneration: the configured
     * base wait plus one worst-case event time for each queued event. Example: base 5000 ms, queue
     * size 10 and slowest recent event 200 ms give 5000 + 10*200 = 7000 ms.
     */
    long getWaitTimeForRegen(long eventQueueSize) {
        long minWait = cacheMgrInfo.getCache().getInvalidatedCacheMaxWaitForRegen();
        long maxEventProcessingTime = Math.max(
                Math.max(
                        getMaxFromEventProcessingTimeQueue(abortEventProcessingTime),
                        getMaxFromEventProcessingTimeQueue(finalizeEventProcessingTime)
                ),
                Math.max(
                        getMaxFromEventProcessingTimeQueue(invalidateForDeleteEventProcessingTime),
                        getMaxFromEventProcessingTimeQueue(invalidateForUpdateEventProcessingTime)
                )
        );

        return minWait + eventQueueSize*maxEventProcessingTime;
    }

    /**
     * Order matters here. setCacheMgrInfo sets cacheRoot and config, which
     * writePluginConfigAndEnable and the three marker files need, and dbStore must be set before
     * the sample load and the status checks. Recovery found at startup runs synchronously before
     * the MBean is registered.
     */
    public CacheWriterImpl(final CacheManagerConfigInfo cacheMgrInfo,
                           final CacheWriterDBStore dbStore,
                           final DataSourceTransactionManager txManager)
        throws CacheMgrException
    {
        if (needToLogVersion) {
            try {
                log.info("HPD CacheWriter Version: " + VersionInfo.getVersionInfo().getVersion());
            } catch (final IOException e) {
                log.warn("cannot retrieve version info", e);
            }
            needToLogVersion = false;
        }

        setCacheMgrInfo(cacheMgrInfo);
        setDbStore(dbStore);
        setTxManager(txManager);

        // Core size is at least 4 threads, the maximum is four times core (<<2) and the queue
        // holds core tasks. When all are busy, CallerRunsPolicy runs the regen task on the
        // submitting thread. Example: regenPoolSize 3 gives core 4, max 16, queue 4.
        int regenCorePoolSize = Math.max(4, cacheMgrInfo.getRegenPoolSize());
        int regenMaxPoolSize = regenCorePoolSize<<2;
        regenExecSrv = new ThreadPoolExecutor(regenCorePoolSize, regenMaxPoolSize, 30, TimeUnit.SECONDS,
        		new ArrayBlockingQueue(regenCorePoolSize), new HpdThreadFactory("HPDRegenTr", true),
                new ThreadPoolExecutor.CallerRunsPolicy());

        // Loaded before registration so the store receives a list that already holds the persisted
        // samples.
        cacheSample.addAll(dbStore.getL2CacheSampleDataOrderByTime());
        dbStore.registerCacheSampleObject(cacheSample);

        SharedMruDBStore mruDb = null;
        // The shared MRU store is opened only to seed mruList. A failure is logged as a warning
        // and the list stays as it was, and the store is closed in finally in every case.
        try {
            mruDb = new SharedMruDBStore(cacheMgrInfo);
            mruList.addAll(mruDb.getCacheMru());
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        } finally {
            if (mruDb != null) {
                try {
                    mruDb.close();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        final HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
        final HttpConnectionManagerParams params = new HttpConnectionManagerParams();
        params.setDefaultMaxConnectionsPerHost(16);
        connectionManager.setParams(params);

        httpClient = new HttpClient(connectionManager);
        // Lets the client follow redirects that lead back to an already visited URL.
        httpClient.getParams().setBooleanParameter("http.protocol.allow-circular-redirects", true);

        // Needs cacheRoot and config, both set by setCacheMgrInfo above.
        writePluginConfigAndEnable();

        recoveryFile  = new File(cacheRoot, Location.RECOVERY_IN_PROGRESS_FILE_RELATIVE_PATH);
        heartbeatFile = new File(cacheRoot, Location.L2_HEARTBEAT_FILE_RELATIVE_PATH);
        seqIdFile     = new File(cacheRoot, Location.SEQUENCE_ID_FILE_RELATIVE_PATH);

        startPluginStatsMBeanFactoryThread();
        startCacheMBeanFactoryThread();

        // The Runnables are built once here; startCacheMruMgrAndAgentThreads, also called from
        // ping, wraps these same objects in new Threads whenever their permits are free.
        cacheMruMgrThread = new CacheMruMgrThread(cacheMruMgrThreadLock, cacheMruAccessLock, cacheMgrInfo);
        cacheMruAgentThread = new CacheMruAgentThread(cacheMruAgentThreadLock, cacheMruAccessLock, cacheMgrInfo, mruList);
        startCacheMruMgrAndAgentThreads();

        cacheRecoveryThread = new CacheRecoveryThread(cacheRecoveryThreadLock, cacheRecoveryStatusSet,
                                                        this, cacheMgrInfo, dbStore);

        // OFFLINE is left untouched. Otherwise a leftover marker triggers blocking recovery, and
        // any other non-ONLINE state is switched to ONLINE.
        final Status status = dbStore.getStatus();

        if (!status.isOffline()) {
            if (recoveryFile.exists()) {
                if (isInfo) {
                    log.info("cache recovery marker file exists at startup: " + recoveryFile.getAbsolutePath());
                }
                AuditRecord audit = checkAudit();
                try {
                    startRecovery(audit);
                } finally {
                    // Emitted in finally so the audit trail is written even if startRecovery
                    // throws at runtime.
                    emitAuditRecord(audit);
                }
            } else if (!status.isOnline()) {
                dbStore.setStatus(StandardStatus.ONLINE());
            }
        }

        // Registered last, after any startup recovery has returned.
        startRuntimeMBean();
    }

    /**
     * Cancels the heartbeat timer so its daemon thread ends, and removes the NDC context of the
     * thread running finalization.
     */
    protected void finalize()
        throws Throwable
    {
        super.finalize();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        NDC.remove();
    }

    /**
     * Registers this object under the CacheManager/<name>/runtime JMX name, exposing the
     * CacheWriterImplMBean operations.
     */
    private void startRuntimeMBean() {
    	log.info("runtime MBean registration");
        JmxUtil.registerMBean(this, JmxUtil.getObjectName("CacheManager", cacheMgrName, "runtime"));
    }

    /**
     * Starts a plugin MBean factory thread only when the cache has remote readers and the static
     * permit is free, so repeated calls from ping do nothing while a thread holds it. The Runnable
     * is created once and reused by later starts.
     */
    private void startPluginStatsMBeanFactoryThread() throws CacheMgrException {
        if (hasRemoteCacheReadersForCache()) {
            if (pluginMBeanFactoryThreadLock.tryAcquire()) {
                if (isDebug) {
                    log.debug("starts an instance of " + PluginMBeansFactoryThread.class.getName());
                }
                if (pluginMBeansFactoryThread == null) {
                    pluginMBeansFactoryThread = new PluginMBeansFactoryThread(pluginMBeanFactoryThreadLock, cacheMgrInfo, pluginMBeanFactoryThreadActive);
                }
                Thread daemonThread = new Thread(PLUGIN_MBEAN_FACTORY_THREAD_GROUP, pluginMBeansFactoryThread, "HPDPluginMBeanFactoryTr");
                daemonThread.setDaemon(true);
                daemonThread.start();
            }
        } else if (isTrace) {
            log.trace("no cache reader plugin proxy and so no need to start " + PluginMBeansFactoryThread.class.getName());
        }
    }

    /**
     * Same permit pattern as the plugin factory, without the remote-reader check.
     */
    private void startCacheMBeanFactoryThread() throws CacheMgrException {
        if (cacheMBeanFactoryThreadLock.tryAcquire()) {
            if (isDebug) {
                log.debug("starts an instance of " + CacheMBeanFactoryThread.class.getName());
            }
            if (cacheMBeanFactoryThread == null) {
                cacheMBeanFactoryThread = new CacheMBeanFactoryThread(cacheMBeanFactoryThreadLock, cacheMgrInfo, dbStore, mruList,  cacheMBeanFactoryThreadActive);
            }
            Thread daemonThread = new Thread(CACHE_MBEAN_FACTORY_THREAD_GROUP, cacheMBeanFactoryThread, "HPDCacheMBeanFactoryTr");
            daemonThread.setDaemon(true);
            daemonThread.start();
        }
    }

    /**
     * Throws when config, cache info or cache name is missing rather than reporting no readers, so
     * the constructor fails on incomplete configuration.
     */
    private boolean hasRemoteCacheReadersForCache() throws CacheMgrException {
        Config config = cacheMgrInfo.getConfig();

        if (config == null) {
            throw new CacheMgrException("cacheMgrInfo.getConfigInfo() returns NULL");
        }

        CacheConfigInfo cacheConfigInfo = cacheMgrInfo.getCache();

        if (cacheConfigInfo == null) {
            throw new CacheMgrException("cacheMgrInfo.getCache() returns NULL");
        }

        String cacheName = cacheConfigInfo.getName();

        if (cacheName == null) {
            throw new CacheMgrException("cacheConfigInfo.getName() returns NULL");
        }

        return config.getRemoteCacheReadersForCache(cacheName).size() > 0;
    }

    /**
     * Manager and agent have separate permits, so either one can be restarted while the other
     * still runs.
     */
    private void startCacheMruMgrAndAgentThreads() throws CacheMgrException {
        if (cacheMruMgrThreadLock.tryAcquire()) {
            if (isDebug) {
                log.debug("starts an instance of " + CacheMruMgrThread.class.getName());
            }
            Thread daemonThread = new Thread(MRU_MGR_THREAD_GROUP, cacheMruMgrThread, "HPDMruMgrTr");
            daemonThread.setDaemon(true);
            daemonThread.start();
        }
        if (cacheMruAgentThreadLock.tryAcquire()) {
            if (isDebug) {
                log.debug("starts an instance of " + CacheMruAgentThread.class.getName());
            }
            Thread daemonThread = new Thread(MRU_AGENT_THREAD_GROUP, cacheMruAgentThread, "HPDMruAgentTr");
            daemonThread.setDaemon(true);
            daemonThread.start();
        }
    }

    /**
     * Makes sure the plugin config directory exists and is writable, writes one <name>.properties
     * file per remote reader, then enables the readers of this cache. A reader whose file cannot
     * be written is logged and skipped, not fatal.
     */
    private void writePluginConfigAndEnable() throws CacheMgrException {
        File configDir = new File(cacheRoot, Location.CACHE_READER_PLUGIN_CONFIG_DIR_RELATIVE_PATH);

        if (configDir.exists()) {
            if (!configDir.canWrite()) {
                throw new CacheMgrException("Cannot write " + configDir);
            }
        } else {
            if (!configDir.mkdirs()) {
                throw new CacheMgrException("Failed to create directory " + configDir);
            }
        }

        // Every remote reader in the config gets a file here, while enablePlugins starts threads
        // only for the readers serving this cache.
        List proxies = config.getRemoteCacheReaders();

        for (Object proxy : proxies) {
            CacheReaderConfigInfo info = (CacheReaderConfigInfo) proxy;

            String fileName = info.getName() + ".properties";
            File f = new File(configDir, fileName);
            try {
                info.save(f);
            }
            catch (IOException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Error writing remote cache reader config file " + f.getAbsolutePath(), e);
                }
            }
        }
        enablePlugins();
    }

    /**
     * Starts one daemon EnablePlugin thread per reader of this cache unless an enable for that
     * name is already pending, so repeated calls do not stack duplicate threads; null entries are
     * skipped.
     */
    private void enablePlugins() {
            List<CacheReaderConfigInfo> pluginList = config.getRemoteCacheReadersForCache( cacheMgrInfo.getCache().getName());
            for (CacheReaderConfigInfo pluginConfigInfo : pluginList) {
                if (pluginConfigInfo != null && ! EnablePlugin.isEnablePending(pluginConfigInfo.getName())) {
                    EnablePlugin enablePlugin = new EnablePlugin(cacheMgrInfo, pluginConfigInfo);
                    new HpdThread(enablePlugin,"EnablePluginThread", true).start();
                }
            }

    }

    public String getVersion()
        throws IOException, CacheMgrException
    {
        return VersionInfo.getVersionInfo().getVersion();
    }

    public Status getStatus()
        throws IOException, CacheMgrException
    {
        return dbStore.getStatus();
    }

    public String getStatusString()
        throws IOException, CacheMgrException
    {
        return getStatus().toString();
    }

    /**
     * Allows only OFFLINE to ONLINE. Returns true when the store reports exactly one updated row,
     * and false otherwise or when the manager is not OFFLINE.
     */
    public boolean setOnline()
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        if (audit != null) { audit.setTitle("CacheWriterImpl.setOnline"); }
        try {
            if (dbStore.getStatus().isOffline()) {
                if ((audit != null) || isInfo) {
                    String msg = "putting cache manager '" + cacheMgrName + "' back online";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                boolean statusChanged = dbStore.setStatus(StandardStatus.ONLINE()) == 1;
                if (audit != null) { audit.addInfo("DONE"); }
                return statusChanged;
            } else {
                if ((audit != null) || isInfo) {
                    String msg = "cache manager '" + cacheMgrName + "' cannot be put back online because it is not in OFFLINE mode";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                return false;
            }
        } finally {
            emitAuditRecord(audit);
        }
    }

    /**
     * Mirror of setOnline: allows only ONLINE to OFFLINE, with success meaning the store updated
     * exactly one row.
     */
    public boolean setOffline()
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        if (audit != null) { audit.setTitle("CacheWriterImpl.setOffline"); }
        try {
            if (dbStore.getStatus().isOnline()) {
                if ((audit != null) || isInfo) {
                    String msg = "putting cache manager '" + cacheMgrName + "' offline";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                final boolean statusChanged = dbStore.setStatus(StandardStatus.OFFLINE()) == 1;
                if (audit != null) { audit.addInfo("DONE"); }
                return statusChanged;
            } else {
                if ((audit != null) || isInfo) {
                    String msg = "cache manager '" + cacheMgrName + "' cannot be taken offline because it is not in ONLINE mode";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                return false;
            }
        } finally {
            emitAuditRecord(audit);
        }
    }

    /**
     * Deletes the recovery marker when nobody else holds a lock on it, and can then bring the
     * manager back online. Requires OFFLINE. Returns true when the marker was deleted or vanished
     * before it could be opened.
     */
    public boolean finishManualRecovery(final boolean setOnline)
        throws IOException, CacheMgrException
    {
        final AuditRecord audit = checkAudit();
        boolean manualRecoveryFinished = false;

        if (isDebug) { log.debug("finishManualRecovery setOnline: " + setOnline); }
        if (audit != null) {
            audit.setTitle("CacheWriterImpl.finishManualRecovery");
            audit.addInfo("setOnline", Boolean.toString(setOnline));
        }

        if (dbStore.getStatus().isOffline()) {
            FileOutputStream ripFileOutputStream = null;
            FileLock ripFileLock = null;
            int maxWaitCount;

            try {
                if (recoveryFile.exists()) {
                    try {
                        // Opened for append so the marker is not truncated; its channel is needed
                        // for tryLock. A FileNotFoundException means the file disappeared between
                        // the exists check and the open, which counts as finished.
                        ripFileOutputStream = new FileOutputStream(recoveryFile, true);
                    } catch (FileNotFoundException e) {
                        final String msg = "cache recovery marker file " + recoveryFile.getAbsolutePath() + " does not exist";
                        if (isInfo) { log.info(msg, e); }
                        if (audit != null) { audit.addInfo(msg); }
                        manualRecoveryFinished = true;
                    }
                    if (!manualRecoveryFinished) {
                        final FileChannel ripFileChannel = ripFileOutputStream.getChannel();
                        try {
                            // tryLock returns null without blocking when another program holds the
                            // lock, so a marker in use stays in place and the method returns
                            // false.
                            ripFileLock = ripFileChannel.tryLock();
                        } catch (IOException e) {
                            final String msg = "encountered exception when trying to put a lock on the cache recovery marker file " + recoveryFile.getAbsolutePath();
                            if (isWarn) { log.warn(msg, e); }
                            if (audit != null) { audit.addInfo(msg); }
                        }
                        if (ripFileLock != null) {
                            final String msg = "deleting cache recovery marker file " + recoveryFile.getAbsolutePath();
                            if (isDebug) { log.debug(msg); }
                            if (audit != null) { audit.addInfo(msg); }
                            // The lock is released and the stream closed before remove deletes the
                            // file, so it is not held open during the delete. Sizes are not
                            // needed, and a failed delete is queued with the store.
                            ripFileLock.release();
                            ripFileOutputStream.close();
                            //noinspection ResultOfMethodCallIgnored
                            remove(recoveryFile, false);
                            manualRecoveryFinished = true;
                        } else {
                            ripFileOutputStream.close();
                        }
                    }
                } else {
                    final String msg = "cache recovery marker file " + recoveryFile.getAbsolutePath() + " does not exist";
                    if (isDebug) { log.debug(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new CacheMgrException(e.getMessage(), e);
            } finally {
                // Waits up to 10 x 100 ms, about one second, for the marker to disappear, because
                // remove may have queued it instead of deleting it. Only then is setOnline called,
                // which emits its own audit record.
                if (setOnline && manualRecoveryFinished) {
                    maxWaitCount = 10;
                    while (recoveryFile.exists() && (maxWaitCount-- > 0)) {
                        Util.sleepUninterruptibly(100);
                    }
                    if (recoveryFile.exists()) {
                        final String msg = "cannot put cache manager back online because we failed to delete the cache recovery marker file";
                        if (isWarn) { log.warn(msg); }
                        if (audit != null) { audit.addInfo(msg); }
                    } else {
                        final String msg = "putting cache manager '" + cacheMgrName + "' back online";
                        if (isInfo) { log.info(msg); }
                        if (audit != null) { audit.addInfo(msg); }
                        setOnline();
                    }
                }
            }
        } else {
            final String msg = "cache manager '" + cacheMgrName + "' cannot issue finishManualRecovery request because it is not in OFFLINE mode";
            if (isInfo) { log.info(msg); }
            if (audit != null) { audit.addInfo(msg); }
        }

        emitAuditRecord(audit);
        return manualRecoveryFinished;
    }

    /**
     * Gate for submit, finalize, abort, the invalidations and the clearEntry calls. It requires
     * ONLINE, and if a recovery marker exists it runs recovery synchronously and checks again,
     * because recovery can leave the manager not ONLINE.
     */
    private void verifyReadiness(final AuditRecord audit) throws CacheMgrException {
        if (!dbStore.getStatus().isOnline()) {
            throw new CacheMgrException("cache manager is not ONLINE");
        } else if (recoveryFile.exists()) {
            if (isInfo) { log.info("cache recovery marker file exists: " + recoveryFile.getAbsolutePath()); }
            if (audit != null) { audit.addInfo("cache recovery marker file exists: " + recoveryFile.getAbsolutePath()); }
            startRecovery(audit);
            if (!dbStore.getStatus().isOnline()) {
                throw new CacheMgrException("cache manager is not ONLINE");
            }
        }
    }

    /**
     * Maps the URI to a cache address, then clears the entry exactly as clearEntryByAddress does.
     */
    public void clearEntryByUri(final String uri)
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        if (isDebug) { log.debug("clearEntry uri: " + uri); }
        if (audit != null) {
            audit.setTitle("CacheWriterImpl.clearEntryByUri");
            audit.addInfo("uri", uri);
        }
        try {
            verifyReadiness(audit);
            clearEntry(audit, new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(),
                                                StandardCacheAddress.fromUri(uri), null));
        } finally {
            emitAuditRecord(audit);
        }
    }

    public void clearEntryByAddress(final String address)
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        if (isDebug) { log.debug("clearEntry address: " + address); }
        if (audit != null) {
            audit.setTitle("CacheWriterImpl.clearEntryByAddress");
            audit.addInfo("address", address);
        }
        try {
            verifyReadiness(audit);
            clearEntry(audit, new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(),
                                                StandardCacheAddress.fromAddress(address), null));
        } finally {
            emitAuditRecord(audit);
        }
    }

    /**
     * Arguments are evaluated left to right, so the body file is checked before removeFiles
     * deletes it. The store then subtracts one entry if a body existed, plus the freed size in KB.
     * A missing family only adds an audit note.
     */
    private void clearEntry(final AuditRecord audit, final FileFamily ff)
        throws IOException, CacheMgrException
    {
        if ((ff == null) || !ff.exists(false)) {
            if (audit != null) { audit.addInfo("ff does not exist"); }
        } else {
            if (audit != null && audit.isDebug()) {
                audit.addDebug("ff.getPrimaryAddress()", ff.getPrimaryAddress().toString());
                audit.addDebug("ff.getSecondaryAddress()", ff.getSecondaryAddress().toString());
            }
            dbStore.minusPartialL2CacheCount(ff.getBodyFile().exists() ? 1 : 0,
                                                removeFiles(ff, false, true));
            if (audit != null) { audit.addInfo("ff scheduled to be deleted"); }
        }
    }

    /**
     * Deletes one file under the cache root and subtracts its size, counting an entry only when
     * the path ends in .body. resolveUnderCacheRoot confines the path; no readiness check is made
     * here.
     */
    public void deleteFile(final String relativePath)
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        if (isDebug) { log.debug("delete " + relativePath + " from cache root " + cacheRoot.getAbsolutePath()); }
        if (audit != null) {
            audit.setTitle("CacheWriterImpl.deleteFile");
            audit.addInfo("relativePath", relativePath);
        }
        try {
            dbStore.minusPartialL2CacheCount(relativePath.endsWith(".body") ? 1 : 0,
                                                remove(resolveUnderCacheRoot(relativePath), true));
            if (audit != null) { audit.addInfo("file scheduled to be deleted"); }
        } finally {
            emitAuditRecord(audit);
        }
    }

    /**
     * Canonical paths resolve .. and links before the comparison. The root gets a trailing
     * separator so a sibling such as /data/cache2 is not accepted as inside /data/cache. Example:
     * ../x under /data/cache becomes /data/x and is rejected.
     */
    private File resolveUnderCacheRoot(final String relativePath)
        throws IOException, CacheMgrException
    {
        final File file = new File(cacheRoot, relativePath);
        final String rootPath = cacheRoot.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        if (!filePath.startsWith(rootPrefix)) {
            throw new CacheMgrException("path " + relativePath + " is outside of cache root " + cacheRoot.getAbsolutePath());
        }
        return file;
    }

    // Perform Cache Manager Heartbeat
    public Status ping(long sequenceId, boolean healthyEventQueue, MruRequest mruRequest)
        throws IOException, CacheMgrException
    {
        // Ping audit records go to pingLogger, both here and in the emit in finally.
        AuditRecord audit = checkAudit(pingLogger);
        StringBuilder debugMsg = new StringBuilder(256);
        try {
            if (audit != null) { audit.setTitle("CacheWriterImpl.ping"); }
            // A null request is treated as MRU disabled, so the plain status is returned.
            if (mruRequest == null) {
                if (isDebug) { debugMsg.append("ping received null mruRequest object; default to MruRequest(false); "); }
                if (audit != null) { audit.addInfo("received null mruRequest object; default to MruRequest(false)"); }
                mruRequest = new MruRequest(false);
            }

            if (isDebug) {
                debugMsg
                    .append("ping sequenceId: ").append(sequenceId)
                    .append(", healthyEventQueue: ").append(healthyEventQueue)
                    .append(", mruRequest: ").append(mruRequest.isEnabled());
                log.debug(debugMsg);
            }
            if (audit != null && audit.isDebug()) {
                audit.addDebug("sequenceId", Long.toString(sequenceId));
                audit.addDebug("healthyEventQueue", Boolean.toString(healthyEventQueue));
                audit.addDebug("mruRequest", Boolean.toString(mruRequest.isEnabled()));
                audit.addDebug("mruRequest.isLimitEnabled", Boolean.toString(mruRequest.isLimitEnabled()));
                audit.addDebug("mruRequest.isMaxEntriesLimitEnabled", Boolean.toString(mruRequest.isMaxEntriesLimitEnabled()));
                audit.addDebug("mruRequest.getMaxEntries", Integer.toString(mruRequest.getMaxEntries()));
                audit.addDebug("mruRequest.isMinLastAccessTimeLimitEnabled", Boolean.toString(mruRequest.isMinLastAccessTimeLimitEnabled()));
                audit.addDebug("mruRequest.getMinLastAccessTime", Long.toString(mruRequest.getMinLastAccessTime()));
            }

            // Every ping tries to start the helper threads again; the permits make this a no-op
            // for a thread that is still running.
            startCacheMruMgrAndAgentThreads();
            startPluginStatsMBeanFactoryThread();
            startCacheMBeanFactoryThread();

            // A healthy queue only bumps the heartbeat, and only when ONLINE. An unhealthy queue
            // means events were lost: the marker is written with this sequence id unless one
            // exists, and recovery runs synchronously if ONLINE.
            if (healthyEventQueue) {
                if (dbStore.getStatus().isOnline()) {
                    reportHeartbeat(audit);
                }
            } else {
                if ((audit != null) || isInfo) {
                    String msg = "cache manager '" + cacheMgrName + "' received lost history notification";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                createRecoveryInProgressFile(audit, recoveryFile, sequenceId);
                if (dbStore.getStatus().isOnline()) {
                    startRecovery(audit);
                } else if ((audit != null) || isInfo) {
                    String msg = "cache manager '" + cacheMgrName + "' not ONLINE and cannot start the cache recovery daemon thread";
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
            }

            if (mruRequest.isEnabled()) {
                if (mruRequest.isLimitEnabled()) {
                    final int maxEntries = mruRequest.getMaxEntries();
                    final long minLastAccessTime = mruRequest.getMinLastAccessTime();

                    if ((audit != null) || isTrace) {
                        final String msg = "filtering mruList minLastAccessTime=" + minLastAccessTime + "; maxEntries="+maxEntries;
                        if (isTrace) { log.trace(msg); }
                        if (audit != null) { audit.addDebug(msg); }
                    }

                    // Copied so trimming does not touch the shared list.
                    List<MruEntry> filteredMruList = new ArrayList<MruEntry>(mruList);

                    // Keeps the first maxEntries entries; taking a subList view is fine because
                    // the copy is local.
                    if (mruRequest.isMaxEntriesLimitEnabled() && maxEntries < filteredMruList.size()) {
                        filteredMruList = filteredMruList.subList(0, maxEntries);
                    }

                    // Stops at the first entry older than the limit and keeps only the entries
                    // before it, so the cut relies on newer entries coming first. Example: access
                    // times 50, 40, 30, 20 with limit 35 give endIdx 2 and keep the first two.
                    if (mruRequest.isMinLastAccessTimeLimitEnabled() && filteredMruList.size()>0) {
                        int endIdx = 0;
                        for (MruEntry mruEntry : filteredMruList) {
                            if (mruEntry.getLastAccessTime() < minLastAccessTime) {
                                break;
                            }
                            endIdx++;
                        }
                        filteredMruList = filteredMruList.subList(0, endIdx);
                    }

                    return dbStore.getStatus(filteredMruList);
                } else {
                    if (isTrace) { log.trace("filtering mruList not needed"); }
                    if (audit != null) { audit.addDebug("filtering mruList not needed"); }

                    return dbStore.getStatus(mruList);
                }
            }

            return dbStore.getStatus();
        } finally {
            emitAuditRecord(audit, pingLogger);
        }
    }

	/**
	 * Blocks the caller until the recovery thread signals through cacheRecoveryStatusSet, then
	 * logs how long it waited. The thread lock is taken and not released here, so a concurrent
	 * caller waits until that permit is freed.
	 */
	private void startRecovery(AuditRecord audit) {
		final long startTime = System.currentTimeMillis();

        if (isInfo) { log.info("cache manager '" + cacheMgrName + "' starts the cache recovery daemon thread"); }
        if (audit != null) { audit.addInfo("cache manager '" + cacheMgrName + "' starts the cache recovery daemon thread"); }

        // Taken before the status permit, so two callers cannot interleave the handshake.
        cacheRecoveryThreadLock.acquireUninterruptibly();
        cacheRecoveryStatusSet.acquireUninterruptibly();
        Thread daemonThread = new Thread(CACHE_RECOVERY_THREAD_GROUP, cacheRecoveryThread, "HPDCacheRecoveryTr");
        daemonThread.setDaemon(true);
        daemonThread.start();
        // Daemon thread will set the available permits to 1
        cacheRecoveryStatusSet.acquireUninterruptibly();
        cacheRecoveryStatusSet.release();

        long elapsedTime = System.currentTimeMillis() - startTime;
        if (isInfo) { log.info("cache manager '" + cacheMgrName + "' resumes after cache recovery; elapsedTime=[" + elapsedTime + "]"); }
        if (audit != null) { audit.addInfo("cache manager '" + cacheMgrName + "' resumes; elapsedTime=[" + elapsedTime + "]");  }
	}

    /**
     * Writes the sequence id as the marker's single line. An existing marker is left alone and
     * false is returned, so the first lost-history sequence id is kept. Setting ps to null after
     * close stops the finally block from closing it a second time.
     */
    private static boolean createRecoveryInProgressFile(AuditRecord audit, final File ripFile, final long sequenceId)
            throws CacheMgrException {
        if (ripFile.exists()) {
            if ((audit != null) || isInfo) {
                String msg = "cache recovery marker file already exists: " + ripFile.getAbsolutePath();
                if (isInfo) { log.info(msg); }
                if (audit != null) { audit.addInfo(msg); }
            }
            return false;
        } else {
            PrintStream ps = null;
            try {
                if ((audit != null) || isInfo) {
                    String msg = "creating cache recovery marker file: " + ripFile.getAbsolutePath() + " with seqId: " + sequenceId;
                    if (isInfo) { log.info(msg); }
                    if (audit != null) { audit.addInfo(msg); }
                }
                ps = new PrintStream(new FileOutputStream(ripFile));
                ps.println(sequenceId);
                ps.close();
                ps = null;
                return true;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new CacheMgrException(e.getMessage(), e);
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    /**
     * Stores a generated page as temp files of a file family keyed by the session id, then
     * registers it as pending; finalize or abort with the same session id later commits or
     * discards it. The regen headers that regenerateCache sets are read and stripped. If
     * registration does not succeed, the temp files are removed.
     */
    public void submit(final RequestSignature requestSignature, final CacheControlParams params,
                        final HeaderMap headerMap, final byte[] page, final SessionId sessionId)
        throws IOException, CacheMgrException
    {
        final long startTime = System.currentTimeMillis();
        NDC.push(sessionId.toString());
        AuditRecord audit = checkAudit();
        if (audit != null) { audit.setTitle("CacheWriterImpl.submit"); }

        try {
            Long regenRequestTime = null;
            String regenRequestId = null;
            final Map<String, String> reqHeaderMap = headerMap.getSetHeaders();
            if (reqHeaderMap != null) {
                // A non-numeric value is logged and the time is left null. The header is removed
                // as transient so it is not saved with the page headers.
                String val = reqHeaderMap.get("X-Vgn-HPD-Regen");
                if (val != null) {
                    try {
                        regenRequestTime = new Long(val);
                    } catch (NumberFormatException e) {
                        log.error(e.getMessage(), e);
                    }
                    headerMap.removeTransientHeader("X-Vgn-HPD-Regen");
                }

                val = reqHeaderMap.get("X-Vgn-HPD-Regen-Id");
                if (val != null) {
                    regenRequestId = val;
                    headerMap.removeTransientHeader("X-Vgn-HPD-Regen-Id");
                }
            }

            if (isDebug) {
                StringBuilder sb = new StringBuilder(128);
                sb.append("submit");
                if (requestSignature == null) {
                    sb.append(" requestSignature is null");
                } else {
                    sb.append(" requestSignature.getUri(): ").append(requestSignature.getUri());
                }
                sb
                        .append(", sessionId: ").append(sessionId)
                        .append(", regenId: ").append(regenRequestId)
                        .append(", regenRequestTime: ").append(regenRequestTime)
                ;
                log.debug(sb);
            }

            if (audit != null) {
                audit.addInfo("sessionId", (sessionId != null) ? sessionId.toString() : "null");
                audit.addInfo("regenId", regenRequestId);
                audit.addInfo("regenRequestTime", (regenRequestTime != null) ? Long.toString(regenRequestTime) : "null");
                if (requestSignature != null) {
                    audit.addInfo("requestSignature.getUri()", requestSignature.getUri());
                    if (audit.isDebug()) {
                        audit.addDebug("requestSignature.getKey()", requestSignature.getKey());
                        audit.addDebug("requestSignature.getPrimaryAddress()", (requestSignature.getPrimaryAddress() != null) ? requestSignature.getPrimaryAddress().toString() : "null");
                        audit.addDebug("requestSignature.getSecondaryAddress()", (requestSignature.getSecondaryAddress() != null) ? requestSignature.getSecondaryAddress().toString() : "null");
                        audit.addDebug("requestSignature.getRegenUri()", requestSignature.getRegenUri());
                        audit.addDebug("requestSignature.getVariationsKey()", requestSignature.getVariationsKey());
                    }
                } else {
                    audit.addInfo("requestSignature", "null");
                }
                if (params != null) {
                    audit.addInfo("params.getVersion()", params.getVersion());
                    if (audit.isDebug()) {
                        audit.addDebug("params.getExpiration()", (params.getExpiration() != null) ? params.getExpiration().toString() : "null");
                        audit.addDebug("params.getLastModified()", (params.getLastModified() != null) ? params.getLastModified().toString() : "null");
                        // Numeric codes as isRegenQualified reads them: -1 always, 1 auto, 0
                        // never.
                        audit.addDebug("params.getRegenPolicy()", (params.getRegenPolicy() == -1) ? "REGEN_ALWAYS" : ((params.getRegenPolicy() == 1) ? "REGEN_AUTO" : ((params.getRegenPolicy() == 0) ? "REGEN_NEVER" : "UNKNOWN")));
                        audit.addDebug("params.getStalePolicy()", Boolean.toString(params.getStalePolicy()));
                    }
                } else {
                    audit.addInfo("params", "null");
                }
                if (headerMap != null) {
                    audit.addInfo("headerMap.getEtag()", headerMap.getEtag());
                    if (audit.isDebug()) {
                        audit.addDebug("headerMap.getContentEncoding()", headerMap.getContentEncoding());
                        audit.addDebug("headerMap.getContentLength()", Long.toString(headerMap.getContentLength()));
                        audit.addDebug("headerMap.getContentType()", headerMap.getContentType());
                        audit.addDebug("headerMap.getExpires()", Long.toString(headerMap.getExpires()));
                        audit.addDebug("headerMap.getLastModified()", Long.toString(headerMap.getLastModified()));
                        if (headerMap.getSetHeaders() != null) {
                            audit.addDebug("headerMap.getSetHeaders().size()", Integer.toString(headerMap.getSetHeaders().size()));
                        } else {
                            audit.addDebug("headerMap", "null");
                        }
                        audit.addDebug("headerMap.hashCode()", Integer.toString(headerMap.hashCode()));
                        audit.addDebug("headerMap.hasLastModified()", Boolean.toString(headerMap.hasLastModified()));
                        audit.addDebug("headerMap.isCacheable()", Boolean.toString(headerMap.isCacheable()));
                    }
                } else {
                    audit.addInfo("headerMap", "null");
                }
                if (page == null) {
                    audit.addInfo("page", "null");
                } else {
                    audit.addInfo("page.length", Integer.toString(page.length));
                }
            }

            // Checked after the audit record is filled, so a refusal is still recorded by the
            // finally block.
            verifyReadiness(audit);
            final FileFamily ff = new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(), requestSignature, sessionId.toString());
            ff.setVersionFrom(params);
            boolean readyToBeFinalized = false;

            // Writes access, variation and regen info, headers, body and params first;
            // PendingFinalizedEntry.add comes last so it registers a complete set.
            try {
                ff.mkdirs();
                storeTempAccessFile(ff);
                storeTempVariationInfo(ff, requestSignature);
                storeTempGeneratedHeaders(ff, headerMap);
                storeTempGeneratedBody(ff, page);
                storeTempCacheControlParams(ff, params);
                // Only a true result keeps the temp files. A false result or any exception leaves
                // readyToBeFinalized false, and the finally block removes them without counting
                // sizes.
                readyToBeFinalized = PendingFinalizedEntry.add(cacheMgrInfo, dbStore, sessionId, ff, regenRequestId, regenRequestTime);
                dbStore.addSubmitOpCount();
                if (audit != null) { audit.addInfo("DONE"); }
            } catch (DataAccessException e) {
                throw new CacheMgrException(e);
            } catch (HPDException e) {
                throw new CacheMgrException(e);
            } finally {
                if (!readyToBeFinalized) {
                    removeFiles(ff, true, false);
                }
            }
        } finally {
            if (audit != null) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            NDC.pop();
        }
    }

    /**
     * Commits the pending files of a session. It adjusts counts for the entry being replaced,
     * renames temp files over live ones, deletes the previous version's files, and records regen
     * latency and the sequence id. Returns false when there is no pending session; if the lookup
     * itself fails, the event is counted as finalized, aborted with size 0, and true is returned.
     */
    public boolean finalize(long sequenceId, SessionId sessionId)
        throws IOException, CacheMgrException
    {
        final long startTime = System.currentTimeMillis();
        FileFamily ff = null;
        NDC.push(sessionId.toString());
        AuditRecord audit = checkAudit();

        try {
            if (isDebug) { log.debug("finalize sequenceId: " + sequenceId + ", sessionId: " + sessionId); }
            if (audit != null) {
                audit.setTitle("CacheWriterImpl.finalize");
                audit.addInfo("sequenceId", Long.toString(sequenceId));
                audit.addInfo("sessionId", sessionId.toString());
            }
            verifyReadiness(audit);

            try {
                ff = PendingFinalizedEntry.get(cacheMgrInfo, sessionId);
            } catch (HPDException e) {
                final String logMsg = "Failed to locate pending entry files: " + e.getMessage();
                log.warn(logMsg, e);
                if (audit != null) { audit.addInfo(logMsg); }

                // Counted as finalized although nothing is committed, and abort is asked to drop
                // the session with zero size.
                dbStore.addFinalizedOpCount();
                try {
                    PendingFinalizedEntry.abort(cacheMgrInfo, dbStore, sessionId, 0);
                    return true;
                } catch (HPDException e2) {
                    log.warn(e2.getMessage(), e2);
                }
                return true;
            }

            if (ff == null) {
                if (isWarn) { log.warn("No pending session with id " + sessionId + "; ignoring finalize request."); }
                if (audit != null) { audit.addInfo("CANCELED because no pending sessionId " + sessionId); }
                return false;
            }

            try {
                if (isTrace) {
                    final StringBuilder strBld = new StringBuilder(128); 
                    strBld.append("finalize FileFamily priAddr=").append(ff.getPrimaryAddress().getAddress());
                    strBld.append("; secAddr=").append(ff.getSecondaryAddress().getAddress());
                    strBld.append("; regenId=").append(ff.getRegenRequestId());
                    strBld.append("; regenRequestTime=").append(ff.getRegenRequestTime());
                    log.trace(strBld);
                }
                if (audit != null) {
                    audit.addInfo("ff.getPrimaryAddress()", ff.getPrimaryAddress().toString());
                    audit.addInfo("ff.getSecondaryAddress()", ff.getSecondaryAddress().toString());
                    audit.addInfo("ff.getRegenRequestId()/regenId", ff.getRegenRequestId());
                    audit.addInfo("ff.getRegenRequestTime()", (ff.getRegenRequestTime() != null) ? Long.toString(ff.getRegenRequestTime()) : "null");
                }

                // Handle the previous version of the cache entry, if any
                final String prevVersion = FileFamily.getParamFileVersion(ff.getParamFile());
                // prevVersion comes from the live param file before it is replaced. With no
                // version, the whole live family is subtracted with no body count; otherwise only
                // the previous version's files are, with one entry if its body exists.
                if (ff.exists(false)) {
                    final int filesSizeInKb;
                    int bodyCount;

                    if (prevVersion == null) {
                        filesSizeInKb = ff.sizeInKb(false);
                        bodyCount = 0;
                    } else {
                        File[] prevFiles = ff.getFilesForPreviousVersion(prevVersion);
                        bodyCount = ff.getBodyFile(prevVersion).exists() ? 1 : 0;
                        filesSizeInKb = (int) Util.totalSizeOfFiles(prevFiles, true);
                    }

                    dbStore.minusPartialL2CacheCount(bodyCount, filesSizeInKb);

                    if (audit != null) { audit.addInfo("previous version found and will be removed"); }
                } else {
                    if (audit != null) { audit.addInfo("previous version not found"); }
                }

                // Variation files go first, then headers, body, access, params and regen. An
                // access file that already exists is kept and touched instead of replaced.
                if (ff.hasVariations()) {
                    replace(ff.getTmpVariationsFile(), ff.getVariationsFile());
                    replaceIfNotExist(ff.getTmpVariationsAccessFile(), ff.getVariationsAccessFile());
                    replace(ff.getTmpVariationsParamFile(), ff.getVariationsParamFile());
                }

                replace(ff.getTmpHeaderFile(), ff.getHeaderFile());
                replace(ff.getTmpBodyFile(),   ff.getBodyFile());
                replaceIfNotExist(ff.getTmpAccessFile(), ff.getAccessFile());
                replace(ff.getTmpParamFile(),  ff.getParamFile());
                replace(ff.getTmpRegenFile(),  ff.getRegenFile());

                // The previous version's body, header and regen files are deleted without counting
                // sizes; their sizes were already subtracted above when the family existed.
                if (prevVersion != null) {
                    //noinspection ResultOfMethodCallIgnored
                    remove(ff.getBodyFile(prevVersion), false);
                    //noinspection ResultOfMethodCallIgnored
                    remove(ff.getHeaderFile(prevVersion), false);
                    //noinspection ResultOfMethodCallIgnored
                    remove(ff.getRegenFile(prevVersion), false);
                }
                
                // Capture the regen elapse time stats
                final Long regenRequestTime = ff.getRegenRequestTime();

                // Time since regenerateCache sent the request, clamped at 0 and cast to int.
                // Example: sent at 1000 and finalized at 1750 gives 750 ms.
                if (regenRequestTime!=null) {
                    final long now = System.currentTimeMillis();
                    final int elapsedTime = (int) Math.max(0, now-regenRequestTime.longValue());
                    dbStore.addRegenElapsedTimeEntry(now, elapsedTime);
                }
                
                dbStore.addFinalizedOpCount();
                // The sequence id is written before the pending entry is finalized in the store.
                updateSequenceId(seqIdFile, sequenceId);

                PendingFinalizedEntry.finalize(cacheMgrInfo, dbStore, sessionId);

                if (audit != null) { audit.addInfo("DONE"); }
                return true;
            } catch (DataAccessException e) {
                throw new CacheMgrException(e);
            } catch (HPDException e) {
                throw new CacheMgrException(e.getMessage(), e);
            }
        } finally {
        	final long elapsedTime = System.currentTimeMillis() - startTime; 
            if (audit != null) {
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            NDC.pop();
            // Recorded from finally, including for refused or failed calls, so getWaitTimeForRegen
            // sees the slowest recent finalize.
            addFinalizeEventProcessingTime(elapsedTime);
        }
    }

    /**
     * Discards the pending temp files of a session and passes their freed size to
     * PendingFinalizedEntry.abort. A failed lookup and a missing session behave as in finalize,
     * except that the aborted counter is bumped.
     */
    public boolean abort(long sequenceId, SessionId sessionId)
        throws IOException, CacheMgrException
    {
        final long startTime = System.currentTimeMillis();
        NDC.push(sessionId.toString());
        AuditRecord audit = checkAudit();
        if (audit != null) { audit.setTitle("CacheWriterImpl.abort"); }

        try {
            if (isDebug) { log.debug("abort sequenceId: " + sequenceId + ", sessionId: " + sessionId); }
            if (audit != null) {
                audit.addInfo("sequenceId", Long.toString(sequenceId));
                audit.addInfo("sessionId", sessionId.toString());
            }

            verifyReadiness(audit);
            FileFamily ff;

            try {
                ff = PendingFinalizedEntry.get(cacheMgrInfo, sessionId);
            } catch (HPDException e) {
                final String logMsg = "Failed to locate pending entry files: " + e.getMessage();
                log.warn(logMsg, e);
                if (audit != null) { audit.addInfo(logMsg); }

                dbStore.addAbortedOpCount();

                try {
                    PendingFinalizedEntry.abort(cacheMgrInfo, dbStore, sessionId, 0);
                    return true;
                } catch (HPDException e2) {
                    log.warn(e2.getMessage(), e2);
                }

                return true;
            }

            if (ff == null) {
                if (isWarn) { log.warn("No pending session with id " + sessionId + "; ignoring abort request."); }
                if (audit != null) { audit.addInfo("CANCELED because no pending sessionId " + sessionId); }
                return false;
            }

            try {
                dbStore.addAbortedOpCount();
                updateSequenceId(seqIdFile, sequenceId);

                if (audit != null && audit.isDebug()) {
                	audit.addDebug("ff.getPrimaryAddress()", ff.getPrimaryAddress().toString());
                	audit.addDebug("ff.getSecondaryAddress()", ff.getSecondaryAddress().toString());
                    audit.addDebug("ff.getRegenRequestId()", ff.getRegenRequestId());
                    audit.addDebug("ff.getRegenRequestTime()", (ff.getRegenRequestTime() != null) ? Long.toString(ff.getRegenRequestTime()) : "null");
                }

                // removeFiles runs first with tempFiles and returnSize both true, so abort
                // receives the KB of the temp files just deleted.
                PendingFinalizedEntry.abort(cacheMgrInfo, dbStore, sessionId, removeFiles(ff, true, true));

                if (audit != null) { audit.addInfo("DONE"); }

                return true;
            } catch (HPDException e) {
                throw new CacheMgrException(e);
            } catch (DataAccessException e) {
                throw new CacheMgrException(e);
            }
        } finally {
        	final long elapsedTime = System.currentTimeMillis() - startTime;
            if (audit != null) {
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            NDC.pop();
            addAbortEventProcessingTime(elapsedTime);
        }
    }

    /**
     * Applies an update event to the committed entry at the address.
     * processInvalidateForUpdateRequest either shortens its expiry, scheduling regeneration when
     * responsibleForRegen, or removes it; eventQueueSize feeds getWaitTimeForRegen.
     */
    public void invalidateForUpdate(final long sequenceId, final SessionId sessionId, final CacheAddress address,
            boolean responsibleForRegen, long eventQueueSize)
        throws IOException, CacheMgrException
    {
        final long startTime = System.currentTimeMillis();
        NDC.push(sessionId.toString());
        final AuditRecord audit = checkAudit();

        try {
            if (isDebug) {
                log.debug(new StringBuilder(100)
                        .append("invalidateForUpdate sequenceId: ").append(sequenceId)
                        .append(", sessionId: ").append(sessionId)
                        .append(", address: ").append(address)
                        .append(", responsibleForRegen: ").append(responsibleForRegen)
                        .append(", eventQueueSize: ").append(eventQueueSize)
                );
            }
            if (audit != null) {
                audit.setTitle("CacheWriterImpl.invalidateForUpdate");
                audit.addInfo("sequenceId", Long.toString(sequenceId));
                audit.addInfo("sessionId", sessionId.toString());
                audit.addInfo("address", address.toString());
                audit.addInfo("responsibleForRegen", Boolean.toString(responsibleForRegen));
                audit.addInfo("eventQueueSize", Long.toString(eventQueueSize));
            }

            verifyReadiness(audit);
            final FileFamily ff = new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(), address, null);
            processInvalidateForUpdateRequest(audit, sequenceId, sessionId, ff, responsibleForRegen, eventQueueSize);
            dbStore.addInvalidatedForUpdateOpCount();

            updateSequenceId(seqIdFile, sequenceId);

            if (audit != null) { audit.addInfo("DONE"); }
        } finally {
            final long elapsedTime = System.currentTimeMillis() - startTime;
            if (audit != null) {
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            NDC.pop();
            addInvalidateForUpdateEventProcessingTime(elapsedTime);
        }
    }

    /**
     * Removes every committed file of the entry at the address, subtracts its count and size, then
     * records the sequence id.
     */
    public void invalidateForDelete(final long sequenceId, final SessionId sessionId, final CacheAddress address)
        throws IOException, CacheMgrException
    {
        final long startTime = System.currentTimeMillis();
        NDC.push(sessionId.toString());
        final AuditRecord audit = checkAudit();

        try {
            if (isDebug) {
                log.debug(new StringBuilder(100)
                        .append("invalideForDelete sequenceId: ").append(sequenceId)
                        .append(", sessionId: ").append(sessionId)
                        .append(", address: ").append(address)
                );
            }
            if (audit != null) {
                audit.setTitle("CacheWriterImpl.invalidateForDelete");
                audit.addInfo("sequenceId", Long.toString(sequenceId));
                audit.addInfo("sessionId", sessionId.toString());
                audit.addInfo("address", address.toString());
            }

            verifyReadiness(audit);
            final FileFamily ff = new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(), address, null);
            // The body is tested before removeFiles runs, as in clearEntry.
            dbStore.minusPartialL2CacheCount(ff.getBodyFile().exists() ? 1 : 0, removeFiles(ff, false, true));
            dbStore.addInvalidatedForDeleteOpCount();

            updateSequenceId(seqIdFile, sequenceId);

            if (audit != null) {
                audit.addInfo("DONE and ff scheduled to be removed");
                audit.addInfo("ff.getPrimaryAddress()", ff.getPrimaryAddress().toString());
                audit.addInfo("ff.getSecondaryAddress()", ff.getSecondaryAddress().toString());
            }
        } finally {
        	final long elapsedTime = System.currentTimeMillis() - startTime; 
            if (audit != null) {
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            NDC.pop();
            addInvalidateForDeleteEventProcessingTime(elapsedTime);
        }
    }

    /**
     * True while the plugin MBean factory thread holds its active permit.
     */
    public boolean isPluginMBeanProxyHost()
        throws IOException, CacheMgrException
    {
        return pluginMBeanFactoryThreadActive.availablePermits() == 0;
    }

    /**
     * True while the cache MBean factory thread holds its active permit.
     */
    public boolean isCacheMBeanProxyHost()
        throws IOException, CacheMgrException
    {
        return cacheMBeanFactoryThreadActive.availablePermits() == 0;
    }

    public long getSubmittedCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.SUBMIT);
    }

    public long getFinalizedCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.FINALIZE);
    }

    public long getAbortedCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.ABORT);
    }

    public long getInvalidatedForDeleteCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE);
    }

    public long getInvalidatedForUpdateCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE);
    }

    public long getRegeneratedCount()
        throws IOException, CacheMgrException
    {
        return dbStore.getCMOpCounts(L2CacheOpCountInfo.OP.REGENERATE);
    }

    public void resetStats()
        throws IOException, CacheMgrException
    {
        AuditRecord audit = checkAudit();
        try {
            if (isDebug) { log.debug("resetStats"); }
            if (audit != null) { audit.setTitle("CacheWriterImpl.resetStats"); }

            dbStore.resetCMOpCounts();

            if (audit != null) { audit.addInfo("DONE"); }
        } finally {
            emitAuditRecord(audit);
        }
    }

    /**
     * Keeps an existing target, only setting its modification time to now, and deletes the new
     * source; otherwise it falls back to a normal replace.
     */
    private void replaceIfNotExist(final File source, final File target) {
        if (target.exists()) {
            target.setLastModified(System.currentTimeMillis()); // touches the existing target
            //noinspection ResultOfMethodCallIgnored
            remove(source, false);
        } else {
            replace(source, target);
        }
    }

    /**
     * A missing source is ignored. If the old target cannot be deleted, or the rename fails, the
     * pair is queued in the store for a later attempt and the source file stays.
     */
    private void replace(final File from, final File to) {
        if (from != null && from.exists()) {
            if (to.exists() && !to.delete()) {
                fileOpsLog.error("Unable to remove " + to.getAbsolutePath() + " prior to rename; scheduling for later attempt");
                dbStore.addRenameFileEntry(from, to);
            } else if (!from.renameTo(to)) {
                fileOpsLog.error("Unable to rename " + from.getAbsolutePath() + " to " + to.getAbsolutePath() + "; scheduling for later attempt");
                dbStore.addRenameFileEntry(from, to);
            }
        }
    }

    /**
     * Deletes the temp or committed files of the family. Returns their total size in KB when
     * returnSize is set and 0 otherwise; a null family yields 0.
     */
    private int removeFiles(final FileFamily ff, final boolean tempFiles, final boolean returnSize) {
        int totalSizeInKb = 0;
        if (ff != null) {
            File[] files = ff.getFiles(tempFiles);

            for (File file : files) {
                totalSizeInKb += remove(file, returnSize);
            }
        }
        return totalSizeInKb;
    }

    /**
     * Size is read before deleting and returned even if the delete fails. Such a file is queued as
     * obsolete, and callers subtract its size as if it were gone.
     */
    private int remove(final File f, final boolean returnSize) {
        int sizeInKb = 0;
        if (f != null && f.exists()) {
            if (returnSize) {
                sizeInKb = Util.roundToKb(f.length());
            }
            if (!f.delete()) {
                fileOpsLog.error("Unable to remove " + f.getAbsolutePath() + "; scheduling for later attempt");
                dbStore.addObsoleteFileEntry(f);
            }
        }
        return sizeInKb;
    }

    /**
     * The stream is closed in finally so a failed write does not leave the file open.
     */
    private static void storeTempGeneratedBody(final FileFamily ff, final byte[] page)
        throws IOException
    {
        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(ff.getTmpBodyFile()));
            os.write(page);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    private static void storeTempGeneratedHeaders(final FileFamily ff, final HeaderMap headerMap)
        throws IOException
    {
        headerMap.save(ff.getTmpHeaderFile());
    }

    /**
     * Passes null for the variations file when the signature has none; the temp regen file is
     * passed in both cases.
     */
    private static void storeTempVariationInfo(final FileFamily ff, final RequestSignature requestSignature)
        throws IOException
    {
        requestSignature.saveVariationInfo(requestSignature.hasVariations() ? ff.getTmpVariationsFile() : null,
                                           ff.getTmpRegenFile());
    }

    /**
     * With variations, params are saved twice: to the variations param file with false and to the
     * entry's param file with true.
     */
    private static void storeTempCacheControlParams(final FileFamily ff, final CacheControlParams params)
        throws IOException
    {
        if (ff.hasVariations()) {
            params.save(ff.getTmpVariationsParamFile(), false);
        }
        params.save(ff.getTmpParamFile(), true);
    }

    /**
     * Access files are written empty; the variations access file only exists for entries with
     * variations.
     */
    private static void storeTempAccessFile(final FileFamily ff)
        throws IOException
    {
        if (ff.hasVariations()) {
            Util.writeFile("", ff.getTmpVariationsAccessFile());
        }
        Util.writeFile("", ff.getTmpAccessFile());
    }

    /**
     * Sets the fields that every later step relies on and creates the cache root; an HPDException
     * is logged and rethrown as CacheMgrException.
     */
    private void setCacheMgrInfo(final CacheManagerConfigInfo cacheMgrInfo)
        throws CacheMgrException
    {
        try {
    	    this.cacheMgrInfo = cacheMgrInfo;	
            config = cacheMgrInfo.getConfig();
            cacheMgrName = cacheMgrInfo.getName();
            cacheRoot = cacheMgrInfo.getCacheRootFile();
            ConfigUtil.mkdir(cacheRoot);
        } catch(HPDException e) {
            log.error(e.getMessage(), e);
            throw new CacheMgrException(e);
        }
    }
    
    private void setDbStore(final CacheWriterDBStore dbStore) {
        this.dbStore = dbStore;
    }

    private void setTxManager(final DataSourceTransactionManager txManager) {
        this.txManager = txManager;
    }

    /**
     * Target time for a heartbeat retry, null when none is pending; read and written under the
     * heartbeatFile monitor.
     */
    private Long newHeartbeatTime = null;
    /**
     * Counts failed retries to rate-limit the warning; it is set negative after a warning so the
     * next one waits.
     */
    private Integer repeatUpdateHeartbeatCount = 0;
    /**
     * Timer task that retries setting the heartbeat timestamp. It stops once the file already has
     * a time at or past the target, reschedules itself after 100 ms on failure, and logs fatally
     * without rescheduling when the file is not writable.
     */
    private class HeartbeatFileUpdateTimerTask extends TimerTask
    {
        public void run() {
            synchronized(heartbeatFile) {
                if (newHeartbeatTime != null) {
                    if (heartbeatFile.canWrite()) {
                        long lastModTime = heartbeatFile.lastModified();
                        // A file already at or past the target means the retry is obsolete, so the
                        // pending state is cleared.
                        if (lastModTime < newHeartbeatTime) {
                            long newModTime = newHeartbeatTime;
                            boolean heartBeatUpdated = heartbeatFile.setLastModified(newModTime);
                            if (heartBeatUpdated) {
                                newHeartbeatTime = null;
                                repeatUpdateHeartbeatCount = 0;

                                if (isWarn) {
                                    StringBuilder msg = new StringBuilder(128);
                                    long modTimeDiff  = newModTime - lastModTime;

                                    msg.append("heartBeat update retry succeed in changing timestamp from ").append(lastModTime).append(" to ").append(newModTime);
                                    msg.append(" (diff:").append(modTimeDiff).append(')');

                                    log.warn(msg);
                                }
                            } else {
                                final long delay = 100;

                                if (isWarn) {
                                    // Warns on the second failure, then sets the counter to
                                    // -15000/100 = -150, so the next warning needs 152 more
                                    // failures, about 15 seconds at 100 ms each. Counting happens
                                    // only when WARN is enabled.
                                    if ((repeatUpdateHeartbeatCount = repeatUpdateHeartbeatCount + 1) > 1) {
                                        StringBuilder msg = new StringBuilder(128);
                                        long modTimeDiff  = newModTime - lastModTime;

                                        msg.append("heartBeat update FAILED in changing timestamp from ").append(lastModTime).append(" to ").append(newModTime);
                                        msg.append(" (diff:").append(modTimeDiff).append(')');
                                        msg.append("; scheduled to retry");

                                        log.warn(msg);

                                        repeatUpdateHeartbeatCount = -15000/(int)delay;
                                    }
                                }
                                timer.schedule(new HeartbeatFileUpdateTimerTask(), delay);
                            }
                        } else {
                            newHeartbeatTime = null;
                            repeatUpdateHeartbeatCount = 0;
                        }
                    } else {
                        // No reschedule here, so newHeartbeatTime stays set until a later failed
                        // reportHeartbeat replaces it and schedules a new task.
                        log.fatal("heartBeat update FAILED: NO WRITE PERMISSION ON " + heartbeatFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Daemon timer, so pending retries do not keep the JVM alive; finalize cancels it.
     */
    private Timer timer = new Timer("Timer-CacheWriterImpl", true);

    /**
     * Bumps the heartbeat file's modification time, or creates the file holding the heartbeat
     * interval if it is absent. A failed update is handed to the timer task for retry.
     */
    private void reportHeartbeat(final AuditRecord audit)
            throws CacheMgrException {
        if (heartbeatFile.exists()) {
            final long lastModTime = heartbeatFile.lastModified();
            final long currTime = System.currentTimeMillis();
            // Keeps the timestamp strictly increasing even when the clock is behind the file: last
            // 1000 and now 999 give 1001.
            final long newModTime = (currTime > lastModTime) ? currTime : lastModTime+1;
            final boolean heartBeatUpdated = heartbeatFile.setLastModified(newModTime);

            if ((audit != null) || isDebug) {
                StringBuilder msg = new StringBuilder(128);
                long modTimeDiff = newModTime - lastModTime;

                msg.append(heartBeatUpdated ? "heartBeat update succeed in " : "heartBeat update FAILED in ");

                msg.append("changing timestamp from ").append(lastModTime).append(" to ").append(newModTime);
                msg.append(" (diff:").append(modTimeDiff).append(')');

                if (!heartbeatFile.canWrite()) {
                    msg.append("; NO WRITE PERMISSION ON ").append(heartbeatFile.getAbsolutePath());
                }

                if (!heartBeatUpdated) {
                    msg.append("; scheduled to retry update");
                }

                if (isDebug) {
                    log.debug(msg);
                }

                if (audit != null) {
                    audit.addDebug(msg.toString());
                }
            }

            // Under the monitor, replaces any pending target and resets the counter before
            // scheduling a first retry after 32 ms.
            if (!heartBeatUpdated) {
                synchronized(heartbeatFile) {
                    newHeartbeatTime = newModTime;
                    repeatUpdateHeartbeatCount = 0;
                    timer.schedule(new HeartbeatFileUpdateTimerTask(), 32);
                }
            }
        } else {
            PrintStream ps = null;
            try {
                ps = new PrintStream(new FileOutputStream(heartbeatFile));
                ps.println(cacheMgrInfo.getCache().getHeartbeatInterval());
                ps.close();
                ps = null;
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new CacheMgrException(e.getMessage(), e);
            } finally {
                if (ps != null) {
                    ps.close();
                }
            }
        }
    }

    // used to synchronize on access to seqIdFile
    private static synchronized void updateSequenceId(final File seqIdFile, final long sequenceId)
            throws CacheMgrException {
        // Each call truncates and rewrites the file with one id. An IOException is only warned, so
        // a lost write does not fail the event.
        PrintStream ps = null;
        try {
            ps = new PrintStream(new FileOutputStream(seqIdFile));
            ps.println(sequenceId);
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
        } finally {
            if (ps != null) {
                ps.close();
            }
        }
    }

    /**
     * Decides how an update event affects an existing entry from three inputs: regen (from the
     * entry's policy, and false without a regen file), responsibleForRegen and staleAllowed. An
     * IOException or ParseException while reading the entry's files deletes the whole entry
     * instead.
     */
    private void processInvalidateForUpdateRequest(AuditRecord audit,
                                                   final long sequenceId, final SessionId sessionId,
                                                   final FileFamily ff, final boolean responsibleForRegen, final long eventQueueSize)
        throws CacheMgrException
    {
        Exception fatalException = null;
        try {
            final boolean regen;
            boolean issueRegenRequest;
            boolean removeExistingCache;
            boolean lowerExpirationTime;
            final boolean staleAllowed;
            // Entries with variations keep their params in the variations param file.
            final File paramFile = ff.hasVariations() ? ff.getVariationsParamFile()
                                                      : ff.getParamFile();
            StandardCacheControlParams cacheCtrl = null;

            // Without a param file cacheCtrl stays null, which later counts as stale allowed and
            // as regen policy never.
            if (paramFile.exists()) {
                cacheCtrl = new StandardCacheControlParams();
                cacheCtrl.restore(paramFile);
            } else {
                final String logMsg = "paramFile " + paramFile.getAbsolutePath() + " does not exist";
                if (isTrace) { log.trace(logMsg); }
                if (audit != null) { audit.addInfo(logMsg); }
            }

            final RequestSignature rs = ff.checkRegenFile();
            
            if (rs != null) {
                regen = isRegenQualified(audit, paramFile, cacheCtrl);
            } else {
                regen = false;
                final String logMsg = "regen option for " + paramFile.getAbsolutePath() + " is off because RequestSignature is null";
                if (isTrace) { log.trace(logMsg); }
                if (audit != null) { audit.addInfo(logMsg); }
            }

            // Based on {regen, responsibleForRegen} figure out how to handle this invalidate for update request
            lowerExpirationTime  = false;
            removeExistingCache  = false;
            issueRegenRequest    = false;
            Long waitTimeForRegen = null;
            // Missing params default to allowing stale content.
            staleAllowed = (cacheCtrl == null) || cacheCtrl.getStalePolicy();

            String logMsg;
            if (staleAllowed) {
                logMsg = "cache is allowed to be served stale because cacheCtrl" + ((cacheCtrl == null) ? "=null" : ".getStalePolicy()=T");
            } else {
                logMsg = "cache is not allowed to be served stale because cacheCtrl<>null and cacheCtrl.getStalePolicy()=F";
            }
            if (isTrace) { log.trace(logMsg); }
            if (audit != null) { audit.addInfo(logMsg); }

            // Outcome table: regen true lowers the expiry, and also schedules a regen request when
            // responsibleForRegen; regen false removes the entry. staleAllowed changes only the
            // logged wording, not the flags.
            if (responsibleForRegen) {
                if (regen) {
                    // lower the expiration time and regenerate the cache
                    if (staleAllowed) {
                        lowerExpirationTime  = true;
                        issueRegenRequest    = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            // waitTimeForRegen is computed here only for the message; otherwise
                            // imposeExpDateOnInvalidatedCache computes it.
                            if (waitTimeForRegen == null) {
                                waitTimeForRegen = getWaitTimeForRegen(eventQueueSize);
                            }

                            sb.append("process regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; lower the expiration time of cache if needed to ");
                            sb.append(waitTimeForRegen);
                            sb.append("ms from now before regeneration because responsibleForRegen=T and regen=T and staleAllowed=T");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    } else {
                        lowerExpirationTime  = true;
                        issueRegenRequest    = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            if (waitTimeForRegen == null) {
                                waitTimeForRegen = getWaitTimeForRegen(eventQueueSize);
                            }

                            sb.append("process regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; lower the expiration time of cache if needed to ");
                            sb.append(waitTimeForRegen);
                            sb.append("ms from now before regeneration because responsibleForRegen=T and regen=T and staleAllowed=F");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    }
                } else {
                    // remove the cache because we'll not generate the cache
                    if (staleAllowed) {
                        removeExistingCache = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; remove cache because responsibleForRegen=T and regen=F and staleAllowed=T");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    } else {
                        removeExistingCache  = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; remove cache because responsibleForRegen=T and regen=F and staleAllowed=F");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    }
                }
            } else {
                if (regen) {
                    // make sure that the cache is not served beyond the regeneration time
                    if (staleAllowed) {
                        lowerExpirationTime  = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            if (waitTimeForRegen == null) {
                                waitTimeForRegen = getWaitTimeForRegen(eventQueueSize);
                            }

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; lower the expiration time of cache if needed to ");
                            sb.append(waitTimeForRegen);
                            sb.append("ms from now because responsibleForRegen=F and regen=T and staleAllowed=T");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    } else {
                        lowerExpirationTime  = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            if (waitTimeForRegen == null) {
                                waitTimeForRegen = getWaitTimeForRegen(eventQueueSize);
                            }

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; lower the expiration time of cache if needed to ");
                            sb.append(waitTimeForRegen);
                            sb.append("ms from now because responsibleForRegen=F and regen=T and staleAllowed=F");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    }
                } else {
                    // remove the cache
                    if (staleAllowed) {
                        removeExistingCache = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; remove cache because responsibleForRegen=F and regen=F and staleAllowed=T");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    } else {
                        removeExistingCache = true;

                        if ((audit != null) || isDebug) {
                            final StringBuilder sb = new StringBuilder(256);

                            sb.append("no regen request for cache includes ");
                            sb.append(paramFile.getAbsolutePath());
                            sb.append("; remove cache because responsibleForRegen=F and regen=F and staleAllowed=F");

                            if (isDebug) { log.debug(sb); }
                            if (audit != null) { audit.addInfo(sb.toString()); }
                        }
                    }
                }
            }

            // The asserts state the invariant of the table above: exactly one of lowering the
            // expiry and removal is chosen.
            if (lowerExpirationTime) {
                assert !removeExistingCache : "removeExistingCache should not be true";
                imposeExpDateOnInvalidatedCache(audit, ff, paramFile, cacheCtrl, eventQueueSize, waitTimeForRegen);
            } else {
                assert removeExistingCache : "removeExistingCache should be true";
                dbStore.minusPartialL2CacheCount(ff.getBodyFile().exists() ? 1 : 0,
                                                    removeFiles(ff, false, true));
                if (audit != null && audit.isDebug()) { audit.addDebug("current ff scheduled to be removed"); }
            }

            // The regen task runs asynchronously; the session id becomes the regen id that submit
            // later reads from the X-Vgn-HPD-Regen-Id header.
            if (issueRegenRequest) {
                if (rs != null) {
                    logMsg = "schedules regen request regenId=[" + sessionId.toString() + "]";
                    if (isDebug) { log.debug(logMsg); }
                    if (audit != null) { audit.addInfo(logMsg); }
                    regenerateCache(sessionId, rs, ff);
                } else {
                    logMsg = "no regen request because RequestSignature is null";
                    if (isDebug) { log.debug(logMsg); }
                    if (audit != null) { audit.addInfo(logMsg); }
                }
            }
        } catch (IOException e) {
            fatalException = e;
        } catch (ParseException e) {
            fatalException = e; 
        }
 
        // Counts and files are removed after a fatal read error; a failure of this cleanup is only
        // warned.
        if (fatalException != null) {
            StringBuilder strBld = new StringBuilder(256);
            strBld.append("sessionId: ").append(sessionId.toString()).append(" ; ");
            strBld.append("deleting cache because of fatal exception: ").append(fatalException.getMessage());
            log.error(strBld.toString(), fatalException);
            if (audit != null) { audit.addInfo(strBld.toString()); }
            try {
                dbStore.minusPartialL2CacheCount(ff.getBodyFile().exists() ? 1 : 0, removeFiles(ff, false, true));
            } catch (Throwable t) {
                log.warn(t.getMessage(), t);
            }
        }
    }

    /**
     * Policy 0, a missing param file or a non-positive auto-generation mark disables regen, and -1
     * enables it. Any other value (auto) allows regen while the sample is smaller than the
     * configured sample size, and after that only for entries whose param file was modified at or
     * after the threshold from getMinLastAccessTimeForRegen.
     */
    private boolean isRegenQualified(final AuditRecord audit, final File paramFile, final StandardCacheControlParams cacheCtrl) {
        final int regenPolicy = (cacheCtrl != null) ? cacheCtrl.getRegenPolicy() : 0;
        final boolean regen;
        String logMsg;

        if ((regenPolicy == 0) ||
            (cacheMgrInfo.getCache().getAutoGenerationMark() <= 0)) {
            regen = false;
            if (paramFile.exists()) {
                logMsg = "regen option for " + paramFile.getAbsolutePath() + " is never regen";
            } else {
                logMsg = "default regen option is never regen";
            }
        } else if (regenPolicy == -1) {
            regen = true;
            logMsg = "regen option for " + paramFile.getAbsolutePath() + " is always regen";
        } else {
            // auto regen policy
            if (cacheSample.size() < cacheMgrInfo.getCache().getCacheFileMgrDaemonSampleSize()) {
                regen = true;
                logMsg = "regen option for " + paramFile.getAbsolutePath() + " is on because number of cache entries less than cache sample size requested";
            } else {
                final long minLastAccessTimeForRegen = getMinLastAccessTimeForRegen();
                if (paramFile.lastModified() >= minLastAccessTimeForRegen) {
                    regen = true;
                    logMsg = "regen option for " + paramFile.getAbsolutePath() + " is on because paramFile.lastModified() >= " + minLastAccessTimeForRegen;
                } else {
                    regen = false;
                    logMsg = "regen option for " + paramFile.getAbsolutePath() + " is off because paramFile.lastModified() < " + minLastAccessTimeForRegen;
                }
            }
        }
        if (isTrace) { log.trace(logMsg); }
        if (audit != null) { audit.addInfo(logMsg); }
        return regen;
    }

    /**
     * Takes the sample timestamp at the auto-generation-mark percent position. Example: 101
     * samples and mark 20 give index 100*20/100 = 20. An index out of range, from an empty sample
     * or a mark above 100, falls back to now minus the max wait for regen.
     */
    private long getMinLastAccessTimeForRegen() {
        long autoRegMark;
        try {
            autoRegMark = cacheSample.get(Math.max(cacheSample.size()-1, 0) *
                    cacheMgrInfo.getCache().getAutoGenerationMark() / 100).getTimestamp();
        } catch (IndexOutOfBoundsException e) {
            autoRegMark = System.currentTimeMillis() - cacheMgrInfo.getCache().getInvalidatedCacheMaxWaitForRegen();
            if (isTrace) { log.trace("setting autoRegMark to " + autoRegMark + "ms", e); }
        }
        return autoRegMark;
    }

    /**
     * Shortens the expiry in the param file to now + waitTimeForRegen; if saving fails, the entry
     * is cleared instead. Does nothing when the params or the param file are missing.
     */
    private void imposeExpDateOnInvalidatedCache(final AuditRecord audit,
                                                 final FileFamily ff, final File paramFile, final StandardCacheControlParams cacheCtrl,
                                                 final long eventQueueSize, Long waitTimeForRegen)
        throws IOException, CacheMgrException
    {
        if ((cacheCtrl != null) && paramFile.exists()) {
            final Date currExpDate = cacheCtrl.getExpiration(); 

            if (waitTimeForRegen == null) {
                waitTimeForRegen = getWaitTimeForRegen(eventQueueSize);
            }

            final Date proposedExpDate = new Date(System.currentTimeMillis() + waitTimeForRegen.longValue());

            // Only ever shortens. An entry expiring in an hour is cut to now + waitTimeForRegen,
            // while one already due sooner keeps its date. An entry without a date already counts
            // as expired and is left so.
            if ((currExpDate != null) && (proposedExpDate.compareTo(currExpDate) < 0)) {
                try {
                    cacheCtrl.setExpiration(proposedExpDate);
                    cacheCtrl.save(paramFile, true);
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                    final String logMsg = "Delete the cache entry because we failed to change the expiration time in " + paramFile.getAbsolutePath();
                    if (isTrace) { log.trace(logMsg); }
                    if (audit != null) { audit.addInfo(logMsg); }
                    clearEntry(audit, ff);
                }
            }
        } else {
            final String logMsg = "imposeExpDateOnInvalidatedCache does not need to do anything because cache does not exist";
            if (isTrace) { log.trace(logMsg); }
            if (audit != null) { audit.addDebug(logMsg); }
        }
    }

    private ClusterService clusterService;
    /**
     * Built on first use from the page generator service pattern and aliases, then kept in the
     * field.
     */
    private ClusterService getClusterService() {

        if (clusterService == null) {
            SimpleClusterService service = new SimpleClusterService();
            service.setServicePattern(Util.getServicePattern(config.getConfigServer().getPageGeneratorServicePattern(), config));
            service.setAddresses(config.getPageGenerator().getCmAliases());
            this.clusterService = service;
        }

        return clusterService;
    }

    /**
     * Response codes meaning the regen target is gone; the entry is cleared when one of them comes
     * back.
     */
    private static final int[] DELETE_CACHE_HTTP_STATUS_CODES = new int[] {HttpStatus.SC_NOT_FOUND};
    /**
     * Submits a task that sends a GET for the signature's request to a page generator URL from the
     * cluster service, tagged with the regen time and id headers that submit reads. It tries
     * further service URLs until a response arrives or max(wait for regen, 15000) ms have passed.
     */
    private void regenerateCache(final SessionId sessionId, final RequestSignature rs, final FileFamily ff) {
        final Runnable task = new Runnable() {
            public void run() {
                final long startTime = System.currentTimeMillis();
                final String sessionIdStr = sessionId.toString();
                NDC.push(sessionIdStr);
                AuditRecord audit = checkAudit();

                if (audit != null) {
                    audit.setTitle("CacheWriterImpl.regenerateCache");
                    audit.addInfo("sessionId/regenId", sessionIdStr);
                    audit.addInfo("rs.getUri()", rs.getUri());
                    if (audit.isDebug()) {
                        audit.addDebug("rs.getKey()", rs.getKey());
                        audit.addDebug("rs.getPrimaryAddress()", (rs.getPrimaryAddress() != null) ? rs.getPrimaryAddress().toString() : "null");
                        audit.addDebug("rs.getSecondaryAddress()", (rs.getSecondaryAddress() != null) ? rs.getSecondaryAddress().toString() : "null");
                        audit.addDebug("rs.getRegenUri()", rs.getRegenUri());
                        audit.addDebug("rs.getVariationsKey()", rs.getVariationsKey());
                        audit.addDebug("ff.getPrimaryAddress()", ff.getPrimaryAddress().toString());
                        audit.addDebug("ff.getSecondaryAddress()", ff.getSecondaryAddress().toString());
                    }

                    // The opening record is emitted at once and dropped, so each attempt below
                    // builds its own.
                    emitAuditRecord(audit);
                    audit = null;
                }

                try {
                    int responseCode = -1;
                    // Example: a configured wait of 5000 ms still allows 15000 ms of attempts.
                    final long maxTimeAllowed = Math.max(cacheMgrInfo.getCache().getInvalidatedCacheMaxWaitForRegen(), 15000);
                    final long giveUpTime = System.currentTimeMillis() + maxTimeAllowed;

                    do {
                        try {
                            final String serviceUrl = getClusterService().getServiceUrl();
                            final URL url = new URL(serviceUrl);
                            final GetMethod getMethod = rs.getMethod(url.getProtocol(), url.getHost(), url.getPort());

                            // submit reads these back, uses the time for the regen latency stat
                            // and strips both headers.
                            getMethod.setRequestHeader("X-Vgn-HPD-Regen", Long.toString(System.currentTimeMillis()));
                            getMethod.setRequestHeader("X-Vgn-HPD-Regen-Id", sessionIdStr);

                            try {
                                String uriStr = getMethod.getURI().toString();
                                String logMsg = "sending regen request to " + uriStr;
                                if (isTrace) { log.trace(logMsg); }
                                audit = checkAudit();
                                if (audit != null) {
                                    if (audit.isDebug()) {
                                        audit.setTitle("CacheWriterImpl.regenerateCache");
                                        audit.addDebug("regenId", sessionIdStr);
                                        audit.addDebug(logMsg);
                                        emitAuditRecord(audit);
                                    }
                                    audit = null;
                                }

                                responseCode = httpClient.executeMethod(getMethod);

                                audit = checkAudit();
                                if (audit != null) {
                                    audit.setTitle("CacheWriterImpl.regenerateCache");
                                    audit.addInfo("regenId", sessionIdStr);
                                    audit.addInfo("uri", uriStr);
                                }

                                boolean responseCodeReported = false;
                                if (responseCode != HttpStatus.SC_OK) {
                                    for (int code : DELETE_CACHE_HTTP_STATUS_CODES) {
                                        if (responseCode == code) {
                                            logMsg = "removing current cache because responseCode=" + responseCode;
                                            if (isTrace) { log.trace(logMsg); }
                                            if (audit != null) { audit.addInfo(logMsg); }
                                            responseCodeReported = true;
                                            clearEntry(audit, ff);
                                            break;
                                        }
                                    }
                                }
                                if (!responseCodeReported) {
                                    if (isTrace) { log.trace("responseCode=" + responseCode); }
                                    if (audit != null) { audit.addDebug("responseCode", Integer.toString(responseCode)); }
                                }
                            } catch (Exception e) {
                                // A failed request marks this URL as failed in the cluster
                                // service, and continue jumps to the deadline check for another
                                // attempt.
                                clusterService.failServiceUrl(serviceUrl, e);
                                continue;
                            } finally {
                                // Per-attempt records are emitted only at debug level or for a
                                // non-200 code.
                                if (audit != null) {
                                    if (audit.isDebug() || (responseCode != HttpStatus.SC_OK)) {
                                        emitAuditRecord(audit);
                                    }
                                    audit = null;
                                }
                                try {
                                    getMethod.releaseConnection();
                                } catch (Exception ignore) {}

                                // Counted as regenerated whenever a response arrived, whatever its
                                // code.
                                if (responseCode != -1) {
                                    dbStore.addRegeneratedOpCount();
                                }
                            }

                            // Any response, even an error code, ends the retry loop.
                            break;
                        } catch (IOException e) {
                            // An IOException from getting the service URL or building the request
                            // is logged, and the loop retries until the deadline.
                            log.error(e.getMessage(), e);
                        }
                    } while (System.currentTimeMillis() < giveUpTime);

                    audit = checkAudit();
                    if ((audit != null) || isDebug) {
                        if (audit != null) {
                            audit.setTitle("CacheWriterImpl.regenerateCache");
                            audit.addInfo("regenId", sessionIdStr);
                        }
                        if (responseCode == HttpStatus.SC_OK) {
                            String logMsg = "DONE";
                            if (isDebug) { log.debug(logMsg); }
                            if (audit != null) { audit.addInfo(logMsg); }
                        } else {
                            String logMsg = "give up regeneration call after unsucessfully tried for " + maxTimeAllowed + "ms";
                            if (isDebug) { log.debug(logMsg); }
                            if (audit != null) { audit.addInfo(logMsg); }
                        }
                    }
                } finally {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if (audit != null) {
                        audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                        emitAuditRecord(audit);
                    }
                    NDC.pop();
                }
            }
        };
         
        // With CallerRunsPolicy a saturated pool runs the task on this thread, so the invalidate
        // call then waits for the regeneration; other submission errors are only logged.
        try {
            regenExecSrv.execute(task);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Returns an <code>AuditRecord</code> object if
     * {@code auditLogger.isDebugEnabled() || auditLogger.isInfoEnabled() || log.isDebugEnabled()},
     * {@code null} otherwise.
     * @return an <code>AuditRecord</code> object if
     * {@code auditLogger.isDebugEnabled() || auditLogger.isInfoEnabled() || log.isDebugEnabled()},
     * {@code null} otherwise.
     */
    private static AuditRecord checkAudit() {
        return checkAudit(auditLogger);
    }

    /**
     * Returns an <code>AuditRecord</code> object if
     * {@code logger.isDebugEnabled() || logger.isInfoEnabled() || log.isDebugEnabled()},
     * {@code null} otherwise.
     * @return an <code>AuditRecord</code> object if
     * {@code logger.isDebugEnabled() || logger.isInfoEnabled() || log.isDebugEnabled()},
     * {@code null} otherwise.
     */
    private static AuditRecord checkAudit(Logger logger) {
        if (logger.isDebugEnabled()) {
            return new AuditRecord(AuditRecord.Level.DEBUG);
        } else if (logger.isInfoEnabled()) {
            return new AuditRecord(AuditRecord.Level.INFO);
        } else if (log.isDebugEnabled()) {
            return new AuditRecord(AuditRecord.Level.DEBUG);
        }
        return null;
    }

    private static void emitAuditRecord(AuditRecord audit) {
        emitAuditRecord(audit, auditLogger);
    }

    /**
     * Writes the record to the given logger and again to the class logger; a null record is
     * ignored.
     */
    private static void emitAuditRecord(AuditRecord audit, Logger logger) {
        if (audit == null) {
            return;
        }

        audit.emit(logger);
        audit.emit(log);
    }

}
