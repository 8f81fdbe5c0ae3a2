package com.garderen.hpd.cache;

import com.garderen.hpd.cache.writer.local.CacheWriterMBean;
import com.garderen.hpd.config.CacheManagerConfigInfo;

/**
 * Cache manager proxy forms the basis of the pluggable cache manager 
 * infrastructure. It combines the cache writer with its management
 * interface and exposes the configuration of the cache manager it represents.
 */

public interface CacheManagerProxy extends CacheWriter, CacheWriterMBean {

    /**
     * Gives callers the configuration describing the cache manager this proxy stands for.
     */
    CacheManagerConfigInfo getCacheManagerConfigInfo();
    
}
