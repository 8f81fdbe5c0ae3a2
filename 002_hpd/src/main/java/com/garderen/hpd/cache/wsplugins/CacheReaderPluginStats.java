/*
 * Serves one cache reader's statistics and switches through a private CacheReaderPluginProxy
 * created from the same id, admin URL and stat timeout. Every getter and setter forwards one call
 * to that proxy, so each one either sends an HTTP request or reads the proxy's cached stats.
 */
package com.garderen.hpd.cache.wsplugins;

/**
 * Encapsulate statistics for one cacheReader.
 * Delegates to a CacheReaderPluginProxy.
 */
public final class CacheReaderPluginStats implements CacheReaderPluginStatsMBean {
    /**
     * Kept along with adminUrl and statTimeout so that hasSameConfigData can compare against new
     * configuration values.
     */
    private final String id;
    private final String adminUrl;
    private final int statTimeout;
    private final CacheReaderPluginProxy pluginProxy;
        
    public CacheReaderPluginStats(String id, String adminUrl, int statTimeout) {
        this.id = id;
        this.adminUrl = adminUrl;
        this.statTimeout = statTimeout;
        this.pluginProxy = new CacheReaderPluginProxy(id, adminUrl, statTimeout);
    }
    
    /**
     * Compares only the admin URL and stat timeout, not the id, so a caller can keep this
     * instance, and its cached stats, when those two values are unchanged.
     */
    public boolean hasSameConfigData(String adminUrl, int statTimeout) {
        return this.statTimeout == statTimeout && this.adminUrl.equals(adminUrl);
    }
    
    public boolean isRunning() {
        return pluginProxy.isRunning();
    }
    
    public boolean isEnabled() {
        return pluginProxy.isEnabled();
    }
    
    public void setEnabled(boolean b) {
        pluginProxy.setEnabled(b);
    }
    
    public int getRevalidationInterval() {
        return pluginProxy.getRevalidationInterval();
    }
    
    public void setRevalidationInterval(int i) {
        pluginProxy.setRevalidationInterval(i);
    }
    
    /**
     * Maps to the proxy's canTouchParams query, which is true only when the plugin answers exactly
     * "1".
     */
    public boolean isAbleToModifyL2Cache() {
        return pluginProxy.canTouchParams();
    }
    
    public long getRequests() {
        return pluginProxy.getRequests();
    }
    
    public long getHits() {
        return pluginProxy.getHits();
    }
    
    public long getMisses() {
        return pluginProxy.getMisses();
    }
    
    public long getMemoryHits() {
        return pluginProxy.getMemoryHits();
    }
    
    public long getDiskHits() {
        return pluginProxy.getDiskHits();
    }
    
    public long getMemoryEntries() {
        return pluginProxy.getMemoryEntries();
    }
    
    public long getMemoryUsageBytes() {
        return pluginProxy.getMemoryUsageBytes();
    }

    public long getMemCacheValidOnLookup() {
        return pluginProxy.getMemCacheValidOnLookup();
    }
    
    public long getMemCacheValidatedOnLookup() {
        return pluginProxy.getMemCacheValidatedOnLookup();
    }
    
    public long getMemCacheRefreshedOnLookup() {
        return pluginProxy.getMemCacheRefreshedOnLookup();
    }
    
    public long getBodyEntriesWithData() {
        return pluginProxy.getBodyEntriesWithData();
    }
    
    public long getBodyEntriesWithoutData() {
        return pluginProxy.getBodyEntriesWithoutData();
    }
    
    public long getVariationEntries() {
        return pluginProxy.getVariationEntries();
    }
    
    public String getVersion() {
        return pluginProxy.getVersion();
    }
    
    public void resetStats() {
        pluginProxy.resetStats();
    }
}
