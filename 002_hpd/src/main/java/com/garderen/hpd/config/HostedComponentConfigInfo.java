/*
 * Abstract base for components that run on a host and listen on a port, storing both in a
 * HostedComponent DAO. Host lookup has two tiers: an explicitly configured host in the DAO wins,
 * otherwise the effectiveHost field is used, which setHost fills and which init fills when the
 * configuration has exactly one host. The resolved host also drives resolveCacheRoot, which places
 * relative cache paths under that host's install directory.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Host;
import com.garderen.hpd.dao.HostedComponent;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class HostedComponentConfigInfo
extends ComponentConfigInfo {

    private static final Logger log = 
        Logger.getLogger(HostedComponentConfigInfo.class);

    /**
     * Property name passed to Util.notNull by setHost and getPort; HOST and PORT below carry the
     * same text as metadata and MBean keys.
     */
    public static final String HOST_PROPERTY =
        "host";
    
    public static final String PORT_PROPERTY = 
        "port";

    // Host used when none is configured explicitly, e.g. the only
    // host of the config, or the one last passed to setHost()
    private HostConfigInfo effectiveHost;
    
    // xml and mbean element attribute names
    public static final String HOST = "host";
    public static final String PORT = "port";

    public HostedComponentConfigInfo() {
    }
    
    public HostedComponentConfigInfo(String componentName, HostConfigInfo host) {
        super(componentName);
        setHost(host);
    }
    
    /**
     * Each call builds a new HostConfigInfo around the stored Host, and that constructor runs
     * init, so the host's checks repeat on every call; without an explicit host, the fallback
     * returned may be null.
     */
    public HostConfigInfo getHost() {
        if (!getDao().isSetHost()) {
            return effectiveHost;
        }
        final Host dao = (Host)getDao().getHost();
        return new HostConfigInfo(dao);
    }
    
    /**
     * Returns the explicitly configured host, or null if none is set.
     */
    public HostConfigInfo getRawHost() {
        // Unlike getHost, there is no fallback to effectiveHost here.
        if (!getDao().isSetHost()) {
            return null;
        }
        final Host dao = (Host)getDao().getHost();
        return new HostConfigInfo(dao);
    }


    public void setHost(HostConfigInfo host) {
        // A null host goes to Util.notNull before it would be dereferenced; effectiveHost is
        // updated as well, so the fallback matches the last host set.
        Util.notNull(HOST_PROPERTY, host);
        getDao().setHost(host.getDao());
        effectiveHost = host;
    }
    
    public int getPort() {
        if (!getDao().isSetPort()) {
            // An unset port goes to Util.notNull as a null value under the property name before
            // the DAO port is read.
            Util.notNull(PORT_PROPERTY, null);
        }
        return getDao().getPort();
    }
     
    public void setPort(int port) {
        getDao().setPort(port);
    }
    
    public String getHostPortString() {
        // E.g. host name "web1" and port 8080 give "web1:8080"; requires getHost to return a host.
        return getHost().getHostName() + ":" + Integer.toString(getPort());
    }
    
    public boolean isUnassignedPort() {
        return !(getDao().isSetPort());
    }
    
    public void init() {
        super.init();
        // Fills the fallback only when no host is configured explicitly and the configuration
        // lists exactly one host; with zero or several hosts, effectiveHost keeps its previous
        // value.
        if (!getDao().isSetHost()) {
            final List<HostConfigInfo> hosts = getConfig().getHosts();
            if (hosts != null && hosts.size() == 1) {
                this.effectiveHost = hosts.get(0);
            }
        }
    }
        
    protected File resolveCacheRoot(final String path, final HostConfigInfo host) {
        File file = new File(path);
        String resolvedPath = path;
        // Absolute paths are returned unchanged, and nothing is logged for them.
        if (!file.isAbsolute()) {
            String workingDir = null;
            if (host == null) {
                final String description = 
                    "Host cannot be determined for "
                    + getQuotedName()
                    + "; cache root will be resolved relative to current working directory";
                log.info(description);
                workingDir = ".";
            } else if ((workingDir = host.getInstallDir()) == null) {
                final String description = 
                    "Host "
                    + host.getQuotedName() 
                    + " for "
                    + getQuotedName() 
                    + " has no install directory specified;"
                    + " cache root will be resolved relative to current working directory.";
                log.info(description);
                workingDir = ".";
              } else {
                  final String description =
                      "Cache root for " 
                      + getQuotedName() 
                      + " will be resolved relative to install directory for host "
                      + host.getQuotedName();
                  log.info(description);
              }
              // E.g. path "cache" with install dir "/opt/hpd" gives /opt/hpd/cache; with "." the
              // returned File stays relative, and the absolute path is computed only for the log
              // line.
              file = new File(workingDir, path);
              resolvedPath = file.getAbsolutePath();
              log.info("Cache root [" + path + "] resolves to [" + resolvedPath + "]");
           }
           return file;
      }
    
    public Metadata getMetadata() {
        final Metadata data = super.getMetadata(); 
        data.addAttribute(HOST, HostConfigInfo.class.getName(), false, true);
        data.addAttribute(PORT, Integer.class.getName(), false, true);
        return data;
    }

    public void reconfigure(final ConfigMBean mBean) throws HPDException { 
        super.reconfigure(mBean);
        if (mBean.has(HOST)) {
            // The MBean holds the host's name, which is resolved through the configuration; a name
            // belonging to a non-host object fails the cast, and an unknown one reaches the null
            // check in setHost.
            setHost((HostConfigInfo)getConfig().findByName(mBean.getString(HOST)));
        }
        if (mBean.has(PORT)) {
            setPort(mBean.getInt(PORT));
        }
   }

    public HostedComponent getDao() {
    	return (HostedComponent)super.getDao();
    }
}
