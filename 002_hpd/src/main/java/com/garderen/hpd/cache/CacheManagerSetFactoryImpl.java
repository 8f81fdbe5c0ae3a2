/*
 * Groups cache manager proxies by the name of the cache each one serves, giving one
 * CacheManagerSet per cache name. The grouping runs whenever a proxy factory is set. It reads that
 * factory's proxy map and appends to a map kept across calls, so a later call adds its proxies to
 * the sets already built. getCacheManagerSets returns that same field.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.config.CacheManagerConfigInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A factory class used to create CacheManagerSet instances.  
 * 
 */
public final class CacheManagerSetFactoryImpl implements CacheManagerSetFactory
{
	private static final Logger log = Logger.getLogger(CacheManagerSetFactoryImpl.class);
	
	private CacheManagerProxyFactory cacheManagerProxyFactory = null;
	private Map<String, CacheManagerSet> cacheManagerSets = new HashMap<String, CacheManagerSet>();
	
	public CacheManagerSetFactoryImpl()
	{
	}
	
	public CacheManagerSetFactoryImpl(CacheManagerProxyFactory cacheManagerProxyFactory)
	{
		setCacheManagerProxyFactory(cacheManagerProxyFactory);
	}
	
	public void init()
	{
		// do nothing
	}
	
	public void setCacheManagerProxyFactory(CacheManagerProxyFactory cacheManagerProxyFactory)
	{
		if (cacheManagerProxyFactory == null)
		{
			// Rejecting null here means initCacheManagerSet can call the factory without a check.
			throw new RuntimeException("cacheManagerProxyFactory is NULL");
		}
		
		this.cacheManagerProxyFactory = cacheManagerProxyFactory;
		
		initCacheManagerSet();
	}
	
	public Map getCacheManagerSets()
	{
		return cacheManagerSets;
	}
	
	private void initCacheManagerSet()
	{
		Map<String, CacheManagerProxy> cacheMgrs = cacheManagerProxyFactory.getProxyMap();
		
		// A null proxy map leaves the grouped sets as they were. Only the map's values are used;
		// its keys are ignored.
		if (cacheMgrs == null)
			return;
		
		for (CacheManagerProxy cacheMgrProxy : cacheMgrs.values())
		{
			CacheManagerConfigInfo cacheMgrConfigInfo = cacheMgrProxy.getCacheManagerConfigInfo();
			// A proxy whose config info or cache is null throws a NullPointerException at this
			// point.
			String cacheName = cacheMgrConfigInfo.getCache().getName();
			
			if (log.isTraceEnabled())
				log.trace("adding cacheMgr " + cacheMgrConfigInfo.getName() + " of cache " + cacheName);
			
			CacheManagerSet cacheMgrSet = cacheManagerSets.get(cacheName);
			
			// Example: proxies A and B that both report cache "pages" share one set, added in the
			// map's iteration order.
			if (cacheMgrSet == null)
			{
				cacheMgrSet = new CacheManagerSet();
				cacheManagerSets.put(cacheName, cacheMgrSet);
			}
			
			cacheMgrSet.add(cacheMgrProxy);
		}
	}
}
