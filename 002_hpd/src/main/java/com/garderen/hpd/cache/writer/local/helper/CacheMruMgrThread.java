package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.cache.wsplugins.CacheReaderPluginProxy;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.config.PageGenConfigInfo;
import com.garderen.hpd.config.Protocol;
import com.garderen.hpd.config.Socket;
import com.garderen.hpd.jmx.RuntimeJmxClient;
import com.garderen.hpd.util.Util;
import com.garderen.hpd.util.concurrent.HpdThread;

import java.io.File;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * CacheMruMgrThread class.
 * 
 * Periodically collects the MRUs of the cache readers of one cache and
 * operates with the shared MRU DB and the shared cacheMruAccessLock.
 */
public final class CacheMruMgrThread implements Runnable
{
    private static final Logger log = Logger.getLogger(CacheMruMgrThread.class);
    
    /**
     * Each MRU row holds the address at index 0, the last access time as a decimal millisecond
     * string at 1 and the entry type at 2. The plugin path and the JMX path both read rows this
     * way.
     */
    private static final int MRU_ADDR_IDX = 0;
    private static final int MRU_TIME_IDX = 1;
    private static final int MRU_TYPE_IDX = 2; 

    /**
     * Integer.MAX_VALUE asks every reader for its whole MRU list rather than a bounded slice.
     */
    private int mruReqSize = Integer.MAX_VALUE;
    private Semaphore semaphore;
    private Semaphore cacheMruAccessLock;
    
    private CacheManagerConfigInfo cacheMgrInfo = null;
    private CacheMruMgrDBStore cacheMruMgrDbStore = null;
    
    /**
     * This count is static, so every instance's run changes it. It only feeds trace logging.
     */
    private static int numInstances = 0;
    
    // Address:lastAccessTime pairs whose lastModificationTime needs to be
    // updated at the end of the current cycle.
    private Map<String, Long> mruUpdateCandidates = new ConcurrentHashMap<String, Long>();
    
    // this constructor takes in the Semaphore that will become released once this
    // thread is complete, as well as the cacheMruAccessLock, and cacheMgrInfo
    public CacheMruMgrThread(
                Semaphore semaphore, 
                Semaphore cacheMruAccessLock, 
                CacheManagerConfigInfo cacheMgrInfo) 
                throws CacheMgrException
    {
        this.semaphore = semaphore;
        this.cacheMruAccessLock = cacheMruAccessLock;
        this.cacheMgrInfo = cacheMgrInfo;
        
        // A missing cache, cache name or config fails here in the constructor, before any run
        // cycle starts.
        this.cacheConfigInfo = cacheMgrInfo.getCache();
        if (cacheConfigInfo == null) {
            throw new CacheMgrException("cacheMgrInfo.getCache() returns NULL");
        }
        
        this.cacheName = cacheConfigInfo.getName();
        if (cacheName == null) {
            throw new CacheMgrException("cacheConfigInfo.getName() returns NULL");
        }
        
        this.config = cacheMgrInfo.getConfig();
        if (config == null) {
            throw new CacheMgrException("cacheMgrInfo.getConfigInfo() returns NULL");
        }
    } 

    /**
     * Run the thread
     */
    public void run() 
    {
        // Starting at 0 lets the first cycle that has no readers log its warning at once.
        long noCacheReaderErrorLastReportTime = 0;
        
        numInstances++;

        try {
            
            if (log.isTraceEnabled()) {
                log.trace("instance(s) running " + numInstances);
            }
            
            while (true) {
                try {
                    // Readers are looked up again on every cycle, so a reader added to or removed
                    // from the config takes effect on the next cycle.
                    initEnv();
                    
                    // establish the lastModificationTime update framework
                    startFileModTimeUpdateTimerTask();

                    // if no cache readers are configured, then it doesn't make sense to do any
                    // processing here: do error reporting then go to sleep
                    if ((cacheReaderPluginList.size() <= 0) && (cacheReaderServletList.size() <= 0)) {
                        // report at most once an hour
                        if ((log.isEnabledFor(Level.WARN)) &&
                             ((System.currentTimeMillis() - noCacheReaderErrorLastReportTime) > 3600000))
                        {
                            log.warn("no cache reader detected in config for cache " + cacheName);
                            // reset the timestamp
                            noCacheReaderErrorLastReportTime = System.currentTimeMillis(); 
                        }
                    }
                    else {
                        // we have at least one cache reader, so proceed
                        cacheMruMgrDbStore = new CacheMruMgrDBStore(cacheMgrInfo);
                        
                        // The stored MRU timestamp may be newer than our own last run, for example
                        // when another writer updated it. With an interval of 60000 ms and a
                        // timestamp 20000 ms old, this sleeps 40000 ms. With a timestamp older
                        // than the interval, it does not sleep.
                        long waitTime = cacheMgrInfo.getCache().getMruUpdateInterval() - 
                                (System.currentTimeMillis() - cacheMruMgrDbStore.getMRUTimestamp());
                        if (waitTime > 0) {
                            Util.sleepUninterruptibly(waitTime);
                        }
                        
                        long startTime = System.currentTimeMillis();
                        
                        // The MRU timestamp is advanced only after updateMRUInfo returns normally.
                        // A failed collection leaves the stored timestamp unchanged.
                        updateMRUInfo();
                        cacheMruMgrDbStore.updateMRUTimestamp();
                        cacheMruMgrDbStore.close();
                        cacheMruMgrDbStore = null;
                        
                        if (log.isDebugEnabled()) {
                            log.debug("MRU retrieval elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception ends this thread, not just the cycle. The inner finally still
                    // applies the collected candidates, and the outer finally releases the
                    // semaphore.
                    log.error(e.getMessage(), e);
                    if (cacheMruMgrDbStore != null) {
                        try {
                            cacheMruMgrDbStore.close();
                        }
                        catch (SQLException se) {
                            log.error(se.getMessage(), se);
                        }
                        cacheMruMgrDbStore = null;
                    }
                    return;
                }
                finally {
                    // apply the lastModificationTime updates collected
                    // during this cycle
                    processMruUpdateCandidateMap();
                }
                
                // This sleep follows every cycle, including cycles with no readers. On the next
                // cycle, waitTime adds a delay only if the stored timestamp is newer than this
                // sleep accounts for.
                Util.sleepUninterruptibly(cacheMgrInfo.getCache().getMruUpdateInterval());
            }
        }
        finally {
            numInstances--;
            if (log.isTraceEnabled()) {
                log.trace("instance(s) running " + numInstances);
            }
    
            // this code block guarantees that the semaphore will be released
            semaphore.release();
        }
    }
    
    /**
     * initEnv method.
     * 
     * Looks up the configured cache readers
     */
    private void initEnv()
    {
        // look up the remote and local cache readers of this cache
        cacheReaderPluginList = config.getRemoteCacheReadersForCache(cacheName);
        // Clearing here drops any candidates left by a cycle whose processMruUpdateCandidateMap
        // returned early.
        cacheReaderServletList = config.getLocalCacheReadersForCache(cacheName);
        
        // clear the MRU update map
        mruUpdateCandidates.clear();
    }
    
    /**
     * updateMRUInfo method.
     * 
     * Retrieve MRUs from all components and store them in the shared MRU DB
     *
     * @throws Exception if an error occurs
     */
    private void updateMRUInfo() throws Exception
    {
        if (log.isDebugEnabled()) {
            log.debug("updateMRUInfo for cache: " + cacheName);
        }
        
        // Keyed by address, this keeps the newest access time seen from any component. Only
        // entries of type body are kept.
        Map<String, Long> combinedBodyTypeMrus = new HashMap<String, Long>();
                
        // last contact time is needed to determine if any MRU's need explicit 
        // lastModifiedTime updates.
        Map<String, Long> componentMruTimes = new HashMap<String, Long>();

        // Plugins are read before servlets. Both maps keep the larger time per key, so this order
        // does not change their final content.
        if (cacheReaderPluginList.size() > 0) {
            retrieveMruFromPlugins(combinedBodyTypeMrus, componentMruTimes);
        }
        
        if (cacheReaderServletList.size() > 0) {
            retrieveMruFromServlet(combinedBodyTypeMrus, componentMruTimes);
        }
        
        // Contact times are written only after every component is processed.
        // addToMruUpdateCandidateMap therefore compares against the previous cycle's contact
        // times.
        if (componentMruTimes.size() > 0) {
            // write the contactTimes to the CacheMruDB
            cacheMruMgrDbStore.updateContactTimestamp(componentMruTimes);
        }
            
        // save updated MRU shared DB
        if (combinedBodyTypeMrus.size() > 0) {
            // The lock is held only while the shared DB is opened, updated and closed. Acquiring
            // without interruption means an interrupt cannot skip the write.
            cacheMruAccessLock.acquireUninterruptibly();
            
            SharedMruDBStore mruDb = null;
            try {
                mruDb = new SharedMruDBStore(cacheMgrInfo);
                
                if (log.isDebugEnabled()) {
                    log.debug("saving combined body type MRU data");
                }
                mruDb.updateCacheMru(combinedBodyTypeMrus);
                // Closing inside the try and then nulling mruDb keeps the finally block from
                // closing it a second time. The finally closes mruDb only when updateCacheMru
                // threw.
                mruDb.close();
                mruDb = null;
            }
            finally {
                cacheMruAccessLock.release();
                if (mruDb != null) {
                    mruDb.close();
                }
            }
        }
    }
    
    /**
     * retrieveMruFromPlugins method.
     * 
     * Fetch MRUs from all remote cache reader plugins and update 
     * the given Maps with latest Address:modTime pairs
     *
     *  @param combinedBodyTypeMrus
     *  @param componentMruTimes
     */
    private void retrieveMruFromPlugins(Map<String, Long> combinedBodyTypeMrus, Map<String, Long> componentMruTimes) {        
        for (CacheReaderConfigInfo pluginConfigInfo : cacheReaderPluginList) {
            String pluginProxyName = pluginConfigInfo.getName();
            String pluginAdminUrl = pluginConfigInfo.getAdminURL();
            
            if (log.isDebugEnabled()) {
                log.debug("cacheReaderPluginProxy: " + pluginProxyName + " adminUrl: " + pluginAdminUrl);
            }
            CacheReaderPluginProxy pluginProxy = new CacheReaderPluginProxy(pluginProxyName,
                                                                            pluginAdminUrl,
                                                                            pluginConfigInfo.getStatTimeout());
            
            // check to see if the plugin is enabled
            boolean pluginEnabled = pluginProxy.isEnabled();
            
            // if the plugin is not enabled and enables is not currently
            // pending for the plugin, then create an EnablePlugin object
            // and execute its thread so that the plugin will be enabled.
            if (!pluginEnabled && !EnablePlugin.isEnablePending(pluginProxyName)) {
                // isEnablePending keeps a second enable from starting for the same plugin. The
                // enable runs on its own thread, and the 2 s wait gives it one chance. A plugin
                // that is still disabled is skipped until the next cycle.
                EnablePlugin enablePlugin = new EnablePlugin(cacheMgrInfo, pluginConfigInfo);
                (new HpdThread(enablePlugin, "EnablePluginThread", true)).start();
                
                // sleep for 2 seconds and then attempt to reconnect to enabled plugin
                Util.sleepUninterruptibly(2000);
                pluginEnabled = pluginProxy.isEnabled();
            }
            
            if (pluginEnabled) {
                List<MruEntry> mruList = getPluginMru(pluginProxyName, pluginProxy);
                processComponentMrus(pluginProxyName, mruList, pluginProxy.canTouchParams(), combinedBodyTypeMrus, componentMruTimes);
            }
        }
    }
    
    /**
     * retrieveMruFromServlet method.
     * 
     * Fetch MRUs from all local jmx-enabled servlet cache readers and update 
     * the given Maps with latest Address:modTime pairs
     *
     *  @param combinedBodyTypeMrus
     *  @param componentMruTimes
     */
    private void retrieveMruFromServlet(Map<String, Long> combinedBodyTypeMrus, Map<String, Long> componentMruTimes) {
        // get the list of listen addresses from the page generator
        PageGenConfigInfo pg = config.getPageGenerator();
        // Each servlet reader is tried against these listen addresses in list order, and the first
        // address that returns MRU data wins.
        List<Socket> socketList = pg.getListenAddresses();
        
        // One client serves all readers and sockets. setJmxServerInfo retargets it before every
        // call.
        RuntimeJmxClient jmx = new RuntimeJmxClient(getListenAddress(), config);
        
        for (CacheReaderConfigInfo cr : cacheReaderServletList) {
            // result is reset for each reader so data from the previous reader is never reused.
            Object result = null;
            // This stays false when canTouchParams returns null, so that reader's entries still
            // become timestamp update candidates.
            boolean canTouchParams = false;
            String crName = cr.getName();

            // loop thru the socketList searching for the correct server
            for (Socket sk : socketList) {
                try {
                    String hostname = sk.getHostName();
                    String port = Integer.toString(sk.getPort());
                    String protocol = Protocol.toString(pg.isSecure());
                    
                    if (log.isDebugEnabled()) {
                        StringBuilder sb = new StringBuilder(128);
                        sb.append("hostname=").append(hostname);
                        sb.append(" port=").append(port);
                        sb.append(" protocol=").append(protocol);
                        sb.append(" componentType=").append("CacheReader");
                        sb.append(" componentId=").append(crName);
                        sb.append(" resourceName=").append("runtime");
                        log.debug(sb);
                    }
                    jmx.setJmxServerInfo(hostname, port, protocol);
                    
                    if (jmx.isMBeanReady(
                                "CacheReader",
                                crName,
                                "runtime")) 
                    {
                        result = jmx.invokeMBeanOperation(
                                                "CacheReader",
                                                crName,
                                                "runtime",
                                                "getMruAddresses",
                                                new Object[] {Integer.valueOf(mruReqSize)},
                                                new String[] {"int"});
                    }
                    else {
                        // report this as a debug message and skip this MX Bean
                        // if it is not ready to take connections
                        if (log.isDebugEnabled()) {
                            StringBuilder sb = new StringBuilder(128);
                            sb.append("JMX runtime mbean for CR servlet ").append(crName);
                            sb.append(" at ").append(protocol).append("://").append(hostname).append(":").append(port);
                            sb.append(" not ready for connection");
                            log.debug(sb);
                        }
                    }
                    
                    // if the result is null, we skip to the next socket
                    if (result == null) {
                        continue;
                    }
                    
                    // otherwise the result was non-null, so invoke canTouchParams
                    Object o = jmx.invokeMBeanOperation(
                                    "CacheReader",
                                    crName,
                                    "runtime",
                                    "canTouchParams",
                                    null, // operation params
                                    null); // operation signature
                    if (o != null) {
                        canTouchParams = (Boolean)o;
                    }
                    else {
                        log.error("invokeMBeanOperation(canTouchParams) returns null");
                    }
                    
                    // break out of the loop since we know the non-null result was good
                    break;
                }
                catch (HPDException e) {
                    // log the exception and try the next socket
                    log.error(e.getMessage(), e);
                }
            }
            
            // check the result again here, and process if necessary
            if (result != null) {
                if (result.getClass().isArray()) {
                    // we got back MRU data from a cache reader server instance,
                    // so grab that data from the result object and process it
                    int mruCount = Array.getLength(result);
                    if (log.isTraceEnabled()) {
                        log.trace("result.getClass().isArray() is TRUE with size=" + mruCount);
                    }
                    
                    // create an empty list of the proper size
                    List<MruEntry> mruList = new ArrayList<MruEntry>(mruCount);
                    
                    for (int i = 0; i < mruCount; i++) {
                        Object sublist = Array.get(result, i);
                        
                        if (!sublist.getClass().isArray()) {
                            log.error("Array.get(result, " + i + ").getClass().isArray() is FALSE but should not be");
                        }

                        // The time element must parse as a decimal long. A NumberFormatException
                        // propagates out of updateMRUInfo and ends the thread.
                        mruList.add(new MruEntry(
                                        (String)Array.get(sublist, MRU_ADDR_IDX),
                                        Long.parseLong((String)Array.get(sublist, MRU_TIME_IDX)),
                                        (String)Array.get(sublist, MRU_TYPE_IDX)));
                    }
                    
                    processComponentMrus(crName, mruList, canTouchParams, combinedBodyTypeMrus, componentMruTimes);
                }
                else {
                    log.error("result.getClass().isArray() is FALSE but should not be");                
                }
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("did not receive MRU data from " + crName);
                }
            }
        }
    }
    
    /*
     * Iterate thru the component MRU list, combining the entries that are
     * tagged as type "body", recording the latest access time of the
     * component and, if the component cannot touch params, collecting
     * the timestamp update candidates.
     * 
     * @param componentName
     * @param mruList
     * @param canTouchParams
     * @param combinedBodyTypeMrus
     * @param componentMruTimes
     */
    private void processComponentMrus(
            String componentName, 
            List<MruEntry> mruList, 
            boolean canTouchParams, 
            Map<String, Long> combinedBodyTypeMrus, 
            Map<String, Long> componentMruTimes) 
    {
        boolean timestampUpdateNeeded = false;
        
        // An empty list records no contact time and adds no candidates.
        if (mruList.size() > 0) {
            addToCombinedMruMap(combinedBodyTypeMrus, mruList);
            // The first entry is taken as the component's latest access, so each list is expected
            // to be ordered newest first.
            componentMruTimes.put(componentName, Long.valueOf(mruList.get(0).getLastAccessTime()));
            
            if (!canTouchParams) {
                timestampUpdateNeeded = true;
                addToMruUpdateCandidateMap(componentName, mruList);
            }
        }
        
        if ((log.isTraceEnabled()) && !timestampUpdateNeeded) {
            log.trace("MRUs from " + componentName + " do not need timestamp update service: " +
                      "MRU size=" + mruList.size() + ", canTouchParams=" + canTouchParams);
        }
    }
    
    /**
     * getPluginMru method.
     * 
     * Retrieve MRU's from the enabled cache reader plugin proxy
     *
     * @param pluginProxy
     * @return List of mruAddress:modTime pairs
     */
    private List<MruEntry> getPluginMru(String proxyName, CacheReaderPluginProxy pluginProxy) {
        // Every returned row must hold at least three elements, read through the MRU_*_IDX
        // constants.
        String[][] mru = pluginProxy.getMruAddresses(mruReqSize);
        
        if (log.isDebugEnabled()) {
            log.debug("cacheReaderPluginProxy: " + proxyName + " returned MRU with " + mru.length + " entries");
        }
        List<MruEntry> mruList = new ArrayList<MruEntry>(mru.length);
        
        // load the returned array into the mruList
        for (int i = 0; i < mru.length; i++) {
            mruList.add(new MruEntry(mru[i][MRU_ADDR_IDX],
                                     Long.parseLong(mru[i][MRU_TIME_IDX]),
                                     mru[i][MRU_TYPE_IDX]));
        }
        
        return mruList;
    }
    
    /**
     * addToCombinedMruMap method.
     *
     * @param combinedBodyTypeMrus
     * @param componentMruList
     */
    private void addToCombinedMruMap(Map<String, Long> combinedBodyTypeMrus, List<MruEntry> componentMruList) {
        int typeBodyCount = 0;
        
        for (MruEntry mruEntry : componentMruList) {
            if (mruEntry.isTypeBody()) {
                typeBodyCount++;
                Long oldTime = combinedBodyTypeMrus.get(mruEntry.getAddress());
                // if there is already entry for this address then we don't replace 
                // that entry with this one unless it is newer
                if (oldTime == null || oldTime < mruEntry.getLastAccessTime()) {
                    combinedBodyTypeMrus.put(mruEntry.getAddress(), mruEntry.getLastAccessTime());
                }
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("addToCombinedMruMap typeBody/total=" + typeBodyCount + '/' + componentMruList.size());
        }
    }
    
    /*
     * 
     * @param componentName
     * @param componentMruList
     */
    private void addToMruUpdateCandidateMap(String componentName, List<MruEntry> componentMruList) {
        // entries are taken until the first one older than the last
        // contactTime of this component is reached
        int processIdx = 0;
        
        // retrieve the last contactTime for this cacheReader
        long prevContactTime = cacheMruMgrDbStore.getContactTimestamp(componentName);

        // This stops at the first entry older than the previous contact time, so it depends on
        // newest-first order. With a previous contact of 1000 and times 1500, 1200, 900 and 1300,
        // it takes 1500 and 1200, stops at 900, and never looks at 1300.
        for (MruEntry mruEntry : componentMruList) {
            if (mruEntry.getLastAccessTime() >= prevContactTime) {
                Long oldTime = mruUpdateCandidates.get(mruEntry.getAddress());
                if (oldTime == null || oldTime < mruEntry.getLastAccessTime()) {
                    mruUpdateCandidates.put(mruEntry.getAddress(), mruEntry.getLastAccessTime());
                    // The count covers only addresses that were added or given a newer time. An
                    // address already held at the same or a later time is not counted.
                    processIdx++;
                }
            }
            else {
                // we are outside the contactTime relevance, so leave the loop
                break;
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("processed " + processIdx + " eligible MRU item(s) from " + componentName);
        }
    }
    
    /*
     * 
     * @return updateCount
     */
    private int processMruUpdateCandidateMap() {
        int updateCount = 0;
        
        if (mruUpdateCandidates.size() == 0) {
            return updateCount;
        }
        
        // derive cache file path from cacheMgrInfo
        File cacheRoot;
        try {
            // Each early return leaves the candidates in the map, and the next cycle's initEnv
            // clears them.
            cacheRoot = cacheMgrInfo.getCacheRootFile();
        }
        catch (HPDConfigException e) {
            log.error(e.getMessage(), e);
            return updateCount;
        }
        if (cacheRoot == null) {
            log.error("cacheRoot is null");
            return updateCount;
        }
        else if (!cacheRoot.exists()) {
            log.error("cacheRoot " + cacheRoot.getAbsolutePath() + " does not exist");
            return updateCount;
        }

        // get encoding array from cache config metadata
        final int[] pathEncodingArray = cacheConfigInfo.getPathEncodingArray();
        if (pathEncodingArray == null) {
            log.error("pathEncodingArray is null");
            return updateCount;
        }
        else if (pathEncodingArray.length == 0) {
            log.error("pathEncodingArray is empty");
            return updateCount;
        }
        
        // reusable objects
        StandardCacheAddress ca;
        FileFamily ff;

        // The finally schedules the timer task even if the loop throws, so failures queued before
        // the exception still get retried.
        try {
            // locate each file and set the lastModifiedTime if necessary
            for (Map.Entry<String, Long> entry : mruUpdateCandidates.entrySet()) {
                ca = StandardCacheAddress.fromAddress(entry.getKey());
                ff = new FileFamily(cacheRoot, pathEncodingArray, ca, null);

                File entryTimeStampFile = ff.getAccessFile();
                
                // only writable files older than the MRU time are updated
                if (entryTimeStampFile.canWrite() && 
                        (entryTimeStampFile.lastModified() < entry.getValue())) 
                {
                    // A failed set is queued with the same target time. Every entry is removed
                    // from the map below, whether it was updated, skipped or queued.
                    if (entryTimeStampFile.setLastModified(entry.getValue())) {
                        updateCount++;
                    }
                    else {
                        // set the lastModifiedTime failed, so add it to the
                        // pending action list for the timer task.
                        fileModTimePending.add(new FileModTimeCandidate(entryTimeStampFile, entry.getValue()));
                    }
                }

                // remove the entry that we just acted on
                mruUpdateCandidates.remove(entry.getKey());
            }
        }
        finally {
            // restart file modification time update timertask as needed
            startFileModTimeUpdateTimerTask();
        }

        if (log.isDebugEnabled()) {
            log.debug("processMruList updated the lastModTime of " + updateCount + " entries");
        }
        
        return updateCount;
    }
    
    /*
     * Returns listenAddress, deriving info from config
     */
    private Socket getListenAddress() {
        Socket listenAddress;

        // A remote page generator is reached through the cache manager's host and port.
        if (config.getCacheManager().isLocal()) {
            // pgen is local to cman, so grab the pgen listen addr
            listenAddress = config.getPageGenerator().getListenAddress();
        }
        else {
            // pgen is remote, so grab the host name and port
            // from the settings of cman
            listenAddress = new Socket();
            listenAddress.setHostName(config.getCacheManager().getHost().getHostName());
            listenAddress.setPort(config.getCacheManager().getPort());
        }
        
        return listenAddress;
    }
    
    /**
     * startFileModTimeUpdateTimerTask method.
     */
    private void startFileModTimeUpdateTimerTask() {
        // This runs at the start of each cycle, after each candidate pass and after each timer
        // run. A queue left non-empty therefore keeps getting scheduled until it is drained.
        if (fileModTimePending.peek() != null) {
            // checking peek before acquiring the semaphore results in the semaphore not being held too much
            // when not needed.  It also allows us to keep getting timer events until the fileModTimePending 
            // queue has been completely exhausted
            if (fileModTimeSemaphore.tryAcquire()) {
                // tryAcquire does not block. fileModTimeSemaphore is static, so at most one task
                // is pending or running across all instances. The task releases the permit itself
                // when it finishes.
                timer.schedule(new FileModTimeUpdateTimerTask(), 500);
            }
        }
    }
    
    // trivial class to use for entries in the pending list
    private class FileModTimeCandidate
    {
        private File file;
        private long modTime;
        
        public FileModTimeCandidate(File file, long modTime) {
            this.file = file;
            this.modTime = modTime;
        }
        
        public File getFile() {
            return file;
        }
        
        public long getModTime() {
            return modTime;
        }
    }
    
    /**
     * Each run drains the queue once. An entry that fails again is queued again while its target
     * time is younger than one MRU update interval. The task then reschedules itself through
     * startFileModTimeUpdateTimerTask.
     */
    private class FileModTimeUpdateTimerTask extends TimerTask
    {
        /**
         * run method.
         */
        public void run() 
        {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("FileModTimeUpdateTimerTask started with " + fileModTimePending.size() + " files to update");
                }
                List<FileModTimeCandidate> tryAgainList = new ArrayList<FileModTimeCandidate>();
                
                try {
                    File f = null;
                    long ts = 0;
                    // Age is measured from the target time, not from the first failure. With an
                    // interval of 60000 ms, a failed entry whose target time is 70000 ms old is
                    // dropped.
                    long maxFailureAge = cacheConfigInfo.getMruUpdateInterval();

                    // get log state now and re-use throughout loop
                    boolean isDebugEnabled = log.isDebugEnabled();
                    
                    // loop to process all entries in the queue, 
                    // using the non-blocking poll() to retrieve the next
                    // entry from the fileModTimePending queue
                    FileModTimeCandidate e;
                    while ((e = fileModTimePending.poll()) != null) {
                        // the boolean tryAgain is used as a flag to indicate that we should
                        // save this entry to the tryAgainList
                        boolean tryAgain = false;

                        try {
                            f = e.getFile();
                            ts = e.getModTime();

                            // only writable files older than the requested time are updated
                            if ((f != null) && f.canWrite() && (f.lastModified() < ts)) {
                                // set tryAgain flag equal to the failure state of setLastModified()
                                tryAgain = !f.setLastModified(ts);
                            }
                        }
                        finally {
                            // the operation of setLastModified() resulted in failure
                            if (tryAgain) {
                                // determine if the age of this entry exceeds the
                                // maxFailureAge
                                if (System.currentTimeMillis() - ts < maxFailureAge) {
                                    tryAgainList.add(e);
                                }
                                else {
                                    // the operation of setLastModified() failed, but we can't try again
                                    // since the age exceeds maxFailureAge
                                    if (isDebugEnabled && (f != null) && f.exists()) {
                                        log.debug("failed to update lastModTime of " + f.getAbsolutePath() + 
                                                  " to " + ts + " after trying for " + maxFailureAge + "ms");
                                    }
                                }
                            }
                        }
                    }
                }
                finally {
                    if (tryAgainList.size() > 0) {
                        // Re-adding after the drain keeps one run from polling the same failing
                        // entries over and over. Doing it in a finally keeps those entries if the
                        // loop throws.
                        fileModTimePending.addAll(tryAgainList);
                    }
                }
            }
            finally {
                // The permit must be released before the restart call, or its tryAcquire could not
                // succeed and nothing would be scheduled again.
                fileModTimeSemaphore.release();
                startFileModTimeUpdateTimerTask();
            }
        }
    }

    private Config config;

    private CacheConfigInfo cacheConfigInfo;

    private String cacheName;

    private List<CacheReaderConfigInfo> cacheReaderPluginList;

    private List<CacheReaderConfigInfo> cacheReaderServletList;

    // Timer for the file modification time update task
    private Timer timer = new Timer("Timer-CacheMruMgrThread", true);

    // queue that contains file and time info so that it can be used by
    // the FileModTimeUpdateTimerTask
    private ConcurrentLinkedQueue<FileModTimeCandidate> fileModTimePending = new ConcurrentLinkedQueue<FileModTimeCandidate>();

    // semaphore that ensures only one instance of the above TimerTask can be active
    private static final Semaphore fileModTimeSemaphore = new Semaphore(1, true);

}
