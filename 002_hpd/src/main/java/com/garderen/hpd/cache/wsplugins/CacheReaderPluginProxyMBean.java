package com.garderen.hpd.cache.wsplugins;

import com.garderen.hpd.cache.CacheReaderMBean;

/*
 * MBean interface of the proxy to a remote cache reader plugin.
 */
public interface CacheReaderPluginProxyMBean extends CacheReaderMBean {

    /**
     * Returns true if the plugin answers admin requests.
     */
    public boolean isRunning();
}
