package com.garderen.hpd.cache.memory;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.BodyEntry;
import com.garderen.hpd.cache.CacheAddress;
import com.garderen.hpd.cache.CacheEntry;
import com.garderen.hpd.cache.CacheReader;
import com.garderen.hpd.cache.CacheReaderStats;
import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.cache.StandardRequestSignature;
import com.garderen.hpd.cache.StandardStethoscope;
import com.garderen.hpd.cache.Stethoscope;
import com.garderen.hpd.cache.Validity;
import com.garderen.hpd.cache.reader.CacheReadAudit;
import com.garderen.hpd.cache.reader.CacheReadStatus;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.util.RequestUtil;
import com.garderen.hpd.util.VersionInfo;
import com.garderen.hpd.util.concurrent.HpdThreadFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * L1 cache reader.
 */
public class MemoryCache implements CacheReader {

    /**
     * Cache storage.
     */
    private ConcurrentHashMap< CacheAddress, CacheEntry > map;

    /**
     * LRU-ordered cache metadata.
     */
    private final Map< CacheAddress, CacheEntry > lruMap;

    /**
     * Executor interface for housekeeping tasks (e.g. moving URIs to the head
     * of the LRU list) and loading body files into buffers in the background.
     */
    private Executor housekeeper;

    /**
     * This is a separate thread for collecting stats.
     */
    private Executor statCollector;

    /**
     * Used to encode request addresses into file-family structures.
     */
    private int [] pathEncodingArray;

    /**
     * Reference to the root directory of the cache file system.
     */
    private File cacheRoot;

    /**
     * Maximum theoretical number of entries that can be stored in the cache;
     * eviction begins when the cache size exceeds this number.
     */
    private long maxEntries;

    /**
     * Largest file size (in bytes) that can be loaded entirely into memory.
     */
    private int maxFileSize;

    /**
     * Maximum amount of data (in bytes) that can be stored in memory; eviction
     * begins when this amount is exceeded.  Note that this only applies to
     * cached response body data.
     */
    private long maxBytes;

    /**
     * Minimum time between validation checks.
     */
    private int revalidationInterval;

    /**
     * Access to the logger for L1 lookup calls.
     */
    private Logger log = Logger.getLogger(MemoryCache.class.getName());

    /**
     * Access to the stats for this cache.
     */
    private Stats readerStats;

    /**
     * Prefixes used to match User-Agent headers against to determine which, if
     * any, requests can trigger creation of L1 cache entries.
     */
    private final List< String > userAgentPrefixList;

    /**
     * Values for User-Agent prefix list color.
     */
    private static final boolean WHITE = true, BLACK = false;

    /**
     * User-Agent prefix list color.
     */
    private final boolean userAgentPrefixListColor;

    /**
     * Whether the L2 cache is alive and well.
     */
    private final Stethoscope stethoscope;

    /**
     * Special date for entries that never expire.
     */
    public static final Date NEVER_EXPIRES = new Date( Long.MAX_VALUE );

    /**
     * Special date for entries that have never been modified.
     */
    public static final Date NEVER_MODIFIED = new Date( 0 );

    /**
     * Maximum number of hash buckets; if the supplied concurrency level is
     * greater than this value, it is reduced.
     */
    private static final int MAX_CONCURRENCY_LEVEL = 1024;

    /**
     * If housekeeping tasks have been queued for longer than this, they will
     * be discarded.
     */
    private static final int HOUSEKEEPING_TASK_EXPIRATION = 1000;

    /**
     * Default number of housekeeper threads.
     */
    private static final int DEFAULT_MAX_WORKER_THREADS = 32;

    /**
     * Whether the static version information has been logged yet.
     */
    private static boolean needToLogVersion = true;

    /**
     * Constructs a new instance.
     *
     * @param configInfo configuration data
     *
     * @throws HPDException if there's an internal problem initializing this
     * <code>CacheReader</code>
     */
    public MemoryCache( CacheReaderConfigInfo configInfo ) throws HPDException {

        Logger log = this.log;
        if ( needToLogVersion ) {

            try {
                log.info("HPD CacheReaderServlet Version: "
                        + VersionInfo.getVersionInfo().getVersion());

            } catch ( IOException ioe ) {
                log.warn( "cannot retrieve version info" , ioe );
            }
            needToLogVersion = false;
        }

        this.readerStats = new Stats();

        int concurrencyLevel = configInfo.getConcurrencyLevel();
        if ( concurrencyLevel <= 0
                || concurrencyLevel > MAX_CONCURRENCY_LEVEL ) {
            concurrencyLevel = MAX_CONCURRENCY_LEVEL;
            log.warn(
                "Throttling concurrency level down to " + concurrencyLevel );

        }
        // An odd level is raised to the next power of two. For example, 5 becomes 8 and 1 stays 1.
        if ( concurrencyLevel % 2 != 0 ) {

            int i = 1;
            while ( i < concurrencyLevel ) {
                i *= 2;
            }
            concurrencyLevel = i;
        }

        this.maxEntries = configInfo.getMaxEntries();
        // This keeps maxEntries within int range for the map capacity casts below. With a level of
        // 1024 the limit is 2147483647 / 4096 = 524287.
        long limit =
            (long) Integer.MAX_VALUE / ( (long) concurrencyLevel * 4 );

        if ( maxEntries > limit || maxEntries < 0 ) {
            maxEntries = limit;
            log.warn( "Throttling max entries down to " + maxEntries );
        }

        long responseSizeThreshold =
            configInfo.getResponseSizeThreshold();
        if ( responseSizeThreshold > Integer.MAX_VALUE
                || responseSizeThreshold < 0 ) {

            responseSizeThreshold = Integer.MAX_VALUE;
            log.warn(
                "Throttling response size threshold down to "
                + responseSizeThreshold );
        }

        // The cast cannot overflow because the threshold was clamped to 0..Integer.MAX_VALUE
        // above.
        maxFileSize = (int) responseSizeThreshold;

        maxBytes = configInfo.getMaxBytes();

        if ( maxBytes < 0 ) {
            // A negative setting means memory trimming never starts.
            maxBytes = Long.MAX_VALUE;
            log.warn( "Throttling max bytes down to " + maxBytes );
        }

        // map holds the actual L1 entries. lruMap only tracks their order and is updated later, on
        // the housekeeper thread.
        map = new ConcurrentHashMap< CacheAddress, CacheEntry >(
            (int) maxEntries , 0.75f , concurrencyLevel );

        // Access order (true) makes iteration run from least to most recently used, and even get()
        // reorders the map. So every access goes through the synchronized wrapper, and iteration
        // must hold the lruMap lock explicitly.
        lruMap = Collections.synchronizedMap(
            new LinkedHashMap< CacheAddress , CacheEntry >(
                (int) maxEntries , 0.75f , true ) );

        int maxWorkerThreads = configInfo.getMaxWorkerThreads();
        if ( maxWorkerThreads < 0 ) {
            maxWorkerThreads = DEFAULT_MAX_WORKER_THREADS;
        }

        housekeeper = new ScheduledThreadPoolExecutor(
            maxWorkerThreads ,
            new HpdThreadFactory( "L1CacheHousekeeper" , true ) );

        statCollector = Executors.newSingleThreadExecutor(
            new HpdThreadFactory( "StatCollector" , true ) );

        pathEncodingArray = configInfo.getCache().getPathEncodingArray();

        cacheRoot = configInfo.getCacheRootFile();

        revalidationInterval = configInfo.getRevalidationInterval();
        if ( revalidationInterval < 0 ) {

            // A negative interval becomes Integer.MAX_VALUE, so L1 entries are not revalidated.
            revalidationInterval = Integer.MAX_VALUE;
            log.warn( "Entries in level-1 cache will never be revalidated" );
        }

        List< String > list = new ArrayList< String >();
        boolean color = BLACK;

        File whitelistFile = configInfo.getBrowserWhitelistFile();
        if ( whitelistFile != null ) {

            try {
                list = parsePrefixFile( whitelistFile );
                // The color is set only after a successful parse. If the whitelist cannot be read,
                // the list stays empty and BLACK, so no request is treated as a bot, and the
                // blacklist file is not read either.
                color = WHITE;

                if ( log.isEnabledFor( Level.WARN ) ) {

                    File blacklistFile = configInfo.getRobotBlacklistFile();
                    if ( blacklistFile != null ) {
                        log.warn(
                            "Whitelist file "
                            + whitelistFile
                            + " takes precedence, blacklist file "
                            + blacklistFile
                            + " will be ignored" );
                    }
                }

            } catch ( IOException ioe ) {

                if ( log.isEnabledFor( Level.ERROR ) ) {
                    log.error( "Error parsing " + whitelistFile , ioe );
                }
            }

        } else {

            File blacklistFile = configInfo.getRobotBlacklistFile();
            if ( blacklistFile != null ) {

                try {
                    list = parsePrefixFile( blacklistFile );
                    color = BLACK;

                } catch ( IOException ioe ) {

                    if ( log.isEnabledFor( Level.ERROR ) ) {
                        log.error( "Error parsing " + blacklistFile , ioe );
                    }
                }
            }
        }

        userAgentPrefixList = list;
        userAgentPrefixListColor = color;

        this.stethoscope = new StandardStethoscope(
                cacheRoot
                , configInfo.getMissableHeartbeats()
                , configInfo.getCache().getHeartbeatInterval()
        );
    }

    /**
     * Parses the specified file, presumably containing a list of User-Agent
     * prefixes.
     *
     * @param file file to read
     *
     * @return a list of User-Agent prefixes
     *
     * @throws IOException upon encountering an I/O error reading <code>file</code>
     */
    private List< String > parsePrefixFile( File file ) throws IOException {

        List< String > result = new ArrayList< String >();

        BufferedReader br = null;

        try {

            br = new BufferedReader( new FileReader( file ) );

            String line;
            while ( ( line = br.readLine() ) != null ) {
                result.add( line );
            }

        } finally {

            if ( br != null ) {

                try {
                    br.close();

                } catch ( IOException ioe ) {

                    if ( log.isInfoEnabled() ) {
                        log.info( "Failed to close " + file , ioe );
                    }
                }
            }
        }

        return result;
    }

    public CacheReaderStats getStats() {
        return( readerStats );
    }

    public int getRevalidationInterval() {
        return ( revalidationInterval );
    }

    public void setRevalidationInterval( int revalidationInterval ) {
        // Unlike the constructor, this does not turn a negative value into Integer.MAX_VALUE.
        this.revalidationInterval = revalidationInterval;
    }

    public Stethoscope getStethoscope() {
        return stethoscope;
    }

    public BodyEntry check(
            HttpServletRequest request ) throws HPDException {

        boolean trace = log.isTraceEnabled();
        if ( trace ) {
            log.trace( "Checking cache, uri=\"" + request.getRequestURI() + "\"" );
        }

        // The Lookup class serves the purpose of eliminating the need to pass
        // a whole bag of instance data back and forth between primaryProbe()
        // and secondaryProbe().

        BodyEntry result = new Lookup( request ).lookup();

        if ( trace ) {
            log.trace( "Cache lookup returns " + result );
        }

        return( result );
    }

    /**
     * Handles a lookup operation.  Instances of this class are intended to be
     * short-lived.
     */
    private class Lookup {

        /**
         * Information about the original request.
         */
        private final HttpServletRequest request;

        /**
         * Effective date/time represented by this request; this class assumes
         * that everything that happens between the constructor call and the
         * completion of the lookup occurs at exactly the same time.
         */
        private final Date effectiveTime;

        /**
         * Whether this request is from a web crawler.
         */
        private Boolean fromBot = null;

        /**
         * Whether the L2 cache was accessed (in order to satisfy this request).
         */
        private boolean diskHit = false;

        /**
         * Whether the cache file(s) exist.
         */
        private boolean fileExists = false;

        /**
         * Information retention for this <code>Lookup</code> instance's part
         * of the overall request.
         */
        private final CacheReadAudit audit;

        /**
         * Address to query on initially.
         */
        private CacheAddress primaryAddress;

        /**
         * Address to query on secondarily, if necessary and possible.
         */
        private CacheAddress secondaryAddress;

        private boolean memoryHitOccurred = false, fileStatOccurred = false,
        fileReadOccurred = false;

        private static final String
        REASON_ENTRY_INVALID = "Entry was no longer valid. ",
        REASON_KNOWN_MISS = "A known miss was found in the cache. ",
        REASON_BODY_FILE_INVALID =
            "Body file was found in L2 cache but is not valid. ",
        REASON_FAILED_CREATE_BODY_ENTRY = "Failed to create body entry. ",
        NOTE_VARY_FILE_FOUND = "Found variation file. ",
        NOTE_VARY_FILE_NOT_FOUND = "Variation file was not found. ",
        NOTE_FAILED_CREATE_VARIATION_ENTRY =
            "Failed to create variation entry. ",
        REASON_COMPLETE_MISS = "Nothing was found in L1 or L2 cache. ",
        REASON_STALE_REGEN = "Stale regen was needed. ",
        REASON_NO_HEARTBEAT_DETECTED = "No heartbeat detected. ",
        REASON_STALE_POLICY_FALSE =
            "Serve stale policy was false, entry deleted. ",
        REASON_STALE_POLICY_TRUE =
            "Serve stale policy was true. ",
        REASON_VARIATION_STALE_POLICY_FALSE =
            "Variation information was stale"
            + ", and serve stale policy was false. ",
        VALID_ENTRY_FOUND_L1 = "Valid entry was found in L1 cache. ",
        REASON_ENTRY_READ_FROM_L2 = "Entry was (re)read from L2 cache. ",
        REASON_ENTRY_STALE = "Entry was considered stale. ",
        REASON_PARAMS_UNREADABLE = "Unable to read .params file. ";

        public Lookup( HttpServletRequest request ) {

            this.request = request;
            this.audit = CacheReadAudit.get( request );

            this.effectiveTime = new Date();
        }

        /**
         * Heart of it all.
         *
         * @return an appropriate BodyEntry, or <code>null</code> if no valid
         * data could be found for the incoming URL
         *
         * @throws HPDException if an uncorrectable error occurs
         */
        public BodyEntry lookup() throws HPDException {

            BodyEntry result = null;

            CacheEntry primaryResult = primaryProbe();
            if ( primaryResult != null ) {

                Class primaryResultClass = primaryResult.getClass();
                // The class is compared exactly, so subclasses of BodyEntry or VariationEntry are
                // rejected as invalid.
                if ( primaryResultClass == BodyEntry.class ) {

                    result = handleBodyEntry(
                        primaryAddress, (BodyEntry) primaryResult );

                } else if ( primaryResultClass == VariationEntry.class ) {

                    if ( log.isTraceEnabled() ) {
                        log.trace(
                            "Content negotiation is required for uri=\""
                            + request.getRequestURI() + "\"" );
                    }

                    VariationEntry variationEntry =
                        (VariationEntry) primaryResult;

                    String hash = variationEntry
                            .getSignatureTemplate().getTemplateHash();

                    // The variations key is stored on the request before the secondary probe so
                    // downstream code can rebuild the secondary address.
                    RequestUtil.setVariationsKey( request , hash );

                    CacheEntry secondaryResult = secondaryProbe( variationEntry );
                    if ( secondaryResult != null ) {

                        Class secondaryResultClass = secondaryResult.getClass();
                        if ( secondaryResultClass == BodyEntry.class ) {

                            result = handleBodyEntry(
                                secondaryAddress, (BodyEntry) secondaryResult );

                        } else {
                            throw new HPDException(
                                "Invalid CacheEntry: " + secondaryResult );
                        }
                    }

                } else {
                    throw new HPDException( "Invalid CacheEntry: " + primaryResult );
                }
            }

            // This also overrides an earlier L1 or L2 hit status when handleBodyEntry turned the
            // hit into a miss.
            if ( result == null ) {
                audit.setStatus( CacheReadStatus.CACHE_MISS );
            }

            readerStats.recordLookupResult(
                result, memoryHitOccurred, fileStatOccurred, fileReadOccurred );

            return( result );
        }

        /**
         * Probes L1 and L2 cache for initial desired entry; not necessarily the
         * final result, in the case of content negotiation.
         *
         * @return a CacheEntry found in the L1 or L2 cache, or <code>null</code>
         * if no data could be found
         */
        private CacheEntry primaryProbe() {

            // The result may also turn out to be a variations entry for
            // content negotiation.

            boolean trace = log.isTraceEnabled();

            String uri = request.getRequestURI();

            // Record the information necessary to reconstruct the cache
            // addresses for this request, in case any downstream
            // filter/servlet needs it.
            RequestUtil.setCacheAddressBaseURI( request , uri );
            String queryString = request.getQueryString();
            RequestUtil.setCacheAddressBaseQueryString( request , queryString );

            // The StandardRequestSignature class generates the initial
            // (primary) address for this request.
            RequestSignature signature =
                new StandardRequestSignature( request );

            primaryAddress = signature.getPrimaryAddress();

            if ( trace ) {
                log.trace( "Performing primary probe: uri=\""
                    + uri + "\", primaryAddress=\"" + primaryAddress + "\"" );
            }

            audit.addKeyValue( "uri", uri );
            audit.addKeyValue( "primaryAddress", primaryAddress );

            CacheEntry entry = get( primaryAddress );

            if ( trace ) {
                log.trace( "Entry from level-1 cache: " + entry );
            }

            // Bot lookups neither move entries in the LRU order nor record an access on the entry.
            boolean noteAccess = ! isRequestFromBot();

            if ( entry != null ) {

                Validity validity = entry.getValidity(
                    effectiveTime , revalidationInterval , noteAccess );

                switch ( validity ) {

                    case VALIDATED : {
                        fileStatOccurred = true;
                        if ( noteAccess ) {
                            touch( primaryAddress , entry );
                        }
                        break;
                    }

                    case MADE_VALID : {
                        fileReadOccurred = true;
                        if ( noteAccess ) {
                            touch( primaryAddress , entry );
                        }
                        break;
                    }

                    case INVALIDATED : {
                        fileStatOccurred = true;
                        break;
                    }
                }

                // Validity values other than the three above set no I/O flag, so the lookup counts
                // as valid on lookup.
                if ( ! validity.isValid() ) {

                    if ( trace ) {
                        log.trace( REASON_ENTRY_INVALID );
                    }
                    audit.addDetail( REASON_ENTRY_INVALID );

                    // The key stays in lruMap until cleanup passes it.
                    entry = null;
                    remove( primaryAddress );

                } else {

                    if ( trace ) {
                        log.trace( "Entry is still valid" );
                    }

                    // A valid VariationEntry in L1 is not a memory hit by itself. The hit is
                    // decided by the secondary probe.
                    if ( entry.getClass() == BodyEntry.class ) {

                        memoryHitOccurred = true;
                        audit.setStatus(
                            CacheReadStatus.L1_CACHE_HIT , VALID_ENTRY_FOUND_L1 );
                    }
                }
            }

            FileFamily family = new FileFamily(
                    cacheRoot, pathEncodingArray, primaryAddress, null );

            MemoryCacheControlParams params = new StandardMemoryCacheControlParams(
                    family, revalidationInterval );

            if ( entry == null ) {

                boolean hasBody = false;

                if ( family.exists( false ) ) {

                    fileStatOccurred = true;

                    try {
                        params.restore( effectiveTime );
                        fileReadOccurred = true;

                        // A params file without a version marks a vary-file entry. If restore
                        // fails, hasBody stays false, so the primary probe falls through to the
                        // vary file and the secondary probe gives up.
                        hasBody = params.getVersion() != null;

                    } catch ( Exception e ) {

                        audit.addDetail( REASON_PARAMS_UNREADABLE );
                        entry = null;
                    }

                    // Params with a version denote a body file; otherwise
                    // look for a vary file.
                    if ( hasBody ) {
                        entry = lookForBodyFile(
                            primaryAddress, family, shouldLoadInBackground(), params );

                    } else {
                        entry = lookForVaryFile( primaryAddress, family, params );
                    }
                }
            }

            if ( entry == null ) {
                audit.addDetail( REASON_COMPLETE_MISS );
            }

            if ( trace ) {
                log.trace( "primaryProbe() returns " + entry );
            }

            return( entry );
        }

        /**
         * Only performed when a valid variations entry for this request
         * exists on the L1 or L2 cache.  Continues the search into the
         * L2 cache if necessary.
         *
         * @param primaryResult
         *
         * @return a CacheEntry found in the L1 or L2 cache, or <code>null</code>
         * if no data could be found
         */
        private CacheEntry secondaryProbe( VariationEntry primaryResult ) {

            boolean trace = log.isTraceEnabled();

            // The VariationEntry generates the request signature that
            // corresponds to this request.
            RequestSignature signature =
                primaryResult.getSignatureForRequest( request );

            secondaryAddress = signature.getSecondaryAddress();

            if ( trace ) {
                log.trace( "Performing secondary probe, secondaryAddress=" + secondaryAddress );
            }

            // The audit detail is the URI, followed by "?" and the variations
            // key if there are variations.
            String signatureDetail = signature.getUri();
            if ( signature.hasVariations() ) {
                signatureDetail =
                    signatureDetail + "?" + signature.getVariationsKey();
            }

            audit.addKeyValue( "signature" , signatureDetail );
            audit.addKeyValue( "secondaryAddress" , secondaryAddress );

            CacheEntry entry = get( secondaryAddress );

            if ( trace ) {
                log.trace( "Entry from cache: " + entry );
            }

            boolean noteAccess = ! isRequestFromBot();

            if ( entry != null ) {

                Validity validity = entry.getValidity(
                    effectiveTime , revalidationInterval , noteAccess );

                switch ( validity ) {

                    case VALIDATED : {
                        fileStatOccurred = true;
                        if ( noteAccess ) {
                            touch( secondaryAddress , entry );
                        }
                        break;
                    }

                    case MADE_VALID : {
                        fileReadOccurred = true;
                        if ( noteAccess ) {
                            touch( secondaryAddress , entry );
                        }
                        break;
                    }

                    case INVALIDATED : {
                        fileStatOccurred = true;
                        break;
                    }
                }

                if ( ! validity.isValid() ) {

                    if ( trace ) {
                        log.trace( REASON_ENTRY_INVALID );
                    }
                    audit.addDetail( REASON_ENTRY_INVALID );

                    entry = null;

                    remove( secondaryAddress );

                } else {

                    if ( trace ) {
                        log.trace( "Entry is still valid" );
                    }

                    if ( entry.getClass() == BodyEntry.class ) {

                        memoryHitOccurred = true;
                        audit.setStatus( CacheReadStatus.L1_CACHE_HIT , VALID_ENTRY_FOUND_L1 );
                    }
                }
            }

            FileFamily family = new FileFamily( cacheRoot , pathEncodingArray , secondaryAddress , null );

            MemoryCacheControlParams params =
                new StandardMemoryCacheControlParams( family , revalidationInterval );

            if ( entry == null ) {

                boolean hasBody = false;

                if ( family.exists( false ) ) {

                    fileStatOccurred = true;

                    try {
                        params.restore( effectiveTime );
                        fileReadOccurred = true;

                        hasBody = params.getVersion() != null;

                    } catch ( Exception e ) {

                        audit.addDetail( REASON_PARAMS_UNREADABLE );
                        entry = null;
                    }

                    if ( hasBody ) {
                        entry = lookForBodyFile(
                            secondaryAddress , family , shouldLoadInBackground() , params );
                    }
                }
            }

            if ( entry == null ) {
                audit.addDetail( REASON_COMPLETE_MISS );
            }

            if ( trace ) {
                log.trace( "secondaryProbe() returns " + entry );
            }

            return( entry );
        }

        /**
         * Builds a body entry from the L2 cache body file, if it is readable,
         * and puts it into the L1 cache.
         *
         * @param address address of the entry
         * @param family encapsulation of the physical server file structure
         * @param deferLoading asks for the body file to be loaded asynchronously,
         * rather than immediately
         * @param params control parameters of the entry
         *
         * @return a BodyEntry, if it could be located and created; otherwise,
         * <code>null</code>
         */
        private BodyEntry lookForBodyFile(
            CacheAddress address ,
            FileFamily family ,
            boolean deferLoading ,
            MemoryCacheControlParams params ) {

            BodyEntry entry = null;

            File bodyFile = family.getBodyFile();

            if ( log.isTraceEnabled() ) {
                log.trace( "Looking for body file " + bodyFile );
            }

            if ( bodyFile.canRead() ) {

                fileExists = true;

                if ( log.isTraceEnabled() ) {
                    log.trace( "Body file exists and is readable" );
                }

                try {

                    // Bodies longer than maxFileSize, and all HEAD lookups, create an entry
                    // without loading the data on this thread.
                    boolean fitsInMemory = bodyFile.length() <= maxFileSize;
                    boolean load = fitsInMemory && ! deferLoading;

                    if ( log.isTraceEnabled() ) {
                        log.trace(
                                "bodyFile.length()=" + bodyFile.length() + ", maxFileSize=" + maxFileSize + ", load=" + load );
                    }

                    entry = new BodyEntry(
                        params
                        , family
                        , params.getLastModified()
                        , load
                        , effectiveTime
                    );

                    diskHit = true;

                    // A deferred body is loaded in the background unless it is longer than
                    // maxFileSize, has expired or the heartbeat is missing.
                    if ( deferLoading && fitsInMemory ) {

                        if ( ! shouldTreatAsStale( entry ) ) {
                            loadInBackground( entry );
                        }
                    }

                    put( address , entry );

                    audit.setStatus( CacheReadStatus.L2_CACHE_HIT , REASON_ENTRY_READ_FROM_L2 );

                } catch ( Exception e ) {

                    if ( log.isEnabledFor( Level.ERROR ) ) {
                        log.error( "Failed to create body entry for \"" + address + "\"" , e );
                    }

                    audit.addDetail( REASON_FAILED_CREATE_BODY_ENTRY );
                }
            }

            if ( log.isTraceEnabled() ) {
                log.trace( "Body file entry = " + entry );
            }

            return( entry );
        }

        private VariationEntry lookForVaryFile(
            CacheAddress address ,
            FileFamily family ,
            MemoryCacheControlParams params ) {

            VariationEntry entry = null;

            File varyFile = family.getVariationsFile();

            if ( log.isTraceEnabled() ) {
                log.trace( "Looking for vary file " + varyFile );
            }

            if ( varyFile.canRead() ) {

                fileStatOccurred = true;
                fileExists = true;

                if ( log.isTraceEnabled() ) {
                    log.trace( "Vary file exists and is readable" );
                }

                try {

                    RequestSignature signature = family.checkVariations( request );
                    fileReadOccurred = true;

                    // A null signature means the vary file gave no variations for this request.
                    // Nothing is cached, and the lookup misses.
                    if ( signature != null ) {

                        entry = new VariationEntry(
                            params , family , params.getLastModified() , effectiveTime , signature );

                        // Concurrent lookups may each read the vary file and
                        // put their own entry; the last put wins.
                        put( address , entry );

                        diskHit = true;

                        audit.addDetail( NOTE_VARY_FILE_FOUND );

                    } else {

                        if ( log.isEnabledFor( Level.WARN ) ) {
                            log.warn( "Did not find expected variations for FileFamily at primary address " + address );
                        }
                        audit.addDetail( NOTE_VARY_FILE_NOT_FOUND );
                    }

                } catch ( Exception e ) {

                    if ( log.isEnabledFor( Level.ERROR ) ) {
                        log.error( "Failed to create VariationEntry for " + address , e );
                    }

                    audit.addDetail( NOTE_FAILED_CREATE_VARIATION_ENTRY );
                }
            }

            if ( log.isTraceEnabled() ) {
                log.trace( "Vary file entry = " + entry );
            }

            return( entry );
        }

        /**
         * Queue the specified address to be made the most-recently-used key,
         * since that information is not tracked in the L1 cache itself.
         *
         * @param key key to move to most-recently-used
         * @param value value to associate with <code>key</code> in the LRU map;
         * if non-<code>null</code>, this will be put into <code>lruMap</code>
         * directly by the housekeeper thread; if <code>null</code>, the
         * housekeeper thread will perform a <code>get</code>
         */
        private void touch( CacheAddress key , CacheEntry value ) {

            // The LRU order is only changed on the housekeeper thread. A task that starts more
            // than HOUSEKEEPING_TASK_EXPIRATION ms after effectiveTime is dropped. Cleanup picks
            // victims only from lruMap, so an entry whose touch was dropped is not a candidate
            // until a later touch adds it.
            housekeeper.execute(
                new HousekeepingTask( effectiveTime , key , value ) );
        }

        private CacheEntry get( CacheAddress key ) {

            return( map.get( key ) );
        }

        /**
         * Attaches a {@link CacheEntry} to a {@link CacheAddress} in the L1
         * cache, unless the request is from a web crawler.
         *
         * @param key address at which to attach the <code>value</code>
         *
         * @param value entry to put into the cache
         */
        private void put( CacheAddress key , CacheEntry value ) {

            // Bot requests never create or replace L1 entries.
            if ( ! isRequestFromBot() ) {

                // Removing first queues the stats update for the replaced entry before the new one
                // is counted. Between this call and the put, concurrent lookups see a miss at this
                // key.
                remove( key );

                map.put( key , value );

                entryAdded( value );

                // The value is passed along so the housekeeper inserts it into lruMap. Until then,
                // the entry is in map but cannot be evicted.
                touch( key , value );
            }
        }

        /**
         * Removes the {@link CacheEntry} at the specified {@link
         * CacheAddress} in the cache.
         *
         * @param key address from which to (attempt to) remove an entry
         *
         * @return the entry that was removed, or <code>null</code> if
         * <code>key</code> was not associated with a <code>CacheEntry</code>
         */
        private CacheEntry remove( CacheAddress key ) {

            CacheEntry entry = map.remove( key );
            // Stats are only updated when something was actually removed, so two racing removals
            // do not decrement the counts twice.
            if ( entry != null ) {
                entryRemoved( entry );
            }
            return entry;
        }

        /**
         * Determines whether, based on the supplied list of prefixes and a
         * specific HTTP "User-Agent" header, the incoming request was from a
         * web crawler.  If so, this request will not prompt cache entries.
         *
         * @return <code>true</code> if this is a request from a web crawler;
         * otherwise, <code>false</code>
         */
        private boolean isRequestFromBot() {

            // The answer is computed once and kept for the life of this Lookup.
            if ( null == fromBot ) {

                // The list color is the default answer and a prefix match flips it. With a
                // whitelist, a non-matching agent is a bot. With a blacklist, a matching agent is
                // a bot. With an empty list, nobody is a bot.
                boolean bot = userAgentPrefixListColor;

                String userAgent = request.getHeader( "User-Agent" );

                boolean trace = log.isTraceEnabled();

                if ( trace ) {

                    log.trace(
                        "Checking User-Agent "
                        + userAgent
                        + " against "
                        + ( userAgentPrefixListColor ? "white" : "black" )
                        + "list" );
                }

                if ( userAgent != null ) {

                    for ( String p : userAgentPrefixList ) {

                        boolean match = userAgent.startsWith( p );
                        if ( match ) {

                            // Only the first matching prefix counts, so a second match cannot flip
                            // the answer back.
                            bot = ! bot;

                            if ( trace ) {
                                log.trace( "User-Agent: " + userAgent + " matches " + p );
                            }

                            break;
                        }
                    }
                }

                if ( trace ) {
                    log.trace( "fromBot=" + bot );
                }

                fromBot = bot;
            }

            return( fromBot );
        }

        /**
         * Used to determine whether to load the associated body file into a
         * buffer when building a <code>BodyEntry</code>.
         *
         * @return <code>true</code> if it would be acceptable to load the body
         * file in the background for future use, or <code>false</code> if the
         * body file should be loaded on the calling thread
         */
        private boolean shouldLoadInBackground() {

            // Only HEAD requests defer loading, since they do not send the body.
            return( "HEAD".equals( request.getMethod() ) );
        }

        private BodyEntry handleBodyEntry( CacheAddress address , BodyEntry bodyEntry ) {

            BodyEntry result;

            // When regeneration is needed and the L2 heartbeat is present, the lookup always
            // misses. The stale policy is applied only so that an expired entry without stale
            // serving is removed.
            if ( stethoscope.isHeartBeating( effectiveTime )
                 && bodyEntry.needsStaleRegen( effectiveTime ) ) {

                if ( bodyEntry.isExpired( effectiveTime ) ) {
                    applyStalePolicy( address, bodyEntry );
                }

                audit.addDetail( REASON_STALE_REGEN );
                result = null;

            } else if ( shouldTreatAsStale( bodyEntry ) ) {

                audit.addDetail( REASON_ENTRY_STALE );
                result = applyStalePolicy( address , bodyEntry );

            } else {
                result = bodyEntry;
            }

            return( result );
        }

        private boolean shouldTreatAsStale( CacheEntry entry ) {

            boolean beating = stethoscope.isHeartBeating( effectiveTime );
            if ( ! beating ) {

                if ( log.isDebugEnabled() ) {
                    log.debug( REASON_NO_HEARTBEAT_DETECTED );
                }

                audit.addDetail( REASON_NO_HEARTBEAT_DETECTED );
            }

            // A missing heartbeat makes every entry stale, whether or not it has expired.
            return( entry.isExpired( effectiveTime ) || ! beating );
        }

        private BodyEntry applyStalePolicy( CacheAddress address, BodyEntry result) {

            if ( result.getControlParams().getStalePolicy() ) {

                log.trace( REASON_STALE_POLICY_TRUE );
                audit.addDetail( REASON_STALE_POLICY_TRUE );

                // The value is the lookup time in milliseconds, boxed as a Long. The stale entry
                // is still returned.
                request.setAttribute( "X-Vgn-HPD-Regen", effectiveTime.getTime() );

            } else {

                log.trace( REASON_STALE_POLICY_FALSE );
                audit.addDetail( REASON_STALE_POLICY_FALSE );

                // The entry is dropped from L1 so the next lookup goes back to L2.
                remove( address );
                result = null;
            }

            return( result );
        }
    }

    public int size() {
        return( map.size() );
    }

    public long memoryUsage() {
        return( readerStats.getMemoryUsageBytes() );
    }

    private void entryAdded( CacheEntry entry ) {

        statCollector.execute(
            new EntryAddedTask( entry ) );
    }

    private void entryRemoved( CacheEntry entry ) {

        statCollector.execute(
            new EntryRemovedTask( entry ) );
    }

    private class EntryAddedTask implements Runnable {

        private final CacheEntry cacheEntry;

        public EntryAddedTask( CacheEntry cacheEntry ) {

            this.cacheEntry = cacheEntry;
        }

        public void run() {

            readerStats.entryAdded( cacheEntry );
        }
    }

    private class EntryRemovedTask implements Runnable {

        private final CacheEntry cacheEntry;

        public EntryRemovedTask( CacheEntry cacheEntry ) {

            this.cacheEntry = cacheEntry;
        }

        public void run() {

            readerStats.entryRemoved( cacheEntry );
        }
    }

    /**
     * Evicts least recently used entries until the entry limit is met, then
     * drops data buffers of least recently used body entries until the
     * memory limit is met.
     */
    private void cleanup() {

        synchronized ( lruMap ) {

            // Zero or a negative value means nothing is evicted, although the memory phase still
            // runs.
            final long numVictims = map.size() - maxEntries;

            List< CacheAddress > victims = new ArrayList< CacheAddress >();
            Iterator< CacheAddress > it = lruMap.keySet().iterator();
            while ( ( victims.size() < numVictims ) && it.hasNext() ) {

                CacheAddress victim = it.next();
                // Keys removed from map by remove() stay in lruMap until they are passed here.
                // They are dropped from lruMap without counting as victims, so only live entries
                // count toward numVictims.
                if ( map.containsKey( victim ) ) {
                    victims.add( victim );
                }

                // Every key visited is unlinked from lruMap, both victims and keys that are
                // already gone. The walk starts at the least recently accessed key because lruMap
                // is in access order.
                it.remove();
            }

            boolean trace = log.isTraceEnabled();

            for ( CacheAddress victim : victims ) {

                if ( trace ) {
                    log.trace( "Evicting least recently used key: " + victim );
                }

                // Victims are removed from map directly, and the stats are told at once rather
                // than through a queued task.
                CacheEntry entry = map.remove( victim );
                if ( entry != null ) {
                    readerStats.entryRemoved( entry );
                }
            }

            // This uses the last sampled, scaled estimate, not an exact sum. It can lag by at
            // least RECOMPUTATION_THRESHOLD, so memory trimming works from an approximate excess.
            long excessBytes = readerStats.getMemoryUsageBytes() - maxBytes;
            Iterator it1 = lruMap.values().iterator();
            // The walk runs from least to most recently used. It drops buffers but keeps the
            // entries, so they will reload from L2.
            while ( excessBytes > 0 && it1.hasNext() ) {

                Object elem = it1.next();
                if ( elem.getClass() == BodyEntry.class ) {

                    BodyEntry entry = (BodyEntry) elem;
                    int bytes = entry.getDataSize();
                    if ( bytes > 0 ) {

                        if ( trace ) {
                            log.trace( "Dropping " + bytes + " bytes of infrequently-accessed data" );
                        }

                        entry.dropDataBuffer();
                        excessBytes -= bytes;
                    }
                }
            }
        }
    }

    private void loadInBackground( BodyEntry entry ) {

        housekeeper.execute( new LoadTask( entry ) );
    }

    /**
     * Task that loads a response body file asynchronously.
     */
    private class LoadTask implements Runnable {

        private final BodyEntry bodyEntry;

        public LoadTask( BodyEntry bodyEntry ) {

            this.bodyEntry = bodyEntry;
        }

        public void run() {

            if ( log.isTraceEnabled() ) {

                log.trace(
                    "["
                    + Thread.currentThread().getName()
                    + "] Loading "
                    + bodyEntry.getBody()
                    + " in background" );
            }

            try {

                // If the buffer was filled in the meantime, it is not read again.
                if ( bodyEntry.getDataSize() == 0 ) {
                    bodyEntry.fillDataBuffer();
                }

            } catch ( IOException ioe ) {
                log.warn( "Background load of " + bodyEntry.getBody() + " failed" , ioe );
            }
        }
    }

    /**
     * Task that updates information in the {@link #lruMap LRU map} in a
     * background thread.  In the case of <code>size() &gt; maxEntries</code>
     * or <code>memoryUsage() &gt; maxBytes</code>, this task triggers a cleanup.
     */
    private class HousekeepingTask implements Runnable {

        private CacheAddress key;

        private CacheEntry value;

        private Date effectiveDate;

        public HousekeepingTask(
            Date effectiveDate, CacheAddress key, CacheEntry value) {

            this.effectiveDate = effectiveDate;
            this.key = key;
            this.value = value;
        }

        public void run() {

            // Tasks queued more than 1000 ms before they start are skipped entirely. That means no
            // LRU update, no cleanup and no noteUse for them.
            if ( ( System.currentTimeMillis() - effectiveDate.getTime() )
                    > HOUSEKEEPING_TASK_EXPIRATION ) {

                if ( log.isTraceEnabled() ) {

                    log.trace(
                        "["
                        + Thread.currentThread().getName()
                        + "] Discarding stale HousekeepingTask queued at "
                        + effectiveDate );
                }

                return;
            }


            if ( log.isTraceEnabled() ) {
                log.trace(
                    "["
                    + Thread.currentThread().getName()
                    + "] Touching " + key + ( value != null ? "=" + value : "" ) );
            }

            // cleanup() is called while this lock is held. It locks lruMap again, which Java
            // allows because the lock is reentrant.
            synchronized ( lruMap ) {

                if ( value != null ) {
                    lruMap.put(key, value);

                } else {
                    value = lruMap.get(key);
                }

                // Either limit being exceeded triggers the whole cleanup: entry eviction first,
                // then buffer dropping.
                if ( size() > maxEntries || memoryUsage() > maxBytes ) {
                    cleanup();
                }
            }

            // noteUse runs outside the lock, on the entry given or the one found in lruMap.
            if ( value != null ) {
                value.noteUse( effectiveDate );
            }
        }
    }

    public CacheReaderStats getReaderStats() {
        return readerStats;
    }

    private static final Comparator< Map.Entry< CacheAddress, CacheEntry > > MRU_ENTRY_COMPARATOR =
    new Comparator< Map.Entry< CacheAddress , CacheEntry > >() {

        public int compare(
            Map.Entry< CacheAddress, CacheEntry > o1 ,
            Map.Entry< CacheAddress, CacheEntry > o2 ) {

            Date d1 = o1.getValue().getLastUsed();
            Date d2 = o2.getValue().getLastUsed();
            // we want the descending sort
            return d2.compareTo( d1 );
        }
    };

    /**
     * Number of cache entries to examine, when generating dynamic stats.
     * If the collection of cache entries is large, a contiguous block of
     * entries starting at a random index (wrapping around) is sampled instead
     * of the whole collection.
     */
    private static final int SAMPLE_SIZE = 400;

    /**
     * Minimum length of time that must elapse before dynamic stats can be
     * recomputed.
     */
    private static final long RECOMPUTATION_THRESHOLD = 500L;

    private class Stats implements CacheReaderStats {

        private Counter memoryHits = new Counter();

        private Counter diskHits = new Counter();

        private Counter misses = new Counter();

        private Counter memCacheValidOnLookup = new Counter(),
        memCacheValidatedOnLookup = new Counter(),
        memCacheRefreshedOnLookup = new Counter();

        private Counter variationEntries = new Counter();

        private long
        bodyEntriesWithData,
        bodyEntriesWithoutData,
        memoryUsageBytes;
        
        private final Object dynamicStatMutex = new Object();

        @Override
        public String toString() {

            synch();

            return( new StringBuilder( 640 )
                .append( "Stats[ memoryHits=" )
                .append( getMemoryHits() )
                .append( ", diskHits=" )
                .append( getDiskHits() )
                .append( ", misses=" )
                .append( getMisses() )
                .append( ", memCacheValidOnLookup=" )
                .append( getMemCacheValidOnLookup() )
                .append( ", memCacheValidatedOnLookup=" )
                .append( getMemCacheValidatedOnLookup() )
                .append( ", memCacheRefreshedOnLookup=" )
                .append( getMemCacheRefreshedOnLookup() )
                .append( ", bodyEntriesWithData=" )
                .append( getBodyEntriesWithData() )
                .append( ", bodyEntriesWithoutData=" )
                .append( getBodyEntriesWithoutData() )
                .append( ", variationEntries=" )
                .append( getVariationEntries() )
                .append( ", memoryUsageBytes=" )
                .append( getMemoryUsageBytes() )
                .append( " ]" )
                .toString() );
        }

        /**
         * Always returns true.
         */
        public boolean isRunning() {
            return( true );
        }

        public long getMemoryHits() {
            return( memoryHits.get() );
        }

        public long getDiskHits() {
            return( diskHits.get() );
        }

        public long getHits() {
            return( getMemoryHits() + getDiskHits() );
        }

        public long getMisses() {
            return( misses.get() );
        }

        public long getRequests() {
            return( getMemoryHits() + getDiskHits() + getMisses() );
        }

        public long getMemCacheValidOnLookup() {
            return( memCacheValidOnLookup.get() );
        }

        public long getMemCacheValidatedOnLookup() {
            return( memCacheValidatedOnLookup.get() );
        }

        public long getMemCacheRefreshedOnLookup() {
            return( memCacheRefreshedOnLookup.get() );
        }

        private void recordLookupResult(
            BodyEntry result,
            boolean memoryHitOccurred, boolean fileStatOccurred, boolean fileReadOccurred ) {

            if ( result == null ) {

                misses.increment();

            } else {

                boolean dataIsBuffered = result.getDataSize() > 0;

                // An unbuffered body has to be read from disk to be served. It therefore counts as
                // a file read and as a disk hit, even when it was found in L1. For example, an L1
                // BodyEntry with a data size of 0 increments diskHits and
                // memCacheRefreshedOnLookup.
                fileReadOccurred |= ! dataIsBuffered;

                // an unbuffered result counts as a disk hit
                memoryHitOccurred &= dataIsBuffered;

                if ( memoryHitOccurred ) {
                    memoryHits.increment();
                } else {
                    diskHits.increment();
                }
            }

            // Only one of the three lookup counters is incremented per lookup. The precedence is
            // read over stat over neither.
            if ( fileReadOccurred ) {

                memCacheRefreshedOnLookup.increment();

            } else if ( fileStatOccurred ) {

                memCacheValidatedOnLookup.increment();

            } else {

                memCacheValidOnLookup.increment();
            }
        }

        public long getMemoryEntries() {
            return getBodyEntriesWithData()
            + getBodyEntriesWithoutData()
            + getVariationEntries();
        }

        public long getMemoryUsageBytes() {

            recomputeDynamicStats();

            synchronized ( dynamicStatMutex ) {
                return memoryUsageBytes;
            }
        }

        public long getBodyEntriesWithData() {

            recomputeDynamicStats();

            synchronized ( dynamicStatMutex ) {
                return bodyEntriesWithData;
            }
        }

        public long getBodyEntriesWithoutData() {

            recomputeDynamicStats();

            synchronized ( dynamicStatMutex ) {
                return bodyEntriesWithoutData;
            }
        }

        public void updateDynamicStats(
            long memoryUsageBytes , long bodyEntriesWithData , long bodyEntriesWithoutData ) {

            synchronized ( dynamicStatMutex ) {

                this.memoryUsageBytes = memoryUsageBytes;

                this.bodyEntriesWithData = bodyEntriesWithData;

                this.bodyEntriesWithoutData = bodyEntriesWithoutData;
            }
        }

        private ComputeDynamicStatsTask computeDynamicStats =
            new ComputeDynamicStatsTask( this );

        private void recomputeDynamicStats() {

            long now = System.currentTimeMillis();
            long then = computeDynamicStats.getLastRunTime();

            // lastRunTime only changes when the task starts running. Calls made before then can
            // each queue another run, and every getter returns the previous values without
            // waiting.
            if ( ( now - then ) >= RECOMPUTATION_THRESHOLD ) {
                statCollector.execute( computeDynamicStats );
            }
        }

        public void entryAdded( CacheEntry entry ) {

            Class< ? extends CacheEntry > aClass = entry.getClass();
            if ( aClass == BodyEntry.class ) {

                recomputeDynamicStats();

            } else if ( aClass == VariationEntry.class ) {
                variationEntries.increment();
            }
        }

        public void entryRemoved( CacheEntry entry ) {

            Class< ? extends CacheEntry > aClass = entry.getClass();
            if ( aClass == BodyEntry.class ) {

                recomputeDynamicStats();

            } else if ( aClass == VariationEntry.class ) {
                variationEntries.decrement();
            }
        }

        public long getVariationEntries() {
            return( variationEntries.get() );
        }

        public void resetStats() {

            synch();

            // These resets run after any counter tasks already queued. The dynamic stats and
            // variationEntries are not reset.
            memoryHits.reset();
            diskHits.reset();
            misses.reset();
            memCacheValidOnLookup.reset();
            memCacheValidatedOnLookup.reset();
            memCacheRefreshedOnLookup.reset();
        }

        private Runnable statSynch = new Runnable() {
            public void run() {}
        };

        /**
         * Queues an empty task on the stat collector thread so that it has a
         * chance to run; this call does not wait for the queue to drain.
         */
        private void synch() {
            // Because the collector has one thread, tasks run in queue order. A reset queued after
            // increments clears those increments too.
            statCollector.execute( statSynch );
        }

        /**
         * The maxEntries parameter hides the cache's own maxEntries field.
         */
        public String[][] getMruAddresses( int maxEntries ) {

            List< LruMapEntryCopy > temp = new ArrayList< LruMapEntryCopy >();

            synchronized ( lruMap ) {

                for ( Map.Entry< CacheAddress, CacheEntry > entry : lruMap.entrySet() ) {

                    // Key and value are copied so the list can be sorted after the lruMap lock is
                    // released.
                    LruMapEntryCopy copy = new LruMapEntryCopy( entry );

                    CacheEntry cacheEntry = copy.getValue();
                    Class entryClass = cacheEntry.getClass();
                    if ( entryClass == BodyEntry.class || entryClass == VariationEntry.class ) {
                       temp.add( copy );
                    }
                }
            }

            // The sort puts the most recently used first.
            Collections.sort( temp , MRU_ENTRY_COMPARATOR );

            if ( temp.size() > maxEntries ) {
                temp = temp.subList( 0 , maxEntries );
            }

            String [][] result = new String[ temp.size() ][ 3 ];

            for ( int i = 0 ; i < result.length ; i++ ) {

                LruMapEntryCopy entry = temp.get( i );

                // Each row holds the address, the last-used time in milliseconds, and a type code:
                // "0" for a body, "1" for a variation.
                result[i][0] = entry.getKey().getAddress();

                result[i][1] = Long.toString( entry.getValue().getLastUsed().getTime() );

                Class entryClass = entry.getValue().getClass();

                if ( entryClass == BodyEntry.class ) {
                    result[i][2] = "0";

                } else if ( entryClass == VariationEntry.class ) {
                    result[i][2] = "1";

                } else {

                    if ( log.isEnabledFor( Level.ERROR ) ) {

                        log.error(
                            "Illegal entry in MRU list: " + entry + " of type " + entryClass );
                    }

                    result[i][2] = "f";
                }
            }

            return( result );
        }

        public String getVersion() {

            try {
                return( VersionInfo.getVersionInfo().getVersion() );

            } catch ( IOException ioe ) {
                log.error(ioe.getMessage(), ioe);
            }

            return( "default" );
        }
    }

    /**
     * Task that computes the dynamic MemoryCache statistics when called upon
     * to do so.  Its execution is controlled by the Stats class whose internal
     * state it computes.
     */
    private class ComputeDynamicStatsTask implements Runnable {

        private final Stats stats;

        private long lastRunTime = 0L;

        private Random random = new Random();

        public ComputeDynamicStatsTask( Stats stats ) {

            this.stats = stats;
        }

        public void run() {

            lastRunTime = System.currentTimeMillis();

            long
                total = 0L,
                withData = 0L,
                sansData = 0L;

            // This snapshot of map, not lruMap, is what memory usage is estimated from.
            List< CacheEntry > list = new ArrayList< CacheEntry >( map.values() );

            double originalSize = list.size(), scale;
            if ( list.size() > SAMPLE_SIZE ) {
                list = sample( list );
            }

            // Scale turns the sample back into whole-cache figures. With 10,000 entries the sample
            // holds 400 and scale is 25, so 2,000,000 sampled bytes are reported as 50,000,000. On
            // an empty map this is 0/0, which is NaN, and Math.round(NaN) is 0, so all three
            // figures become 0.
            scale = originalSize / (double) list.size();

            for ( CacheEntry o : list ) {

                if ( o instanceof BodyEntry ) {

                    int size = ( (BodyEntry) o ).getDataSize();

                    total += size;

                    if ( size > 0 ) {
                        withData++;
                    } else {
                        sansData++;
                    }
                }
            }

            stats.updateDynamicStats(
                Math.round( (double) total * scale ) ,
                Math.round( (double) withData * scale ),
                Math.round( (double) sansData * scale )
            );
        }

        public long getLastRunTime() {
            return( lastRunTime );
        }

        private List< CacheEntry > sample( List< CacheEntry > list ) {

            int size = list.size();

            if ( log.isTraceEnabled() ) {
                log.trace( "Sampling " + SAMPLE_SIZE + "/" + size + " entries" );
            }

            List< CacheEntry > result = new ArrayList< CacheEntry >( SAMPLE_SIZE );

            // The start is anywhere in the list, so the 400 sampled entries may wrap past the end.
            int startIndex = random.nextInt( size );

            result.addAll( list.subList( startIndex , Math.min( size , startIndex + SAMPLE_SIZE ) ) );
            // Wraps around to the front for what is left of the sample. With 1000 entries and a
            // start of 900, the first subList takes 900..999 (100 entries) and this one takes
            // 0..299 (300), giving 400 in all. The end index here never exceeds SAMPLE_SIZE, and
            // sample() is only called when the list is longer than that, so it stays in range.
            result.addAll( list.subList( 0, SAMPLE_SIZE - result.size() ) );

            return( result );
        }
    }

    /**
     * Maintains a counter, subject to mutation and reset operations in the stat
     * collector thread.
     */
    private class Counter {

        private volatile long counter;

        private Runnable increment = new Runnable() {
            public void run() {
                // Only the single stat collector thread writes counter, so the unsynchronized ++
                // does not lose updates. Readers may see a value that lags behind queued tasks.
                counter++;
            }
        };

        private Runnable decrement = new Runnable() {
            public void run() {
                counter--;
            }
        };

        private Runnable reset = new Runnable() {
            public void run() {
                counter = 0L;
            }
        };

        public long get() {
            return( counter );
        }

        public void increment() {
            statCollector.execute( increment );
        }

        public void decrement() {
            statCollector.execute( decrement );
        }

        public void reset() {
            statCollector.execute( reset );
        }

        @Override
        public String toString() {
            return( Long.toString( counter ) );
        }
    }

    /**
     * Determines whether files within the cache can be modified, for the
     * purposes of detecting whether this cache is deployed on a read-only
     * file system.
     *
     * @return the writability of the {@link FileFamily#getAccessFile()} of the
     * most recently used entry whose access file exists; if there is none,
     * whether a temp file could be created, touched and deleted in the
     * cache's RESERVED directory
     */
    public boolean canTouchParams() {

        // Copying the values takes the synchronized wrapper's lock. The list is reversed so the
        // most recently used entry comes first.
        List< CacheEntry > list = new ArrayList< CacheEntry >( lruMap.values() );
        Collections.reverse( list );

        for ( CacheEntry entry : list ) {

            File f = entry.getFamily().getAccessFile();
            if ( f.exists() ) {

                if ( log.isTraceEnabled() ) {
                    log.trace( f + ".canWrite(): " + f.canWrite() );
                }

                return( f.canWrite() );
            }
        }

        // If there is nothing in the cache to check, we make a temp file
        // in the RESERVED directory of the cache root instead.

        try {
            boolean trace = log.isTraceEnabled();

            File reservedDir = new File( cacheRoot, "RESERVED" );
            // This throws IOException if RESERVED is missing or not writable, and the method then
            // returns false.
            File dummy = File.createTempFile( "dummy", ".tmp", reservedDir );
            if ( trace ) log.trace( "Created " + dummy );

            long time = System.currentTimeMillis();

            dummy.setLastModified( time + 1000L );
            dummy.setLastModified( time + 2000L );
            if ( trace ) log.trace( "Update successful" );

            boolean result = dummy.delete();
            if ( trace ) log.trace( "Deleted: " + result );

            // Only whether the temp file could be deleted decides the result.
            return( result );

        } catch ( IOException ioe ) {

            if ( log.isTraceEnabled() ) {

                log.trace(
                    "Unable to update files in cache root" , ioe );
            }

            return( false );
        }
    }

    /**
     * Private struct for this class' <code>getMruAddresses</code> method
     * implementation.
     */
    private static class LruMapEntryCopy implements Map.Entry< CacheAddress, CacheEntry > {

        private final CacheAddress key;

        private final CacheEntry value;

        public LruMapEntryCopy( Map.Entry< CacheAddress, CacheEntry > entry ) {

            this.key = entry.getKey();
            this.value = entry.getValue();
        }

        public CacheAddress getKey() {
            return( key );
        }

        public CacheEntry getValue() {
            return( value );
        }

        /**
         * Not implemented, only necessary to satisfy the <code>Map.Entry</code>
         * interface.
         */
        public CacheEntry setValue( CacheEntry value ) {
            throw new UnsupportedOperationException( "setValue has not been implemented" );
        }
    }
}
