package com.garderen.hpd.cache;

import java.util.Map;

public interface CacheManagerSetFactory
{
	/**
	 * Can be a no-op; sets may be built when the proxy factory is set.
	 */
	public void init();
	
	public void setCacheManagerProxyFactory(CacheManagerProxyFactory cacheManagerProxyFactory);
	
	/**
	 * Returns map with K/V = Cache Name/Cache Manager Set
	 */
	public Map getCacheManagerSets();
}
