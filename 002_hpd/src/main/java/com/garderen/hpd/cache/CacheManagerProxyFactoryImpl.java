/*
 * Turns each configured cache manager into a proxy and keeps the proxies in a map keyed by name.
 * init reads the list from the config and picks the local or standard proxy class. newProxy then
 * calls that class's constructor by reflection, giving the local proxy the transaction manager and
 * database store as well. The setters must run before init, which reads config and passes along
 * whatever store and transaction manager are set at that point.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.HPDConfigException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Creates a cache manager proxy for each configured cache manager: a local
 * proxy backed by the database store, or a standard proxy otherwise.
 */
public final class CacheManagerProxyFactoryImpl implements CacheManagerProxyFactory {

	private static final Logger log = Logger
			.getLogger(CacheManagerProxyFactoryImpl.class);

	/**
	 * Proxy classes instantiated by reflection in newProxy, so their public constructors must
	 * match the parameter types given there.
	 */
	private static final Class STD_CACHE_MGR_PROXY = StandardCacheManagerProxy.class;
	private static final Class LOCAL_CACHE_MGR_PROXY = LocalCacheManagerProxy.class;

	private Config config;
	private CacheWriterDBStore dbStore = null;
	private DataSourceTransactionManager txManager = null;
	private Map<String, CacheManagerProxy> proxyMap;

	public void setConfig(Config config) {
		this.config = config;
	}

	public void setDbStore(CacheWriterDBStore dbStore) {
		this.dbStore = dbStore;
	}

	public void setTxManager(DataSourceTransactionManager txManager) {
		this.txManager = txManager;
	}

	public void init() {
		List<CacheManagerConfigInfo> cacheManagers = config.getCacheManagers();
		// With no list, proxyMap stays null, getProxyMap returns null, and getProxy returns null
		// for every name.
		if (cacheManagers == null) {
			log.warn("No cache manager declared");
			return;
		}
		proxyMap = new HashMap<String, CacheManagerProxy>(cacheManagers.size());
		for (CacheManagerConfigInfo ccmi : cacheManagers) {
			String name = ccmi.getName();
			boolean isLocalProxy = ccmi.isLocal();
			Class proxyClass;
			if (isLocalProxy) {
				// A local manager with a port throws here, which stops init part way through the
				// list.
				if (!ccmi.isUnassignedPort()) {
					throw new HPDConfigException("port should not be declared "
							+ "for a local cache manager");
				}
				proxyClass = LOCAL_CACHE_MGR_PROXY;
			} else {
				proxyClass = STD_CACHE_MGR_PROXY;
			}
			// A repeated name replaces the earlier proxy in the map.
			proxyMap.put(name, newProxy(isLocalProxy, proxyClass, ccmi,
					txManager, dbStore));
		}
	}

	public Map<String, CacheManagerProxy> getProxyMap() {
		return proxyMap;
	}

	public CacheManagerProxy getProxy(String name) {
		return (proxyMap == null) ? null : proxyMap.get(name);
	}

	private static CacheManagerProxy newProxy(boolean isLocalProxy,
			Class proxyClass, CacheManagerConfigInfo ccmi,
			DataSourceTransactionManager txManager, CacheWriterDBStore dbStore) {

		try {
			Class[] paramTypes;
			Object[] initArgs;
			// The local proxy constructor takes the config, the transaction manager and the store,
			// which are null if their setters were never called. The standard proxy takes the
			// config only.
			if (isLocalProxy) {
				paramTypes = new Class[] { CacheManagerConfigInfo.class,
						DataSourceTransactionManager.class,
						CacheWriterDBStore.class };
				initArgs = new Object[] { ccmi, txManager, dbStore };
			} else {
				paramTypes = new Class[] { CacheManagerConfigInfo.class };
				initArgs = new Object[] { ccmi };
			}
			Constructor constructor = proxyClass.getConstructor(paramTypes);
			// Any reflection or constructor failure is rethrown unchecked, wrapping the original
			// exception.
			return (CacheManagerProxy) constructor.newInstance(initArgs);
		} catch (Exception e) {
			/*
			 * Will not occur provided the proxy class has a matching constructor.
			 */
			throw new RuntimeException(e);
		}
	}

}
