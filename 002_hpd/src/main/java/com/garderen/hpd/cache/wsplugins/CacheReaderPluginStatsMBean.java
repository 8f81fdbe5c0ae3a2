/*
 * Management interface adding an enable switch, a revalidation interval and a capability flag to
 * the basic reader statistics.
 */
package com.garderen.hpd.cache.wsplugins;

import com.garderen.hpd.cache.CacheReaderBasicStats;

public interface CacheReaderPluginStatsMBean extends CacheReaderBasicStats {
    boolean isEnabled();
    void setEnabled(boolean b);
    int getRevalidationInterval();
    void setRevalidationInterval(int i);
    boolean isAbleToModifyL2Cache();
}
