/*
 * Wraps a cache-manager data object as a configuration element whose getters fall back to the
 * cache's root or to the component's host and port when the manager's own values are unset. A
 * manager is local or remote, and init() checks the attributes allowed for each kind and requires
 * DM alias host and port to be set together. getMetadata() and reconfigure() expose the same
 * attributes by name, and reconfigure applies only those supplied. The resolved cache-root File is
 * held in a field that the synchronized setters for cache and cacheRoot clear, so
 * getCacheRootFile() recomputes it after either changes.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.CacheManagerDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.Host;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.dao.ProxyType;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * This class extends <code>HostedComponentConfigInfo</code> and represents the <code>&lt;cacheManager&gt;</code> configuration element.
 * 
 */
public class CacheManagerConfigInfo extends HostedComponentConfigInfo
{
    private static final Logger log = Logger.getLogger(CacheManagerConfigInfo.class);
    private static final String LOCAL_PROXY_CLASSNAME = "com.garderen.hpd.cache.LocalCacheManagerProxy";

    // Lazily resolved by getCacheRootFile(); reset by setCacheRoot() and setCache().
    private File cacheRootFile;

    /**
     * Attribute names used both when registering metadata and as the keys reconfigure() reads from
     * the bean.
     */
    public static final String VERSION = "version";
    public static final String CACHE = "cache";
    public static final String CACHE_ROOT = "cacheRoot";
    public static final String PROXY_CLASS_NAME = "proxyClassName";
    public static final String TYPE = "type";
    public static final String DM_ALIAS_HOST = "dmAliasHost";
    public static final String DM_ALIAS_PORT = "dmAliasPort";
    public static final String SECURE = "secure";
    public static final String REGEN_POOL_SIZE = "regenPoolSize";

    public CacheManagerConfigInfo()
    {
        super();
    }

    /**
     * Passing a port makes the manager remote; the three-argument constructor below makes it local
     * and does not set a port.
     */
    public CacheManagerConfigInfo(String newName, HostConfigInfo newHost, CacheConfigInfo newCache, int newPort)
    {
        super(newName, newHost);
        setCache(newCache);
        setPort(newPort);
        setType(ProxyType.REMOTE.value());
    }

    public CacheManagerConfigInfo(String newName, HostConfigInfo newHost, CacheConfigInfo newCache)
    {
        super(newName, newHost);
        setCache(newCache);
        setType(ProxyType.LOCAL.value());
    }

    public void init()
    {
        // Parent checks run first, and a cache is then required for both local and remote
        // managers.
        super.init();

        if (getCache() == null)
            explode("No cache specified for cache manager " + getQuotedName());

        if (this.isLocal())
        {
            // Only log that host is set; it is tolerated for a local cache manager.
            if (getDao().isSetHost())
                log.info("Attribute host not allowed for local cache manager " + getQuotedName());
            if (getDao().isSetDmAliasHost())
                explode("Attribute dmAliasHost not allowed for local cache manager "
                        + getQuotedName());
            if (getDao().isSetDmAliasPort())
                explode("Attribute dmAliasPort not allowed for local cache manager "
                        + getQuotedName());
        } else
        {
            // A remote manager needs both host and port; these are also the values
            // getDmAliasHost() and getDmAliasPort() return when no alias is set.
            if (getHost() == null)
                explode("No host specified for standalone cache manager " + getQuotedName());
            if (this.isUnassignedPort())
                explode("No port specified for standalone cache manager " + getQuotedName());
        }

        // Alias host and port must come as a pair: for example, dmAliasHost set without
        // dmAliasPort fails here, while neither being set is accepted and the alias falls back to
        // host and port.
        if ((getDao().isSetDmAliasHost()) && !(getDao().isSetDmAliasPort()))
            explode("Cache manager " + getQuotedName()
                    + " must specify \"dmAliasPort\" attribute as well as " + "\"dmAliasHost\"");
        else if (!(getDao().isSetDmAliasHost()) && (getDao().isSetDmAliasPort()))
            explode("Cache manager " + getQuotedName()
                    + " must specify \"dmAliasHost\" attribute as well as " + "\"dmAliasPort\"");
    }

    public String getVersion()
    {
        return null;
    }

    public CacheConfigInfo getCache()
    {
        // Each call builds a new CacheConfigInfo around the stored data object, so two calls give
        // distinct wrappers over the same data.
        if (!getDao().isSetCache())
            Util.notNull(CACHE, null);
        Dao cache = (Dao) getDao().getCache();
        return new CacheConfigInfo(cache);
    }

    synchronized public void setCache(CacheConfigInfo newCache)
    {
        // newCache must be non-null. The cached root File is dropped because getCacheRoot() may
        // fall back to the new cache's root.
        getDao().setCache(newCache.getDao());
        cacheRootFile = null;
    }

    /**
     * Returns the root directory on disk of the cache to be managed by this cache manager. By
     * default, this is the same root directory as the cache's; otherwise, individual cache managers
     * can have different root directories.
     * 
     * @return the root directory of the cache to be managed by this cache manager
     */
    synchronized public File getCacheRootFile()
    {
        // Resolution is delayed until the file is actually needed.
        if (cacheRootFile == null)
            cacheRootFile = resolveCacheRoot(getCacheRoot(), getHost());
        return cacheRootFile;
    }

    public String getCacheRoot()
    {
        // A cacheRoot set on the manager wins; otherwise the cache's own root is used, so managers
        // of one cache may use different directories.
        if (getDao().isSetCacheRoot())
            return getDao().getCacheRoot();
        return getCache().getCacheRoot();
    }

    public String getRawCacheRoot()
    {
        // Returns only the manager's own value, without the fallback to the cache that
        // getCacheRoot() applies.
        return getDao().getCacheRoot();
    }

    synchronized public void setCacheRoot(String newCacheRoot)
    {
        // Purge file representation
        getDao().setCacheRoot(newCacheRoot);
        cacheRootFile = null;
    }

    public boolean isSecure()
    {
        return getDao().isSecure();
    }

    public void setSecure(boolean newSecure)
    {
        getDao().setSecure(newSecure);
    }

    public int getRegenPoolSize()
    {
        return getDao().getRegenPoolSize();
    }

    public void setRegenPoolSize(int newRegenPoolSize)
    {
        getDao().setRegenPoolSize(newRegenPoolSize);
    }

    public boolean isLocal()
    {
        // Compares case-insensitively against the local type name.
        return getType() != null && getType().equalsIgnoreCase(ProxyType.LOCAL.value());
    }

    public String getType()
    {
        return getDao().getType().value();
    }

    public void setType(String newType)
    {
        // Accepts the local or remote name in any letter case. Null or any other string is
        // rejected, and the stored type is left unchanged.
        if (newType == null)
            explode("Invalid value (null) for attribute " + quotedString(TYPE)
                    + " of cache manager " + getQuotedName());
        else if (newType.equalsIgnoreCase(ProxyType.LOCAL.toString()))
            getDao().setType(ProxyType.LOCAL);
        else if (newType.equalsIgnoreCase(ProxyType.REMOTE.toString()))
            getDao().setType(ProxyType.REMOTE);
        else
            explode("Invalid value " + quotedString(newType) + " for attribute "
                    + quotedString(TYPE) + " of cache manager " + getQuotedName());
    }

    public HostConfigInfo getDmAliasHost()
    {
        if (getDao().isSetDmAliasHost())
        {
            // The stored alias host is resolved by its id through the configuration; with no alias
            // set, the component's own host is returned.
            Host dao = (Host) getDao().getDmAliasHost();
            return (HostConfigInfo) getConfig().findByName(dao.getId());
        }
        return getHost();
    }

    /**
     * Returns the actual DM alias host, or null if none was specified.
     * 
     * @return the DM alias host, or null if not specified
     */
    public HostConfigInfo getRawDmAliasHost()
    {
        if (getDao().isSetDmAliasHost())
        {
            Host dao = (Host) getDao().getDmAliasHost();
            return (HostConfigInfo) getConfig().findByName(dao.getId());
        }
        return null;
    }

    public void setDmAliasHost(HostConfigInfo newHost)
    {
        getDao().setDmAliasHost(newHost.getDao());
    }

    public int getDmAliasPort()
    {
        // With no alias port and a port of 8080, this returns 8080, while getRawDmAliasPort()
        // returns null.
        if (getDao().isSetDmAliasPort())
            return getDao().getDmAliasPort();
        return getPort();
    }

    /**
     * Returns the actual DM alias port, or null if none was specified.
     * 
     * @return the DM alias port, or null if none was specified
     */
    public Integer getRawDmAliasPort()
    {
        if (getDao().isSetDmAliasPort())
            return getDao().getDmAliasPort();
        return null;
    }

    public void setDmAliasPort(int newPort)
    {
        getDao().setDmAliasPort(newPort);
    }

    public boolean hasHpdProperties()
    {
        return !isLocal();
    }

    public Properties getHpdProperties()
    {
        // Local managers have no properties, which matches hasHpdProperties() returning false for
        // them.
        if (isLocal())
            return null;

        Properties props = new Properties();
        props.put("com.garderen.hpd.id", getName());
        props.put("jmxServicePattern", Util.getJmxClientServicePattern(getConfig()));
        props.put("webAppContext", getConfig().getConfigServer().getWebAppContext());
        props.put("listenAddressPairs", getConfig().getPageGenerator().getCmAliasPairs());
        // Host properties are added last, so they replace any of the four entries above that share
        // a key.
        props.putAll(getHost().getHpdProperties());
        return props;
    }

    /*-------------------------------------------------------------------------------*
     | The following methods provide production and consumption of managed attributes|
     *-------------------------------------------------------------------------------*/

    public Metadata getMetadata()
    {
        // Extends the parent's attribute list with this element's attributes, named by the same
        // constants that reconfigure() reads.
        Metadata data = super.getMetadata();
        data.addAttribute(VERSION, String.class.getName(), false, false);
        data.addAttribute(CACHE, CacheConfigInfo.class.getName(), false, true);
        data.addAttribute(CACHE_ROOT, String.class.getName(), false, true);
        data.addAttribute(TYPE, ProxyType.class.getName(), false, true);
        data.addAttribute(DM_ALIAS_HOST, HostConfigInfo.class.getName(), false, true);
        data.addAttribute(DM_ALIAS_PORT, Integer.class.getName(), false, true);
        data.addAttribute(SECURE, Boolean.class.getName(), false, true, true);
        data.addAttribute(REGEN_POOL_SIZE, Integer.class.getName(), false, true);
        return data;
    }

    /**
     * Only attributes present in the bean are applied. Cache and DM alias host are given as names
     * and resolved through the configuration. Setting cache or cacheRoot also drops the cached
     * root File. The pairing checks in init() are not repeated here.
     */
    public void reconfigure(ConfigMBean mBean) throws HPDException
    {
        super.reconfigure(mBean);
        // The cache and DM alias host values are names looked up in the configuration, and the
        // cast fails with ClassCastException if a name refers to an object of another type.
        if (mBean.has(CACHE))
            setCache((CacheConfigInfo) getConfig().findByName(mBean.getString(CACHE)));
        if (mBean.has(CACHE_ROOT))
            setCacheRoot(mBean.getString(CACHE_ROOT));
        if (mBean.has(TYPE))
            setType(mBean.getString(TYPE));
        if (mBean.has(DM_ALIAS_HOST))
            setDmAliasHost((HostConfigInfo) getConfig().findByName(
                    mBean.getString(DM_ALIAS_HOST)));
        if (mBean.has(DM_ALIAS_PORT))
            setDmAliasPort(mBean.getInt(DM_ALIAS_PORT));
        if (mBean.has(SECURE))
            setSecure(mBean.getBoolean(SECURE));
        if (mBean.has(REGEN_POOL_SIZE))
            setRegenPoolSize(mBean.getInt(REGEN_POOL_SIZE));
    }

    protected Dao newDao()
    {
        // Supplies a fresh cache-manager data object from ObjectFactory; getDao() below casts the
        // parent's stored object back to CacheManagerDao.
        return new ObjectFactory().createCacheManager();
    }

    public CacheManagerDao getDao()
    {
        return (CacheManagerDao) super.getDao();
    }
}
