/*
 * Builds one CacheReaderPluginProxy per remote cache reader in the configuration and registers
 * each one as a JMX MBean. setConfig must be called before init. The factory keeps no reference to
 * the proxies it creates.
 */
package com.garderen.hpd.cache.wsplugins;

import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.Protocol;
import com.garderen.hpd.jmx.util.JmxUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class CacheReaderPluginProxyFactory {

    private final static Logger LOG = Logger.getLogger(CacheReaderPluginProxyFactory.class);
    
    private Config config;

    public void setConfig(Config config) {
        this.config = config;
    }

    public void init() {
        List list = config.getRemoteCacheReaders();
        
        for (int i = 0; i < list.size(); i++) {
            CacheReaderConfigInfo info = (CacheReaderConfigInfo)list.get(i);
            String url = Protocol.toString(info.isSecure()) + "://" + info.getHost().getHostName();
            
            // With no port part the URL uses the protocol's default port.
            if (! info.isUnassignedPort()) {
                url += ":" + info.getPort();
            }
            
            url += "/" + info.getMonitorUri();
            
            String name = info.getName();

            if (LOG.isInfoEnabled()) {
                LOG.info("Creating MBean to access " + name + " at " + url);
            }
            
            CacheReaderPluginProxy proxy = new CacheReaderPluginProxy(
                name,
                url,  
                info.getStatTimeout()
            );
            
            String jmxName = JmxUtil.getObjectName("CacheReader", name, "runtime");
            
            if (LOG.isInfoEnabled()) {
                LOG.info("Registering MBean at " + jmxName);
            }
            
            JmxUtil.registerMBean(proxy, jmxName);
        }
    }
}
