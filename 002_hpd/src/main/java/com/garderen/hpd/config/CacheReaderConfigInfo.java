/*
 * Holds and checks the settings of one cache reader, which runs either locally or remotely, and
 * keeps every raw value in a CacheReaderDao. Size and time values are stored there as strings, and
 * KiloMegaGigaNumberEditor or SmallTimeIntervalEditor parses them on every read. init() must run
 * once the whole configuration is loaded. It calls the local or remote setup step, picks the
 * cache, resolves the blacklist and whitelist paths to files, and replaces out-of-range limits
 * with defaults. Resolved File values and the admin URL are cached in fields, and several setters
 * null those fields so they are worked out again. reconfigure() applies attributes from an MBean,
 * and save() writes the resolved settings out as properties.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.CacheReader;
import com.garderen.hpd.dao.CacheReaderDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.dao.ProxyType;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.PropertyWriter;
import com.garderen.hpd.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

public class CacheReaderConfigInfo extends HostedComponentConfigInfo {

    private static final Logger log = Logger.getLogger(CacheReaderConfigInfo.class);

    /**
     * File configuration attributes
    */
    private File cacheRootFile;
    /**
     * Resolved forms of the whitelist and blacklist paths. They stay null until init() resolves
     * them, and the matching path setters null them again so the next init() resolves them afresh.
     */
    private File browserWhitelistFile;
    private File robotBlacklistFile;

    /**
     * String configuration attributes
    */
    private String cacheMapString;

    /**
     * Built on the first getAdminURL() call and returned unchanged on every later call.
     */
    private String adminUrl = null;

    /**
     * Directory configuration attributes
    */
    private File sharedMemDirectory;
    /**
     * Both directories are resolved only by initRemoteCacheReader(), so they stay null for a local
     * reader.
     */
    private File logDirectory;

    public static final String REMOTE = "remote";
    public static final String LOCAL = "local";

    /**
     * init() puts this in place of a negative revalidation interval.
     */
    private static final int defaultRevalidationInterval = 10000;
    /**
     * init() puts this in place of any heartbeat count below 1.
     */
    private static final int defaultMissableHeartbeats = 1;
    /**
     * initLocalCacheReader() puts this and the concurrency default in place of values below 1.
     */
    private static final int defaultMaxWorkerThreads = 32;
    private static final int defaultConcurrencyLevel = 512;

    /**
     * Both constructors start the reader as this type, and setType() can change it later.
     */
    public static final ProxyType PROXY_TYPE_DEFAULT = ProxyType.LOCAL;

    /**
     * These attribute names are the keys used by getMetadata(), reconfigure() and saveGuts(), and
     * they appear in warning text.
     */
    public static final String VERSION = "version";
    public static final String CACHE = "cache";
    public static final String CACHE_ROOT = "cacheRoot";
    public static final String MAX_BYTES = "maxBytes";
    public static final String MAX_ENTRIES = "maxEntries";
    public static final String RESPONSE_SIZE_THRESHOLD = "responseSizeThreshold";
    public static final String REVALIDATION_INTERVAL = "revalidationInterval";
    public static final String BROWSER_WHITELIST = "browserWhitelist";
    public static final String ROBOT_BLACKLIST = "robotBlacklist";
    public static final String MISSABLE_HEART_BEATS = "missableHeartbeats";
    public static final String CONCURRENCY_LEVEL = "concurrencyLevel";
    public static final String MAX_WORKER_THREADS = "maxWorkerThreads";
    public static final String CACHE_MAP_STRING = "cacheMapString";
    public static final String MONITOR_URI = "monitorUri";
    public static final String STAT_TIMEOUT = "statTimeout";
    public static final String TYPE = "type";
    public static final String SECURE = "secure";
    public static final String SHARED_MEM_DIR = "sharedMemDir";
    public static final String LOG_LEVEL = "logLevel";
    public static final String LOG_DIR = "logDir";
    public static final String MAX_LOG_FILE_SIZE = "maxLogFileSize";
    public static final String BIT_BREAKDOWN = "bitBreakdown";

    public CacheReaderConfigInfo() {
        setType(PROXY_TYPE_DEFAULT.value());
    }

    public CacheReaderConfigInfo(String componentName, CacheConfigInfo cache) {
        setName(componentName);
        setCache(cache);
        setType(PROXY_TYPE_DEFAULT.value());
    }

    /**
     * Tell if this is a local cache reader
     */
    public boolean isLocal() {
        // Compares the enum held in the DAO, so this reflects the most recent setType() call.
        return getDao().getType().equals(ProxyType.LOCAL);
    }

    public String getVersion() {
        return null;
    }

    public String getType() {
        return getDao().getType().value();
    }

    /**
     * Matching ignores case against each enum's toString(), so "Remote" selects REMOTE. Any other
     * string throws HPDConfigException. A null type also throws, because equalsIgnoreCase(null)
     * returns false.
     */
    public void setType(String type) {
        if (ProxyType.LOCAL.toString().equalsIgnoreCase(type)) {
            getDao().setType(ProxyType.LOCAL);
        } else if (ProxyType.REMOTE.toString().equalsIgnoreCase(type)) {
            getDao().setType(ProxyType.REMOTE);
        } else {
            throw new HPDConfigException("Invalid type " + type);
        }
    }

    /**
     * Returns null when no cache is set. Otherwise it wraps the DAO's cache entry in a new
     * CacheConfigInfo on each call, so two calls return different objects.
     */
    public CacheConfigInfo getCache() {
        if (!getDao().isSetCache()) {
            return null;
        }

        Dao dao = (Dao)getDao().getCache();
        return new CacheConfigInfo(dao);
    }

    /**
     * A null cache is rejected. cacheRootFile is cleared because the cache root can be inherited
     * from the cache, so changing the cache can change the resolved root.
     */
    public synchronized void setCache(CacheConfigInfo cache) {
        Util.notNull(CACHE, cache);
        getDao().setCache(cache.getDao());
        cacheRootFile = null;
    }

    /**
     * Local cache readers use the page generator's local host.
     */
    @Override
    public HostConfigInfo getHost() {
        // A local reader never uses its own host setting. A failure to find the page generator's
        // host is rethrown with this reader's name added.
        if (isLocal()) {
            try {
                return getConfig().getPageGenerator().getLocalHost();
            } catch (HPDConfigException ex) {
                throw new HPDConfigException("Cannot determine host for " + getQuotedName(), ex);
            }
        }

        // Remote cache readers must have a host specified
        return super.getHost();
    }

    /**
     * A cacheRoot set on this reader takes priority. Otherwise the value comes from the cache
     * returned by getCache().
     */
    public String getCacheRoot() {
        if (getDao().isSetCacheRoot()) {
            return getDao().getCacheRoot();
        }

        // inherit from parent cache
        return getCache().getCacheRoot();
    }

    /**
     * @return cacheRoot if set; caller should handle null
     */
    public String getRawCacheRoot() {
        return getDao().getCacheRoot();
    }

    /**
     * Clears the cached File so getCacheRootFile() resolves the new value on its next call.
     */
    public synchronized void setCacheRoot(String cacheRoot) {
        getDao().setCacheRoot(cacheRoot);
        cacheRootFile = null;
    }

    /**
     * Synchronized together with the setters that clear cacheRootFile. The root is resolved from
     * the effective cache root and the host only when the field is null.
     */
    public synchronized File getCacheRootFile() {
        if (cacheRootFile == null) {
            // calculate cache root
            cacheRootFile = resolveCacheRoot(getCacheRoot(), getHost());
        }
        return cacheRootFile;
    }

    public long getResponseSizeThreshold() {
        // The DAO stores text, so the value is parsed on every read.
        return KiloMegaGigaNumberEditor.longValue(getDao().getResponseSizeThreshold());
    }

    public void setResponseSizeThreshold(long responseSizeThreshold) {
        // Stored as plain decimal text, so 1048576 is saved as "1048576". The getter parses it
        // back with the same editor.
        getDao().setResponseSizeThreshold(Long.toString(responseSizeThreshold));
    }

    public long getMaxBytes() {
        return KiloMegaGigaNumberEditor.longValue(getDao().getMaxBytes());
    }

    public void setMaxBytes(long maxBytes) {
        getDao().setMaxBytes(Long.toString(maxBytes));
    }

    public long getMaxEntries() {
        return KiloMegaGigaNumberEditor.longValue(getDao().getMaxEntries());
    }

    public void setMaxEntries(long maxEntries) {
        getDao().setMaxEntries(Long.toString(maxEntries));
    }

    public int getRevalidationInterval() {
        return SmallTimeIntervalEditor.intValue(getDao().getRevalidationInterval());
    }

    public void setRevalidationInterval(int revalidationInterval) {
        getDao().setRevalidationInterval(Integer.toString(revalidationInterval));
    }

    /**
     * Set the robot blacklist (relative or absolute path)
     */
    public void setRobotBlacklist(String blacklistFile) {
        // A null or empty path is ignored and the earlier value is kept. A real path also clears
        // the resolved file so init() resolves it again.
        if (blacklistFile != null && blacklistFile.length() > 0) {
            getDao().setRobotBlacklist(blacklistFile);
            setRobotBlacklistFile(null);
        }
    }

    /**
     * Get the robot blacklist as the literal pathname
     */
    public String getRobotBlacklist() {
        return getDao().getRobotBlacklist();
    }

    public File getRobotBlacklistFile() {
        return robotBlacklistFile;
    }

    private void setRobotBlacklistFile(File file) {
        robotBlacklistFile = file;
    }

    /**
     * Set the browser whitelist (relative or absolute path)
     */
    public void setBrowserWhitelist(String whitelistFile) {
        // Follows the same rule as setRobotBlacklist(): null or empty input is ignored, and a new
        // path clears the resolved file.
        if (whitelistFile != null && whitelistFile.length() > 0) {
            getDao().setBrowserWhitelist(whitelistFile);
            setBrowserWhitelistFile(null);
        }
    }

    /**
     * Get the browser whitelist as the literal pathname
     */
    public String getBrowserWhitelist() {
        return getDao().getBrowserWhitelist();
    }

    public File getBrowserWhitelistFile() {
        return browserWhitelistFile;
    }

    private void setBrowserWhitelistFile(File file) {
        browserWhitelistFile = file;
    }


    /**
     * Resolve a (possibly relative) file name into a File object.
     * Ensures that relative file names are host-relative.
     */
    private File resolveFile(String filePath) {
        // An absolute path is returned unchanged. A relative path is joined to the host's install
        // directory, so "conf/list.txt" becomes <installDir>/conf/list.txt. A null path gives
        // null.
        log.debug("resolveFile(" + filePath + ")");
        if (filePath != null) {
            File f = new File(filePath);
            if (f.isAbsolute()) {
                log.debug("absolute");
                return f;
            }
            else {
                log.debug("host=" + getHost());
                log.debug("installDir=" + getHost().getInstallDir());
                return new File(getHost().getInstallDir(), filePath);
            }
        }
        return null;
    }

    public int getMissableHeartbeats() {
        return getDao().getMissableHeartbeats();
    }

    public void setMissableHeartbeats(int missableHeartbeats) {
        getDao().setMissableHeartbeats(missableHeartbeats);
    }

    public int getConcurrencyLevel() {
        return getDao().getConcurrencyLevel();
    }

    public void setConcurrencyLevel(int concurrencyLevel) {
        getDao().setConcurrencyLevel(concurrencyLevel);
    }

    public int getMaxWorkerThreads() {
        return getDao().getMaxWorkerThreads();
    }

    public void setMaxWorkerThreads(int maxWorkerThreads) {
        getDao().setMaxWorkerThreads(maxWorkerThreads);
    }

    public Map<String, CacheConfigInfo> getCacheMap() {
        // Stays null when the DAO has no cacheMap, and init() relies on that to tell whether any
        // map was given.
        Map<String, CacheConfigInfo> result = null;

        if (getDao().isSetCacheMap()) {
            CacheReader.CacheMap map = getDao().getCacheMap();
            List<CacheReader.CacheMap.Entry> entries = map.getEntry();
            result = new HashMap<String, CacheConfigInfo>(entries.size());
            // The map is rebuilt from the DAO entries on every call. Each cache is looked up again
            // by its DAO id, and when a jvmid repeats, the later entry wins.
            for (CacheReader.CacheMap.Entry entry : entries) {
                String jvmId = entry.getJvmid();
                Dao dao = (Dao)entry.getCache();
                CacheConfigInfo cache = (CacheConfigInfo)getConfig().findByName(dao.getId());
                result.put(jvmId, cache);
            }
        }
        return result;
    }

    public void setCacheMap(Map<String, CacheConfigInfo> cacheMap) {
        // Reuses the DAO's existing map object or creates one, and clears its entries so the new
        // map replaces the old one completely.
        CacheReader.CacheMap map = getDao().getCacheMap();
        if (map == null) {
            map = new CacheReader.CacheMap();
        }
        List<CacheReader.CacheMap.Entry> entries = map.getEntry();
        entries.clear();

        Iterator i = cacheMap.keySet().iterator();
        while (i.hasNext()) {
            String jvmId = (String)i.next();
            CacheConfigInfo cci = cacheMap.get(jvmId);
            CacheReader.CacheMap.Entry entry = new CacheReader.CacheMap.Entry();
            entry.setJvmid(jvmId);
            entry.setCache(cci.getDao());
            entries.add(entry);
        }

        getDao().setCacheMap(map);
        // Clearing the string lets initLocalCacheReader() build it again from the stored map.
        cacheMapString = null;
    }

    public String getCacheMapString() {
        return cacheMapString;
    }

    /**
     * The value is a list of pairs of the form
     * <p>jvmid1:cache1[; jvmid2:cache2] ...</p>,
     * separated by ';', ',' or spaces.
     * The names should be known jvm ids, the values names of
     * cache instances.
     */
    public void setCacheMapString(String cacheMapString) {
        // Dropping the DAO map makes the string the only source, so initLocalCacheReader() parses
        // it into a new map.
        this.cacheMapString = cacheMapString;
        getDao().setCacheMap(null);
    }

    public boolean isSecure() {
        return getDao().isSecure();
    }

    public void setSecure(boolean secure) {
        getDao().setSecure(secure);
    }

    public String getMonitorUri() {
        return getDao().getMonitorUri();
    }

    public void setMonitorUri(String s) {
        getDao().setMonitorUri(s);
    }

    public String getAdminURL() {
        // Parts are added in order: protocol text for the secure flag, "://", host name, ":port"
        // unless the port is unassigned, then the monitor URI. For example, host h, port 8080 and
        // URI "stats" give "<protocol>://h:8080/stats".
        if (adminUrl == null) {
            StringBuilder strBld = new StringBuilder(64); //approximate
            strBld.append(Protocol.toString(isSecure()));
            strBld.append("://");
            strBld.append(getHost().getHostName());

            if (!isUnassignedPort()) {
                strBld.append(":").append(getPort());
            }

            String uri = getMonitorUri();
            // A slash goes in front only when the URI does not already start with one, so "/stats"
            // and "stats" both produce a single slash.
            if (uri != null && uri.charAt(0) != '/') {
                strBld.append("/");
            }

            if (uri != null) {
                strBld.append(uri);
            }
            adminUrl = strBld.toString();
        }

        return adminUrl;
    }

    public int getStatTimeout() {
        return SmallTimeIntervalEditor.intValue(getDao().getStatTimeout());
    }

    public void setStatTimeout(int statTimeout) {
        getDao().setStatTimeout(Integer.toString(statTimeout));
    }

    public String getSharedMemDir() {
        return getDao().getSharedMemDir();
    }

    public void setSharedMemDir(String sharedMemDir) {
        getDao().setSharedMemDir(sharedMemDir);

    }

    /**
     * Read only by saveGuts(), which writes the resolved directory rather than the raw string.
     */
    private File getSharedMemDirectory() {
        return sharedMemDirectory;
    }

    public String getLogLevel() {
        // getDao().getLogLevel() is an enum, and value() turns it into the string form.
        return getDao().getLogLevel().value();
    }

    public void setLogLevel(String logLevel) {
        getDao().setLogLevel(logLevel);
    }

    public String getLogDir() {
        return getDao().getLogDir();
    }

    public void setLogDir(String logDir) {
        log.debug("setLogDir(" + logDir + ")");
        getDao().setLogDir(logDir);
    }

    private File getLogDirectory() {
        return logDirectory;
    }

    public long getMaxLogFileSize() {
        return KiloMegaGigaNumberEditor.longValue(getDao().getMaxLogFileSize());
    }

    public void setMaxLogFileSize(long maxLogFileSize) {
        getDao().setMaxLogFileSize(Long.toString(maxLogFileSize));
    }

    @Override
    public void init() {
        // The type-specific step runs before the cache is chosen. For a local reader it turns
        // cacheMapString into the DAO map that getCacheMap() reads below.
        super.init();

        if (isLocal()) {
            initLocalCacheReader();
        } else {
            initRemoteCacheReader();
        }

        // Resolve the cache instance if it was not set directly
        if (getCache() == null) {
            CacheConfigInfo cci = null;

            // A cache must be picked from the configuration's declared caches because neither
            // "cache" nor a previous init() set one.
            List<CacheConfigInfo> cciList = getConfig().getCaches();
            if (cciList == null || cciList.size() == 0)
                explode("No cache definitions supplied in configuration information");

            Map<String, CacheConfigInfo> map = getCacheMap();

            // If there is exactly one cache, it is the default
            if (cciList.size() == 1) {
                cci = cciList.get(0);
                if (map == null) {
                    log.info("No \"" + CACHE + "\" or \"" + "cacheMap"
                             + "\" attribute specified for cache reader "
                             + getQuotedName() + "; "
                             + "implicitly using the only declared cache element "
                             + "(" + cci.getQuotedName() + ")");
                } else {
                    log.warn("Ignoring \"" + "cacheMap" + "\" attribute of cache reader "
                             + getQuotedName() + " in favor of only declared "
                             + "cache element (" + cci.getQuotedName() + ")");
                }
            }

            // if there were multiple cache defs, then cacheMap or cache must
            // be specified depending on the cache reader type
            else {

                // Here, we expect to be a local cache reader and to have a cacheMap set
                if (isLocal()) {
                    // With several caches, a local reader chooses one by this JVM's id. A missing
                    // map, a missing id or an id with no entry each goes to explode().
                    if (map == null) {
                        explode("No \"" + CACHE + "\" or \"" + "cacheMap" + "\" attribute "
                                + "specified for " + "local cache reader "
                                + getQuotedName());
                    }

                    // Util.getJvmid() supplies the id, and the message below points to the
                    // "com.garderen.jvmid" system property as its source.
                    String jvmid = Util.getJvmid();
                    if (jvmid == null) {
                        explode("Local cache reader " + getQuotedName() + " cannot determine its cache; "
                                + "has the \"" + "com.garderen.jvmid"
                                + "\" system property been set?");
                    } else {
                        // Chooses the entry whose key matches this JVM's id. For example, jvmid
                        // "j2" with map {j1→A, j2→B} selects B.
                        cci = map.get(jvmid);
                        if (cci == null) {
                            explode("Cache reader " + getQuotedName() + " has no "
                                    + "cacheMap" + " entry for jvmid "
                                    + "\"" + jvmid + "\"");
                        }
                    }
                }

                // Here, we expect to be a remote cache reader and to have its "cache" attribute
                // set possibly as a ref
                else {
                    // A remote reader has no JVM id to look up, so with several caches it needs
                    // "cache" to be set explicitly.
                    explode("No \"" + CACHE + "\" attribute specified for remote cache reader "
                            + getQuotedName());
                }
            }

            // setCache() also clears cacheRootFile, so the cache root is resolved against the
            // cache chosen here.
            setCache(cci);
        }

        // compute the resolved robot blacklist and browser whitelist files
        if (getRobotBlacklistFile() == null) {
            setRobotBlacklistFile(resolveFile(getRobotBlacklist()));
        }
        if (getBrowserWhitelistFile() == null) {
            setBrowserWhitelistFile(resolveFile(getBrowserWhitelist()));
        }

        // a negative threshold means no size limit, and logs a warning
        if (getResponseSizeThreshold() < 0) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("NOT RECOMMENDED");
                log.warn(RESPONSE_SIZE_THRESHOLD + "=" + getResponseSizeThreshold());
                log.warn("There is no size restriction on L1 cache entries");
            }
            setResponseSizeThreshold(Long.MAX_VALUE);
        }

        // Warn when the L1 cache has no limit at all
        if (getMaxBytes() < 0 && getMaxEntries() < 0) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("NOT RECOMMENDED");
                log.warn(MAX_BYTES + "=" + getMaxBytes());
                log.warn(MAX_ENTRIES + "=" + getMaxEntries());
                log.warn("L1 cache will be allowed to grow without limit");
            }
        }

        // Normalize negative limits to -1 (unlimited)
        if (getMaxBytes() < 0) {
            setMaxBytes(-1);
        }
        if (getMaxEntries() < 0) {
            setMaxEntries(-1);
        }

        // Zero passes this check; only negative intervals are replaced with the default.
        if (getRevalidationInterval() < 0) {
            setRevalidationInterval(defaultRevalidationInterval);
        }

        // Zero and negative heartbeat counts both become 1.
        if (getMissableHeartbeats() < 1) {
            setMissableHeartbeats(defaultMissableHeartbeats);
        }
    }

    /**
      * Initialize a local cache reader.
      * Checks any parsed cacheMapString, and simplifies or reverse populates as
      * appropriate.
     */
    public void initLocalCacheReader() {
        // Turns cacheMapString into a map if needed and then rebuilds the string from the map, so
        // the stored map and the stored string always describe the same pairs.
        Map<String, CacheConfigInfo> map = getCacheMap();

        // Resolve a cacheMapString if we have not already
        if (map == null && cacheMapString != null) {
            Config config = getConfig();
            map = new HashMap<String, CacheConfigInfo>();
            // Entries are split on ';', ',' or spaces, trimmed, and empty tokens are dropped.
            // "j1:A; j2:B" gives "j1:A" and "j2:B". Spaces around a colon break a pair apart: "j1
            // : A" gives "j1", ":" and "A", and "j1" alone then fails the check below.
            String[] entryArray = StringUtils.tokenizeToStringArray(cacheMapString, ";, ", true, true);
            for (String entry : entryArray) {
                String[] jvmidCachePair = StringUtils.tokenizeToStringArray(entry, ":", true, true);
                // Each entry needs a jvmid and a cache name. Parts after the second are ignored,
                // so "a:b:c" maps a to b.
                if (jvmidCachePair.length < 2) {
                    throw new HPDConfigException("Invalid cacheMap entry " + quotedString(entry)
                                                 + " for cache reader " + getQuotedName());
                }
                String jvmid = jvmidCachePair[0];
                String cacheRef = jvmidCachePair[1];

                // The component found under the given name is cast to CacheConfigInfo, so a name
                // that refers to another kind of component fails with ClassCastException.
                CacheConfigInfo cci = (CacheConfigInfo) config.getComponent(cacheRef);
                map.put(jvmid, cci);
            }
            // setCacheMap() nulls cacheMapString, so the block below always rebuilds the string
            // after parsing.
            setCacheMap(map);
        }

        // Ensure cacheMapString is set if possible
        if (cacheMapString == null && map != null) {
            StringBuilder sb = new StringBuilder();
            for (String jvmid : map.keySet()) {
                CacheConfigInfo cci = map.get(jvmid);
                if (cci != null) {
                    if (sb.length() > 0) {
                        sb.append(';');
                    }
                    sb.append(jvmid).append(':').append(cci.getName());
                }
            }
            cacheMapString = sb.toString();
        }

        // Apply defaults for values below 1
        if (getMaxWorkerThreads() < 1) {
            setMaxWorkerThreads(defaultMaxWorkerThreads);
        }
        if (getConcurrencyLevel() < 1) {
            setConcurrencyLevel(defaultConcurrencyLevel);
        }

        // Warn about inappropriately set attributes
        if (getDao().isSetHost()) {
            ignore("host");
        }
        if (getDao().isSetPort()) {
            ignore("port");
        }
        if (getDao().isSetSecure()) {
            ignore(SECURE);
        }
        if (getDao().isSetMonitorUri()) {
            ignore(MONITOR_URI);
        }
        if (getDao().isSetStatTimeout()) {
            ignore(STAT_TIMEOUT);
        }

        if (getDao().isSetSharedMemDir()) {
            ignore(SHARED_MEM_DIR);
        }
        if (getDao().isSetLogLevel()) {
            ignore(LOG_LEVEL);
        }
        if (getDao().isSetLogDir()) {
            ignore(LOG_DIR);
        }
        if (getDao().isSetMaxLogFileSize()) {
            ignore(MAX_LOG_FILE_SIZE);
        }
    }

    /**
      * Initialize a remote cache reader
     */
    public void initRemoteCacheReader() {
        log.debug("initRemoteCacheReader()");

        // remote cache reader requires a monitor uri
        if (getMonitorUri() == null || getMonitorUri().length() == 0) {
            explode("monitorUri required for remote cache reader " + getQuotedName());
        }

        // warn about inappropriate attributes
        if (getCacheMap() != null || cacheMapString != null) {
            ignore("cacheMap");
        }

        log.isEnabledFor(Level.WARN);

        // verify shared memory dir
        if (getSharedMemDir() == null || getSharedMemDir().length() == 0) {
            explode("sharedMemDir required for remote cache reader " + getQuotedName());
        } else {
            sharedMemDirectory = resolveFile(getSharedMemDir());
        }
        //verify log dir
        if (getLogDir() == null || getLogDir().length() == 0) {
            explode("logDir required for remote cache reader " + getQuotedName());
        } else {
            logDirectory = resolveFile(getLogDir());
        }
        log.debug(LOG_DIR + "=" + getLogDir() +
                  ", logDirectory=" + logDirectory);

        // Warn about inappropriately set attributes
        if (getDao().isSetConcurrencyLevel()) {
            ignore(CONCURRENCY_LEVEL);
        }
        if (getDao().isSetMaxWorkerThreads()) {
            ignore(MAX_WORKER_THREADS);
        }
    }

    /**
     * The message includes the current type so the log shows which reader mode ignored the
     * attribute.
     */
    private void ignore(String attribute) {
        log.warn("Attribute " + quotedString(attribute) + " is ignored for " +
                 getType() + " cache reader " + getQuotedName());
    }

    /**
     * Save config info in property file format
     */
    public void save(File f) throws IOException {
        // An IOException from opening the file or writing propagates, but an error while closing
        // the stream is swallowed.
        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(f));
            save(os);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Save config info in property file format
     */
    private void save(OutputStream os) {
        // The PropertyWriter is closed in finally even if saveGuts() throws partway through.
        PropertyWriter pw = null;
        try {
            pw = new PropertyWriter(os);
            saveGuts(pw);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Save config info in property file format
     */
    private void saveGuts(PropertyWriter pw) {
        // Call this only after init(). It needs a cache to be set, and it writes the resolved File
        // fields, which init() fills in. For a local reader the log and shared-memory directories
        // are written as null because only remote setup fills them.
        pw.print(BIT_BREAKDOWN, getCache().getBitBreakdown());
        pw.print(BROWSER_WHITELIST, getBrowserWhitelistFile());
        pw.print(MONITOR_URI, getMonitorUri());
        pw.print(LOG_DIR, getLogDirectory());
        pw.print(LOG_LEVEL, getLogLevel());
        pw.print(MAX_BYTES, getMaxBytes());
        pw.print(MAX_ENTRIES, getMaxEntries());
        pw.print(MAX_LOG_FILE_SIZE, getMaxLogFileSize());
        pw.print(MISSABLE_HEART_BEATS, getMissableHeartbeats());
        pw.print(RESPONSE_SIZE_THRESHOLD, getResponseSizeThreshold());
        pw.print(REVALIDATION_INTERVAL, getRevalidationInterval());
        pw.print(ROBOT_BLACKLIST, getRobotBlacklistFile());
        pw.print(SHARED_MEM_DIR, getSharedMemDirectory());
    }

    @Override
    public Metadata getMetadata() {
        // Each attribute records its name and the class used to edit or convert it, which matches
        // how the getters parse the stored values. SECURE is the only entry passed an extra flag.
        Metadata data = super.getMetadata();
        data.addAttribute(VERSION, java.lang.String.class.getName(), false, false);
        data.addAttribute(CACHE, com.garderen.hpd.config.CacheConfigInfo.class.getName(), false, true);
        data.addAttribute(CACHE_ROOT, java.lang.String.class.getName(), false, true);
        data.addAttribute(MAX_BYTES, KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(MAX_ENTRIES, KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(RESPONSE_SIZE_THRESHOLD, KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(REVALIDATION_INTERVAL, SmallTimeIntervalEditor.class.getName(), false, true);
        data.addAttribute(BROWSER_WHITELIST, java.lang.String.class.getName(), false, true);
        data.addAttribute(ROBOT_BLACKLIST, java.lang.String.class.getName(), false, true);
        data.addAttribute(MISSABLE_HEART_BEATS, java.lang.Integer.class.getName(), false, true);
        data.addAttribute(CONCURRENCY_LEVEL, java.lang.Integer.class.getName(), false, true);
        data.addAttribute(MAX_WORKER_THREADS, java.lang.Integer.class.getName(), false, true);
        data.addAttribute(CACHE_MAP_STRING, java.lang.String.class.getName(), false, true);
        data.addAttribute(MONITOR_URI, java.lang.String.class.getName(), false, true);
        data.addAttribute(STAT_TIMEOUT, SmallTimeIntervalEditor.class.getName(), false, true);
        data.addAttribute(TYPE, com.garderen.hpd.dao.ProxyType.class.getName(), false, true);
        data.addAttribute(SECURE, java.lang.Boolean.class.getName(), false, true, true);
        data.addAttribute(LOG_DIR, java.lang.String.class.getName(), false, true);
        data.addAttribute(LOG_LEVEL, java.lang.String.class.getName(), false, true);
        data.addAttribute(MAX_LOG_FILE_SIZE, KiloMegaGigaNumberEditor.class.getName(), false, true);
        data.addAttribute(SHARED_MEM_DIR, java.lang.String.class.getName(), false, true);
        return data;
    }

    @Override
    public void reconfigure(ConfigMBean mBean) throws HPDException {
        // Applies only the attributes the MBean contains, one by one in this order. If a setter
        // throws, such as setType() on an unknown type, the attributes before it stay applied.
        // Nothing here calls init() again.
        super.reconfigure(mBean);

        if (mBean.has(CACHE))
            setCache((CacheConfigInfo)getConfig().findByName(mBean.getString(CACHE)));

        if (mBean.has(CACHE_ROOT))
            setCacheRoot(mBean.getString(CACHE_ROOT));

        if (mBean.has(MAX_BYTES))
            setMaxBytes(mBean.getLongKMG(MAX_BYTES));

        if (mBean.has(MAX_ENTRIES))
            setMaxEntries(mBean.getLongKMG(MAX_ENTRIES));

        if (mBean.has(RESPONSE_SIZE_THRESHOLD))
            setResponseSizeThreshold(mBean.getLongKMG(RESPONSE_SIZE_THRESHOLD));

        if (mBean.has(REVALIDATION_INTERVAL))
            setRevalidationInterval(mBean.getIntSTI(REVALIDATION_INTERVAL));

        if (mBean.has(BROWSER_WHITELIST))
            setBrowserWhitelist(mBean.getString(BROWSER_WHITELIST));

        if (mBean.has(ROBOT_BLACKLIST))
            setRobotBlacklist(mBean.getString(ROBOT_BLACKLIST));

        if (mBean.has(MISSABLE_HEART_BEATS))
            setMissableHeartbeats(mBean.getInt(MISSABLE_HEART_BEATS));

        if (mBean.has(CONCURRENCY_LEVEL))
            setConcurrencyLevel(mBean.getInt(CONCURRENCY_LEVEL));

        if (mBean.has(MAX_WORKER_THREADS))
            setMaxWorkerThreads(mBean.getInt(MAX_WORKER_THREADS));

        if (mBean.has(CACHE_MAP_STRING))
            setCacheMapString(mBean.getString(CACHE_MAP_STRING));

        if (mBean.has(MONITOR_URI))
            setMonitorUri(mBean.getString(MONITOR_URI));

        if (mBean.has(STAT_TIMEOUT))
            setStatTimeout(mBean.getIntSTI(STAT_TIMEOUT));

        if (mBean.has(TYPE))
            setType(mBean.getString(TYPE));

        if (mBean.has(SECURE))
            setSecure(mBean.getBoolean(SECURE));

        if (mBean.has(LOG_DIR))
            setLogDir(mBean.getString(LOG_DIR));

        if (mBean.has(LOG_LEVEL))
            setLogLevel(mBean.getString(LOG_LEVEL));

        if (mBean.has(MAX_LOG_FILE_SIZE))
            setMaxLogFileSize(mBean.getLongKMG(MAX_LOG_FILE_SIZE));

        if (mBean.has(SHARED_MEM_DIR))
            setSharedMemDir(mBean.getString(SHARED_MEM_DIR));
    }

    @Override
    protected Dao newDao() {
        // Overrides the base factory so that getDao() below can safely cast the stored DAO to
        // CacheReaderDao.
        return new ObjectFactory().createCacheReader();
    }

    @Override
    public CacheReaderDao getDao() {
        return (CacheReaderDao)super.getDao();
    }
}
