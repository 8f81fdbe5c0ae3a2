/*
 * Exposes a remote cache reader plugin as an MBean by sending HTTP GET requests of the form
 * adminUrl?op=NAME[&arg=VALUE] to its admin URL. Each operation builds a small Invocation subclass
 * whose parseResponse turns the trimmed body of a 200 response into a typed value; any other
 * status or an IOException yields that invocation's default value instead. Statistics are fetched
 * in one "getStats" request and cached for statTimeout milliseconds by a shared StatInvocation.
 * The synchronized getters read the cached counter fields after triggering a possible refresh.
 */
package com.garderen.hpd.cache.wsplugins;

import com.garderen.hpd.cache.CacheReaderStats;
import com.garderen.hpd.util.PropertyReader;
import com.garderen.hpd.util.PropertyReaderHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Date;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CacheReaderPluginProxy implements CacheReaderPluginProxyMBean {

    private final static Logger LOG = Logger.getLogger(CacheReaderPluginProxy.class);
    
    private static final String DEF_VERSION = "7.0";

    /**
     * Base URL of the plugin's admin page; every request appends "?" and the query string to it.
     */
    private String adminUrl;
    /**
     * Maximum age, in milliseconds, of cached statistics before a getter triggers a new "getStats"
     * request.
     */
    private int statTimeout;
    /**
     * Time of the last statistics fetch attempt; starts at the epoch, and resetStats sets it back
     * there to force a refetch.
     */
    private Date lastStats = new Date(0);
    /**
     * Only this exact status counts as success; every other status, including other 2xx codes,
     * makes an invocation return its default.
     */
    private static final int OK = 200;
    /**
     * Counters returned by the statistics getters; they change only through the public setters
     * below.
     */
    private long memoryHits;
    private long diskHits;
    private long misses;
    private long memCacheValidOnLookup;
    private long memCacheValidatedOnLookup;
    private long memCacheRefreshedOnLookup;
    private long bodyEntriesWithData;
    private long bodyEntriesWithoutData;
    private long variationEntries;
    private long memoryUsageBytes;
    
    /**
     * One shared instance, so the cached stats and its freshness check persist across all
     * statistics getters.
     */
    private StatInvocation statInvocation = new StatInvocation();
    /**
     * A single client with a multi-threaded connection manager is shared by every invocation,
     * which must release its connection when done.
     */
    private HttpClient httpClient;
    
    public CacheReaderPluginProxy(
        String id,
        String adminUrl,
        int statTimeout) {
        this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
        this.adminUrl = adminUrl;
        this.statTimeout = statTimeout;
    }

    // One GET request "op=...[&arg=...]" against the plugin admin URL
    private abstract class Invocation {
        private String op;
        private String arg = null;
        /**
         * Returned by invoke when the request does not produce a 200 response, so callers always
         * get a value of the expected type.
         */
        private Object defaultResponse;
        
        protected Invocation(String op, String arg, Object defaultResponse) {
            this.arg = arg;
            this.op = op;
            this.defaultResponse = defaultResponse;
        }
        
        protected Invocation(String op, Object defaultResponse) {
            this(op, null, defaultResponse);
        }

        protected Invocation(String op) {
            this(op, null, null);
        }

        private GetMethod getMethod(String queryString) {
            String spec = adminUrl + "?" + queryString;
            if (LOG.isTraceEnabled()) {
                LOG.trace("GET " + spec);
            }
            
            return new GetMethod(spec);
        }
        
        /**
         * Sends the request and returns parseResponse applied to the trimmed body on status 200,
         * otherwise logs a warning and returns defaultResponse. A RuntimeException from
         * parseResponse, such as a non-numeric body in queryInt, is not caught here and reaches
         * the caller after the connection is released.
         */
        public Object invoke() {
            StringBuilder buf = new StringBuilder().append("op=").append(op);

            if (arg != null) {
                buf = buf.append("&arg=").append(arg);
            }
            
            GetMethod method = getMethod(buf.toString());
            
            try {
                int status = httpClient.executeMethod(method);
                
                if (status == OK) {
                    return parseResponse(method.getResponseBodyAsString().trim());
                }
                
                if (LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn("Ignoring " + status + " response from " + adminUrl);
                }
            } catch (IOException e) {
                if (LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn(adminUrl + "?" + buf, e);
                }
            } finally {
                // Runs on every path, including the early return, so the pooled connection goes
                // back to the manager.
                method.releaseConnection();
            }
            
            return defaultResponse;
        }

        /**
         * Sends the same request as invoke but ignores the body: TRUE only for status 200, FALSE
         * for other statuses or an IOException.
         */
        public Boolean isInvokable() {
            StringBuilder buf = new StringBuilder().append("op=").append(op);

            if (arg != null) {
                buf = buf.append("&arg=").append(arg);
            }
            
            GetMethod method = getMethod(buf.toString());
            
            try {
                int status = httpClient.executeMethod(method);
                
                if (status == OK) {
                    return Boolean.TRUE;
                }
                
                if (LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn("Ignoring " + status + " response from " + adminUrl);
                }
            } catch (IOException e) {
                if (LOG.isEnabledFor(Level.WARN)) {
                    LOG.warn(adminUrl + "?" + buf, e);
                }
            } finally {
                method.releaseConnection();
            }
            
            return Boolean.FALSE;
        }

        public abstract Object parseResponse(String response);
    }

    /**
     * Reachability check: parseResponse is never used because isInvokable looks only at the status
     * code.
     */
    private boolean isInvokable(String op) {
        Invocation invocation = new Invocation(op) {
            public Object parseResponse(String response) {
                return null;
            }
        };
        
        return invocation.isInvokable();
    }
    
    /**
     * Returns the raw trimmed body, or defaultResponse on failure; toString is called on the
     * result, so the default passed here must not be null.
     */
    private String queryString(String op, Object defaultResponse) {
        Invocation invocation = new Invocation(op, defaultResponse) {
            public Object parseResponse(String response) {
                return response;
            }
        };
        
        return invocation.invoke().toString();
    }
    
    /**
     * Only a body of exactly "1" is true; any other body, and any failed request, gives false.
     */
    private boolean queryBoolean(String op) {
        Invocation invocation = new Invocation(op, Boolean.FALSE) {
            public Object parseResponse(String response) {
                return "1".equals(response);
            }
        };
        
        return ((Boolean) invocation.invoke()).booleanValue();
    }
    
    /**
     * A failed request gives 0; a 200 body that is not a decimal integer throws
     * NumberFormatException out of this method.
     */
    private int queryInt(String op) {
        Invocation invocation = new Invocation(op, Integer.valueOf(0)) {
            public Object parseResponse(String response) {
                return new Integer(response);
            }
        };
        
        return ((Integer) invocation.invoke()).intValue();
    }

    /**
     * Sentinels compared by identity: parseResponse returns SUCCESS only after a 200 response, and
     * invoke returns FAILURE otherwise.
     */
    private Object FAILURE = new Object();
    private Object SUCCESS = new Object();

    /**
     * Boolean values are sent as arg=1 or arg=0; the result is discarded, so a failed call shows
     * only as a logged warning.
     */
    private void call(String param, boolean value) {
        Invocation invocation = new Invocation(param, value ? "1" : "0", FAILURE) {
            public Object parseResponse(String response) {
                return SUCCESS;
            }
        };

        invocation.invoke();
    }

    private void call(String param, int value) {
        Invocation invocation = new Invocation(param, Integer.toString(value), FAILURE) {
            public Object parseResponse(String response) {
                return SUCCESS;
            }
        };

        invocation.invoke();
    }

    private void call(String param) {
        Invocation invocation = new Invocation(param, FAILURE) {
            public Object parseResponse(String response) {
                return SUCCESS;
            }
        };

        invocation.invoke();
    }

    /**
     * True exactly when the "isEnabled" request returns status 200, whatever the body says.
     */
    public boolean ping() {
        Invocation invocation = new Invocation("isEnabled", FAILURE) {
            public Object parseResponse(String response) {
                return SUCCESS;
            }
        };

        return invocation.invoke() == SUCCESS;
    }

    public boolean canTouchParams() {
        return queryBoolean("canTouchParams");
    }

    public int getRevalidationInterval() {
        return queryInt("getRevalidationInterval");
    }

    /**
     * Also reports only whether "isEnabled" answers with status 200, so a running but disabled
     * plugin still gives true here.
     */
    public boolean isRunning() {
        return isInvokable("isEnabled");
    }

    public boolean isEnabled() {
        return queryBoolean("isEnabled");
    }

    public void setEnabled(boolean b) {
        call("setEnabled", b);
    }

    public void setRevalidationInterval(int i) {
        call("setRevalidationInterval", i);
    }

    public String getVersion() {
        return queryString("getVersion", DEF_VERSION);
    }
    
    /**
     * Wraps the "getStats" request with a time-based cache so repeated getters do not each send a
     * request.
     */
    private class StatInvocation extends Invocation {
        private CacheReaderStats stats = null;
        
        public StatInvocation() {
            super("getStats", null);
        }

        public Object invoke() {
            CacheReaderStats result = null;
            Date now = new Date();
            
            // For example, with statTimeout 5000 and a fetch at t=0, a getter at t=3000 reuses the
            // cache while one at t=6000 refetches. If no fetch has succeeded yet, stats is null
            // and every call retries.
            if (stats == null
                    || now.getTime() - lastStats.getTime() > statTimeout) {
                
                result = (CacheReaderStats) super.invoke();
                // Updated even when the fetch fails, so after a failure with stats already set,
                // the next retry waits another statTimeout.
                lastStats = now;
            }
            
            // A failed fetch returns null and leaves the previous stats in place, so getters keep
            // showing the last values read.
            if (result != null) {
                stats = result;
            }
            
            return stats;
        }

        /**
         * Hands the whole body to PropertyReader together with a StatHandler targeting this proxy;
         * a parse error is logged and does not propagate.
         */
        public Object parseResponse(String response) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(response);
            }

            try {
                PropertyReader.readProperties(
                    new StatHandler(CacheReaderPluginProxy.this),
                    new StringReader(response));
            } catch (Exception e) {
                LOG.error("parseResponse(" + response + ")", e);
            }

            // The proxy itself becomes the cached stats object, which marks that a fetch
            // succeeded.
            return CacheReaderPluginProxy.this;
        }
    }
    
    /**
     * Adds nothing to PropertyReaderHandler; it only fixes the target object passed to the base
     * constructor.
     */
    private class StatHandler extends PropertyReaderHandler {

        public StatHandler(Object target) {
            super(target);
        }
    }
    
    /**
     * Each getter is synchronized so only one thread at a time checks freshness, updates lastStats
     * and reads the counters.
     */
    public synchronized long getMemoryHits() {
        statInvocation.invoke();
        return memoryHits;
    }

    public synchronized long getDiskHits() {
        statInvocation.invoke();
        return diskHits;
    }

    public synchronized long getHits() {
        statInvocation.invoke();
        return memoryHits + diskHits;
    }

    public synchronized long getMisses() {
        statInvocation.invoke();
        return misses;
    }

    /**
     * Derived rather than fetched: for example, 40 memory hits, 10 disk hits and 5 misses give 55
     * requests.
     */
    public synchronized long getRequests() { 
        statInvocation.invoke();
        return memoryHits + diskHits + misses;
    }
    
    public synchronized long getMemCacheValidOnLookup() {
        statInvocation.invoke();
        return memCacheValidOnLookup;
    }

    public synchronized long getMemCacheValidatedOnLookup() {
        statInvocation.invoke();
        return memCacheValidatedOnLookup;
    }

    public synchronized long getMemCacheRefreshedOnLookup() {
        statInvocation.invoke();
        return memCacheRefreshedOnLookup;
    }

    public synchronized long getBodyEntriesWithData() {
        statInvocation.invoke();
        return bodyEntriesWithData;
    }

    public synchronized long getBodyEntriesWithoutData() {
        statInvocation.invoke();
        return bodyEntriesWithoutData;
    }

    public synchronized long getVariationEntries() {
        statInvocation.invoke();
        return variationEntries;
    }

    /**
     * Derived as the sum of the three entry counters, not read from a separate field.
     */
    public synchronized long getMemoryEntries() {
        statInvocation.invoke();
        return bodyEntriesWithData + bodyEntriesWithoutData + variationEntries;
    }

    public synchronized long getMemoryUsageBytes() {
        statInvocation.invoke();
        return memoryUsageBytes;
    }

    /**
     * Setters are not synchronized; they assign the fields that the synchronized getters read.
     */
    public void setMemoryHits(long memoryHits) {
        this.memoryHits = memoryHits;
    }

    public void setDiskHits(long diskHits) {
        this.diskHits = diskHits;
    }

    public void setMisses(long misses) {
        this.misses = misses;
    }
    
    public void setMemCacheValidOnLookup(long memCacheValidOnLookup) {
        this.memCacheValidOnLookup = memCacheValidOnLookup;
    }

    public void setMemCacheValidatedOnLookup(long memCacheValidatedOnLookup) {
        this.memCacheValidatedOnLookup = memCacheValidatedOnLookup;
    }

    public void setMemCacheRefreshedOnLookup(long memCacheRefreshedOnLookup) {
        this.memCacheRefreshedOnLookup = memCacheRefreshedOnLookup;
    }

    public void setBodyEntriesWithData(long bodyEntriesWithData) {
        this.bodyEntriesWithData = bodyEntriesWithData;
    }

    public void setBodyEntriesWithoutData(long bodyEntriesWithoutData) {
        this.bodyEntriesWithoutData = bodyEntriesWithoutData;
    }

    public void setVariationEntries(long variationEntries) {
        this.variationEntries = variationEntries;
    }

    public void setMemoryUsageBytes(long memoryUsageBytes) {
        this.memoryUsageBytes = memoryUsageBytes;
    }

    /**
     * Asks for n records and splits the body into fixed-width records of 32 address characters, 11
     * hex date characters and 1 type character. A failed request gives an empty array.
     */
    public String[][] getMruAddresses(int n) {
        Invocation invocation = new Invocation("getMruList", Integer.toString(n), new String[][] {}) {
            public Object parseResponse(String response) {
                // Integer division drops any incomplete tail: an 88-character body gives 2
                // records, and a 100-character body also gives 2, ignoring the last 12 characters.
                int numberOfRecords = response.length() / MRU_RECORD_LENGTH;
                String[][] result = new String[numberOfRecords][3];
                
                for (int i = 0; i < numberOfRecords; i++) {
                    int offset = i * MRU_RECORD_LENGTH;
                    
                    result[i][0] = response.substring(offset, offset + MRU_ADDRESS_FIELD_LENGTH);
                    offset += MRU_ADDRESS_FIELD_LENGTH;

                    // the date field is hex encoded; it is returned in decimal
                    result[i][1] = Long.toString(Long.parseLong(response.substring(offset, offset + MRU_DATE_FIELD_LENGTH), 16));
                    offset += MRU_DATE_FIELD_LENGTH;
                    
                    result[i][2] = response.substring(offset, offset + MRU_TYPE_FIELD_LENGTH);
                }

                return result;
            }
        };
        
        return (String[][]) invocation.invoke();
    }
    
    /**
     * Sets lastStats back to the epoch after the reset request, so the next getter fetches fresh
     * statistics whatever statTimeout is.
     */
    public synchronized void resetStats() {
        call("resetStats");
        lastStats = new Date(0);
    }

    private static final int MRU_ADDRESS_FIELD_LENGTH = 32;
    private static final int MRU_DATE_FIELD_LENGTH = 11;
    private static final int MRU_TYPE_FIELD_LENGTH = 1;
    /**
     * 44 characters per record.
     */
    private static final int MRU_RECORD_LENGTH = MRU_ADDRESS_FIELD_LENGTH + MRU_DATE_FIELD_LENGTH + MRU_TYPE_FIELD_LENGTH;
}
