/*
 * Contract for a loaded configuration: reload it, look up Configurable entries by name or by
 * class, attach ConfigurableClient listeners to single entries, validate, and read or replace the
 * component groups it holds. Those groups are the config server, hosts, caches, cache managers,
 * cache readers, the page generator and the dependency manager. Several getters return a filtered
 * view of one group: by cache name, by host name, or split into local and remote cache readers.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;

import java.util.List;

public interface Config {
    public void reload();

    /**
     * Finder methods
     */

    public Configurable findByName(String name);

    /**
     * Takes a raw Class, and results come back typed only as Configurable, so callers cast each
     * entry.
     */
    public List<Configurable> findByClass(Class cls);

    /**
     * Lifecycle methods
     */

    public void subscribe(ConfigurableClient client, Configurable configurable) throws HPDException;

    /**
     * Counterpart of subscribe for the same client and entry pair; both declare the checked
     * HPDException.
     */
    public void unsubscribe(ConfigurableClient client, Configurable configurable) throws HPDException;

    /**
     * Validator
     */

    public void validate();

    /**
     * Getters and setters
     */

    public ConfigServerConfigInfo getConfigServer();

    public void setConfigServer(ConfigServerConfigInfo configServer);

    public List<HostConfigInfo> getHosts();

    public void setHosts(List<HostConfigInfo> hosts);

    public List<CacheConfigInfo> getCaches();

    public void setCaches(List<CacheConfigInfo> caches);

    public List<CacheManagerConfigInfo> getCacheManagers();

    public List<CacheManagerConfigInfo> getCacheManagersForCache(String cacheName);

    public List<CacheManagerConfigInfo> getRemoteCacheManagers();

    public void setCacheManagers(List<CacheManagerConfigInfo> cacheManagers);

    public List<CacheReaderConfigInfo> getRemoteCacheReaders();

    public List<CacheReaderConfigInfo> getLocalCacheReaders();

    public List<CacheReaderConfigInfo> getAllCacheReaders();

    public void setCacheReaders(List<CacheReaderConfigInfo> cacheReaders);

    public PageGenConfigInfo getPageGenerator();

    public void setPageGenerator(PageGenConfigInfo pageGenerator);

    public ComponentConfigInfo getComponent(String name);

    public DependencyManagerConfigInfo getDependencyManager();

    public void setDependencyManager(DependencyManagerConfigInfo dependencyManager);

    public CacheManagerConfigInfo getCacheManager();

    public List<CacheReaderConfigInfo> getRemoteCacheReadersForCache(String cacheName);

    public List<CacheReaderConfigInfo> getLocalCacheReadersForCache(String cacheName);

    /**
     * The only getter here that declares an exception, HPDConfigException.
     */
    public HostConfigInfo getHostByHostName(String hostName) throws HPDConfigException;
}
