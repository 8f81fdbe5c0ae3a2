package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.CacheDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.jmx.Metadata;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Configuration information for cache plug-ins.
 *
 */
public
class CacheConfigInfo extends ComponentConfigInfo {
   
   // -----------------------------------------------------------------------
   // Fields
   // -----------------------------------------------------------------------
   
   private static final Logger log
      = Logger.getLogger(CacheConfigInfo.class);
   /**
    * Sentinel accepted by setMaxEntries and setMaxBytes in addition to positive values. Zero and
    * other negatives are rejected.
    */
   private static final int UNLIMITED = -1;
   private String BIT_BREAKDOWN_DEFAULT = StandardCacheAddressConfig.getDefaultPathEncodeStr();
   /**
    * Parsed once, in init, from the bit breakdown in effect at that moment. A later
    * setBitBreakdown does not change it.
    */
   private int[] pathEncodingArray = null;
   
   /** @see #getCacheRecoveryClassName */
   public final static String CACHE_RECOVERY_CLASS_NAME = "cacheRecoveryClassName";
   /** @see #getCacheRoot */
   public final static String CACHE_ROOT = "cacheRoot";
   /** @see #getBitBreakdown */
   public final static String BIT_BREAKDOWN = "bitBreakdown";
   /** @see #getCacheFileMgrDaemonBatchScanSize */
   public final static String CACHE_FILE_MGR_DAEMON_BATCH_SCAN_SIZE 
      = "cacheFileMgrDaemonBatchScanSize";
   /** @see #getCacheFileMgrDaemonSampleSize */
   public final static String CACHE_FILE_MGR_DAEMON_SAMPLE_SIZE 
      = "cacheFileMgrDaemonSampleSize";
   /** @see #getCacheFileMgrDaemonSamplingFrequency */
   public final static String CACHE_FILE_MGR_DAEMON_SAMPLING_FREQUENCY 
      = "cacheFileMgrDaemonSamplingFrequency";
   /** @see #getCacheLimitHiWatermark */
   public final static String CACHE_LIMIT_HI_WATERMARK = "cacheLimitHiWatermark";
   /** @see #getCacheLimitLoWatermark */
   public final static String CACHE_LIMIT_LO_WATERMARK = "cacheLimitLoWatermark";
   /** @see #getMaxBytes */
   public final static String MAX_BYTES = "maxBytes";
   /** @see #getMaxEntries */
   public final static String MAX_ENTRIES = "maxEntries";
   /** @see #getAutoGenerationMark */
   public final static String AUTO_GENERATION_MARK = "autoGenerationMark";
   /** @see #getHeartbeatInterval */
   public final static String HEARTBEAT_INTERVAL = "heartbeatInterval";
   /** @see #getInvalidatedCacheMaxWaitForRegen */
   public final static String INVALIDATED_CACHE_MAX_WAIT_FOR_REGEN 
      = "invalidatedCacheMaxWaitForRegen";
   /** @see #getMruUpdateInterval */
   public final static String MRU_UPDATE_INTERVAL = "mruUpdateInterval";
   /** @see #getPluginRevalidationInterval */
   public final static String PLUGIN_REVALIDATION_INTERVAL 
      = "pluginRevalidationInterval";
   
   
   // -----------------------------------------------------------------------
   // Constructors
   // -----------------------------------------------------------------------
   
      /*--------------------------------------------------------------*/
      /**
       * Creates an empty cache manager configuration.
       *
       */
      public CacheConfigInfo() { }
   
      /*--------------------------------------------------------------*/
      /**
       * Initializes cache manager configuration.
       *
       * @param cache the cache object configuration.
       *
       */
      public CacheConfigInfo(Dao cache) {
         // The DAO must be set before init, which reads every setting through getDao. Otherwise
         // getDao would build a separate DAO via newDao.
         setDao(cache);
         init();
      }
      
      /*--------------------------------------------------------------*/
      /**
       * Creates a cache configuration with the given name, path to the
       * cache plug-in's disk directory and cache recovery class name.
       *
       */
      public CacheConfigInfo(String name
                             , String cacheRoot
                             , PageGenConfigInfo pageGenerator
                             , String cacheRecoveryClassName
                            ) {
         // This constructor does not call init. The path encoding stays null, and the watermark
         // and cache-root checks do not run until init is called.
         super(name);
         setCacheRoot(cacheRoot);
         setCacheRecoveryClassName(cacheRecoveryClassName);
      }
   
   // -----------------------------------------------------------------------
   // Cache
   // -----------------------------------------------------------------------
   
      /*--------------------------------------------------------------*/
      /**
       *
       * <p>Initializes default cache settings.
       *
       */
      public void init() {
         // Parent initialization runs first so inherited settings are in place before the cache
         // checks below.
         super.init();
         if(pathEncodingArray == null) {
            pathEncodingArray = StandardCacheAddressConfig.readPathEncodeStr(getBitBreakdown());
         }
         // Enforces lo <= hi by lowering lo. With hi at 80% and lo at 90%, both end at 80%.
         if(getCacheLimitLoWatermark() > getCacheLimitHiWatermark()) {
            setCacheLimitLoWatermark(getCacheLimitHiWatermark());
            if(log.isEnabledFor(Level.WARN))
               log.warn("loCacheLimitWatermark changed to be the same value as the " +
                           "cacheLimitHiWatermark to avoid conflict");
         }
         // A cache root is mandatory. The watermark repair above has already run by the time this
         // check fails.
         if (getCacheRoot() == null) {
            explode("No cache root specified for cache manager "+this.getName());
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the root of the mini filesystem
       *
       */
      public String getCacheRoot() {
         return getDao().getCacheRoot();
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the root of the mini filesystem
       *
       */
      public void setCacheRoot(String cacheRoot) {
         getDao().setCacheRoot(cacheRoot);
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the path encoding parsed from the bit-breakdown
       *
       */
      public int[] getPathEncodingArray() {
         return pathEncodingArray;
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the bit-breakdown for this property
       *
       */
      public String getBitBreakdown() {
         // Falls back to the default path encoding string only when the DAO reports the value as
         // never set. An explicitly set value is returned as is.
         if(getDao().isSetBitBreakdown())
            return getDao().getBitBreakdown();
         return BIT_BREAKDOWN_DEFAULT;
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the bit-breakdown for this property
       *
       */
      public void setBitBreakdown(String bitBreakdown) {
         getDao().setBitBreakdown(bitBreakdown);
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the maximum entries in the cache. If this is not positive
       * then an unlimited number of objects may be cached. This number
       * is actually only considered 'soft', because the caching framework
       * only checks for limits in batch-scans. Setting this number too
       * low can hinder performance.
       *
       */
      public long getMaxEntries() {
         return KiloMegaGigaNumberEditor.longValue(getDao().getMaxEntries());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the maximum entries in the cache. 
       *
       */
      public void setMaxEntries(long maxEntries) {
         // Accepts positive counts or exactly UNLIMITED (-1). Anything else is logged and ignored,
         // keeping the previous value. The value is stored as a decimal string: 5000 becomes
         // "5000".
         if((maxEntries > 0) || (maxEntries == UNLIMITED)) {
            getDao().setMaxEntries(Long.toString(maxEntries));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("maxEntries cannot be set to " + maxEntries + 
                           " because it is not a positive number");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the maximum bytes the cache may use before old entries
       * are removed. If this is not positive, then an unlimited number
       * of bytes may be used. This number is actually only considered 'soft', 
       * because the caching framework only checks for limits in batch-scans. 
       * Setting this number too low can hinder performance.
       *
       */
      public long getMaxBytes() {
         return KiloMegaGigaNumberEditor.longValue(getDao().getMaxBytes());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the maximum bytes the cache may use before old entries
       * are removed. 
       *
       */
      public void setMaxBytes(long maxBytes) {
         // Same rule as setMaxEntries: positive or UNLIMITED only.
         if((maxBytes > 0) || (maxBytes == UNLIMITED)) {
            getDao().setMaxBytes(Long.toString(maxBytes));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("maxBytes cannot be set to " + maxBytes + 
                           " because it is not a positive number");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns true if maxEntries is set
       *
       */
      public boolean isMaxEntriesSet() {
         // A limit that reads back as zero or negative, including UNLIMITED, counts as not set.
         return getMaxEntries() > 0;
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns true if maxBytes is set
       *
       */
      public boolean isMaxBytesSet() {
         return getMaxBytes() > 0;
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns true if maxEntries or maxBytes is set
       *
       */
      public boolean isLimitSet() {
         // True when either limit is positive. With both at UNLIMITED, no limit applies.
         return isMaxEntriesSet() || isMaxBytesSet();
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Limits the cache's maximum disk resources. If the cache becomes
       * full up to the percentage specified by this number 
       * it reduces the cache.
       *
       */
      public int getCacheLimitHiWatermark() {
         return PercentageEditor.intValue(getDao().getCacheLimitHiWatermark());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the maximum percentage of disk resources the cache 
       * may use before old entries are removed. If the cache becomes full 
       * up to this threshold it reduces the cache until it is this percent full.
       *
       */
      public void setCacheLimitHiWatermark(int cacheLimitHiWatermark) {
         // Both bounds are exclusive. 1 to 99 are accepted and stored with a percent sign (75
         // becomes "75%"); 0 and 100 are rejected. Unlike setCacheLimitLoWatermark, this never
         // adjusts the other watermark, so lowering hi below lo leaves lo above hi until init runs
         // again.
         if((cacheLimitHiWatermark >0) && (cacheLimitHiWatermark < 100)) {
            getDao().setCacheLimitHiWatermark(Integer.toString(cacheLimitHiWatermark) + "%");
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("cacheLimitHiWatermark cannot be set to " + cacheLimitHiWatermark + 
                           " because it is outside of the acceptable range of [1,99]");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Get the percentage to reduce the cache to if it does become
       * full 
       *
       */
      public int getCacheLimitLoWatermark() {
         return PercentageEditor.intValue(getDao().getCacheLimitLoWatermark());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the level to reduce the cache to, expressed as a percentage. 
       * If the cache becomes 
       * full up to the hi watermark, then the cache will be reduced to this level.
       *
       */
      public void setCacheLimitLoWatermark(int cacheLimitLoWatermark) {
         // Same 1 to 99 range as the hi watermark.
         if((cacheLimitLoWatermark >0) && (cacheLimitLoWatermark < 100)) {
            getDao().setCacheLimitLoWatermark(Integer.toString(cacheLimitLoWatermark) + "%");
            // Keeps lo <= hi by raising hi. With hi at 70%, setting lo to 85 stores 85% for both.
            if(getCacheLimitHiWatermark() < cacheLimitLoWatermark) {
               setCacheLimitHiWatermark(cacheLimitLoWatermark);
               if(log.isDebugEnabled())
                  log.debug("cacheLimitHiWatermark changed to be the same value as the " +
                              "cacheLimitLoWatermark to avoid conflict");
            }
         } else {
            if(log.isDebugEnabled())
               log.debug("cacheLimitLoWatermark cannot be set to " + cacheLimitLoWatermark + 
                           " because it is outside of the acceptable range of [1,99]");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the amount of time between sampling files in age by
       * the daemon. 
       *
       */
      public long getCacheFileMgrDaemonSamplingFrequency() {
         return SmallTimeIntervalEditor.longValue(getDao().getCacheFileMgrDaemonSamplingFrequency());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Set the amount of time between files are sampled to determine 
       * if the cache needs to be reduced. Translated from the time
       * unit to a millisecond value.
       *
       */
      public void setCacheFileMgrDaemonSamplingFrequency(long cacheFileMgrDaemonSamplingFrequency) {
         // Positive values only; zero or negative is logged and ignored. Stored as the decimal
         // string of the given long.
         if(cacheFileMgrDaemonSamplingFrequency > 0) {
            getDao().setCacheFileMgrDaemonSamplingFrequency(Long.toString(cacheFileMgrDaemonSamplingFrequency));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("cacheFileMgrDaemonSamplingFrequency cannot be set to " + cacheFileMgrDaemonSamplingFrequency + 
                           " because it is not a positive number");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the number of files to sample
       *
       */
      public int getCacheFileMgrDaemonSampleSize() {
         return KiloMegaGigaNumberEditor.intValue(getDao().getCacheFileMgrDaemonSampleSize());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Setthe number of files the daemon takes from the mini file system
       * before translating their name directly into a url-address and
       * deleting them. This must be a positive value.
       *
       */
      public void setCacheFileMgrDaemonSampleSize(int cacheFileMgrDaemonSampleSize) {
         // Zero or negative is logged and ignored. Stored as a decimal string: 200 becomes "200".
         if(cacheFileMgrDaemonSampleSize > 0) {
            getDao().setCacheFileMgrDaemonSampleSize(Integer.toString(cacheFileMgrDaemonSampleSize));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("cacheFileMgrDaemonSampleSize cannot be set to " + cacheFileMgrDaemonSampleSize +
                           " because it is not a positive number");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the number of files to delete per batch
       *
       */
      public int getCacheFileMgrDaemonBatchScanSize() {
         return KiloMegaGigaNumberEditor.intValue(getDao().getCacheFileMgrDaemonBatchScanSize());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the number of files to delete per batch. Must be a 
       * positive value.
       *
       */
      public void setCacheFileMgrDaemonBatchScanSize(int cacheFileMgrDaemonBatchScanSize) {
         // Same positive-only rule as the sample size.
         if(cacheFileMgrDaemonBatchScanSize > 0) {
            getDao().setCacheFileMgrDaemonBatchScanSize(Integer.toString(cacheFileMgrDaemonBatchScanSize));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("cacheFileMgrDaemonBatchScanSize cannot be set to " + cacheFileMgrDaemonBatchScanSize + 
                           " because it is not a positive number");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the name of the object that will build the
       * initial state for a cache
       *
       */
      public String getCacheRecoveryClassName() {
         return getDao().getCacheRecoveryClassName();
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the name of the class that builds the initial state
       * for a cache.
       *
       */
      public void setCacheRecoveryClassName(String cacheRecoveryClassName) {
         getDao().setCacheRecoveryClassName(cacheRecoveryClassName);
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the amount of data read before the URL is generated and 
       * served to the client.
       *
       */
      public int getAutoGenerationMark() {
         return PercentageEditor.intValue(getDao().getAutoGenerationMark());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the percentage of data read from the save mechanism before 
       * the cache returns the URL to the client. The value must be
       * within [0,100]. The cache performs a miss during auto regeneration until 
       * <code> { bytesReadCount / bytesStoredCount < autoGenerationMark } </code>
       * holds.
       *
       */
      public void setAutoGenerationMark(int autoGenerationMark) {
         // Unlike the watermarks, both ends are accepted. 0 and 100 are valid and stored as "0%"
         // and "100%".
         if((autoGenerationMark < 0) || (autoGenerationMark > 100)) {
            if(log.isEnabledFor(Level.WARN))
               log.warn("autoGenerationMark cannot be set to " + autoGenerationMark + 
                           " because it is out of acceptable range of [0,100]");
         } else {
            getDao().setAutoGenerationMark(Integer.toString(autoGenerationMark) + "%");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the amount of time between heartbeat messages. If the
       * plug-in does not get a responding heartbeat, then clients will
       * be directed to flow without the accelerator. There may be 
       * several heartbeat interval in between heartbeats if they
       * are treated as 'abducted'.
       *
       */
      public long getHeartbeatInterval() {
         return SmallTimeIntervalEditor.longValue(getDao().getHeartbeatInterval());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the amount of time between heartbeat messages. If the
       * plug-in does not get a responding heartbeat, then clients will
       * be directed to flow without the accelerator. There may be 
       * several heartbeat interval in between heartbeats if they
       * are treated as 'abducted'. Translated to a long with
       * millisecond precision.
       *
       */
      public void setHeartbeatInterval(long heartbeatInterval) {
         // Positive values only; zero or negative is logged and ignored.
         if(heartbeatInterval > 0) {
            getDao().setHeartbeatInterval(Long.toString(heartbeatInterval));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("heartbeatInterval cannot be set to " + heartbeatInterval + 
                           " because it is out of acceptable range");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Does not give up in a miss until the incoming proxy request
       * has waited this amount of time for the requested data to come
       * available by the "writer" request.
       *
       */
      public long getInvalidatedCacheMaxWaitForRegen() {
         return SmallTimeIntervalEditor.longValue(getDao().getInvalidatedCacheMaxWaitForRegen());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the amount of time to wait if a cache writer detects
       * that an appropriate cache entry exists but will be invalidated.
       * This counter method waits for the amount of time specified
       * in this durationto avoid this condition. Translated to
       * milliseconds.
       *
       */
      public void setInvalidatedCacheMaxWaitForRegen(long invalidatedCacheMaxWaitForRegen) {
         // Same positive-only rule as the heartbeat interval.
         if(invalidatedCacheMaxWaitForRegen > 0) {
            getDao().setInvalidatedCacheMaxWaitForRegen(Long.toString(invalidatedCacheMaxWaitForRegen));
         } else {
            if(log.isEnabledFor(Level.WARN))
               log.warn("invalidatedCacheMaxWaitForRegen cannot be set to " + invalidatedCacheMaxWaitForRegen +
                           " because it is out of acceptable range");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the amount of time between updates to file access data
       * to be used to build the MRU list. Files that have had none of
       * this data go stale and become vulnerable to cache cleanup.
       *
       */
      public long getMruUpdateInterval() {
         return SmallTimeIntervalEditor.longValue(getDao().getMruUpdateInterval());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the amount of time between updates to file access data
       * to be used to build the MRU list. Files that have had none of
       * this data go stale and become vulnerable to cache cleanup.
       * Translated to a long with millisecond precision.
       *
       */
      public void setMruUpdateInterval(long mruUpdateInterval) {
         // Same positive-only rule as the heartbeat interval.
         if(mruUpdateInterval > 0) {
            getDao().setMruUpdateInterval(Long.toString(mruUpdateInterval));
         } else { 
            if(log.isEnabledFor(Level.WARN))
               log.warn("mruUpdateInterval cannot be set to " + mruUpdateInterval + 
                           " because it is out of acceptable range");
         }
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Returns the amount of time between revalidation requests given
       * by the cache plug-in during proxy requests. 
       *
       */
      public long getPluginRevalidationInterval() {
         return SmallTimeIntervalEditor.longValue(getDao().getPluginRevalidationInterval());
      }
   
      /*--------------------------------------------------------------*/
      /**
       * Sets the amount of time between revalidation requests given
       * by the cache plug-in during proxy requests. Translated to
       * milliseconds.
       *
       */
      public void setPluginRevalidationInterval(long pluginRevalidationInterval) {
         getDao().setPluginRevalidationInterval(Long.toString(pluginRevalidationInterval));
      }
   
   
   // -----------------------------------------------------------------------
   // Configurable
   // -----------------------------------------------------------------------
   
      /*--------------------------------------------------------------*/
      /**
       * Gets metadata.
       *
       */
      public Metadata getMetadata() {
         // Attribute names must match the accessor names, because getProperty and setProperty
         // derive getX, isX and setX from them. The type name given here is what setProperty
         // checks values against. These attributes are added onto the parent's on every call.
         Metadata data = super.getMetadata();
         data.addAttribute(
            CACHE_RECOVERY_CLASS_NAME            
            , String.class.getName()            
            ,true            
            ,true);
         data.addAttribute(
            CACHE_ROOT            
            , String.class.getName()            
            ,false            
            ,true);
         data.addAttribute(
            BIT_BREAKDOWN            
            , String.class.getName()            
            ,true            
            ,true);
         data.addAttribute(
            CACHE_FILE_MGR_DAEMON_BATCH_SCAN_SIZE
            , KiloMegaGigaNumberEditor.class.getName()
            ,true        
            ,true); 
         data.addAttribute(
            CACHE_FILE_MGR_DAEMON_SAMPLE_SIZE
            , KiloMegaGigaNumberEditor.class.getName()
            ,true        
            ,true); 
         data.addAttribute(
            CACHE_FILE_MGR_DAEMON_SAMPLING_FREQUENCY
            , SmallTimeIntervalEditor.class.getName()
            ,true        
            ,true); 
         data.addAttribute(     
            CACHE_LIMIT_HI_WATERMARK   
            , PercentageEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            CACHE_LIMIT_LO_WATERMARK
            , PercentageEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            MAX_BYTES
            , KiloMegaGigaNumberEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            MAX_ENTRIES
            , KiloMegaGigaNumberEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            AUTO_GENERATION_MARK 
            , PercentageEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            HEARTBEAT_INTERVAL
            , SmallTimeIntervalEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            INVALIDATED_CACHE_MAX_WAIT_FOR_REGEN 
            , SmallTimeIntervalEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            MRU_UPDATE_INTERVAL  
            , SmallTimeIntervalEditor.class.getName()
            ,true        
            ,true);
         data.addAttribute(
            PLUGIN_REVALIDATION_INTERVAL
            , SmallTimeIntervalEditor.class.getName()
            ,true        
            ,true);
         return data;
      }
   
   
      /*--------------------------------------------------------------*/
      /**
       * Reconfigures the module.
       *
       * Post: Tuning option settings refreshed
       */
      public void reconfigure(ConfigMBean mBean) throws HPDException {
         // The parent logs the reconfiguration first. Only keys present in the bean are applied,
         // and absent keys keep their current values. Every value goes through the validating
         // setters, so out-of-range input is logged and dropped rather than failing the whole
         // reconfiguration.
         super.reconfigure(mBean);
         if(mBean.has(CACHE_RECOVERY_CLASS_NAME)) { 
            setCacheRecoveryClassName(mBean.getString(CACHE_RECOVERY_CLASS_NAME));
         }
         if(mBean.has(CACHE_ROOT)) { 
            setCacheRoot(mBean.getString(CACHE_ROOT));
         }
         // The new bit breakdown is stored, but the path encoding array already parsed by init is
         // kept.
         if(mBean.has(BIT_BREAKDOWN)) { 
            setBitBreakdown(mBean.getString(BIT_BREAKDOWN));
         }
         if(mBean.has(CACHE_FILE_MGR_DAEMON_BATCH_SCAN_SIZE)) { 
            setCacheFileMgrDaemonBatchScanSize(mBean.getIntKMG(CACHE_FILE_MGR_DAEMON_BATCH_SCAN_SIZE));
         }
         if(mBean.has(CACHE_FILE_MGR_DAEMON_SAMPLE_SIZE)) { 
            setCacheFileMgrDaemonSampleSize(mBean.getIntKMG(CACHE_FILE_MGR_DAEMON_SAMPLE_SIZE));
         }
         if(mBean.has(CACHE_FILE_MGR_DAEMON_SAMPLING_FREQUENCY)) { 
            setCacheFileMgrDaemonSamplingFrequency(mBean.getLongSTI(CACHE_FILE_MGR_DAEMON_SAMPLING_FREQUENCY));
         }
         // The hi watermark is applied before the lo one, so a lo value above the new hi raises hi
         // to match. Hi 60 with lo 75 ends with both at 75%.
         if(mBean.has(CACHE_LIMIT_HI_WATERMARK)) { 
            setCacheLimitHiWatermark(mBean.getPercentage(CACHE_LIMIT_HI_WATERMARK));
         }
         if(mBean.has(CACHE_LIMIT_LO_WATERMARK)) { 
            setCacheLimitLoWatermark(mBean.getPercentage(CACHE_LIMIT_LO_WATERMARK));
         }
         if(mBean.has(MAX_BYTES)) { 
            setMaxBytes(mBean.getLongKMG(MAX_BYTES));
         }
         if(mBean.has(MAX_ENTRIES)) { 
            setMaxEntries(mBean.getLongKMG(MAX_ENTRIES));
         }
         if(mBean.has(AUTO_GENERATION_MARK)) { 
            setAutoGenerationMark(mBean.getPercentage(AUTO_GENERATION_MARK));
         }
         if(mBean.has(HEARTBEAT_INTERVAL)) { 
            setHeartbeatInterval(mBean.getLongSTI(HEARTBEAT_INTERVAL));
         }
         if(mBean.has(INVALIDATED_CACHE_MAX_WAIT_FOR_REGEN)) { 
            setInvalidatedCacheMaxWaitForRegen(mBean.getLongSTI(INVALIDATED_CACHE_MAX_WAIT_FOR_REGEN));
         }
         if(mBean.has(MRU_UPDATE_INTERVAL)) { 
            setMruUpdateInterval(mBean.getLongSTI(MRU_UPDATE_INTERVAL));
         }
         if(mBean.has(PLUGIN_REVALIDATION_INTERVAL)) { 
            setPluginRevalidationInterval(mBean.getLongSTI(PLUGIN_REVALIDATION_INTERVAL));
         }
      }
   
   // -----------------------------------------------------------------------
   // AbstractConfigInfo
   // -----------------------------------------------------------------------

   protected Dao newDao() {
      // Each call creates a new cache DAO. getDao calls this only while none is held.
      return new ObjectFactory().createCache();
   }
 
   public CacheDao getDao() {
      // The cast assumes any DAO handed to setDao is a CacheDao. Any other Dao type fails here
      // with ClassCastException.
      return (CacheDao) super.getDao();
   }

}
