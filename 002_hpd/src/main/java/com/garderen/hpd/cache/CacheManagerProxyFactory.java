/*
 * Declares setters for a configuration, a database store and a transaction manager, an init step,
 * and a lookup of cache manager proxies by name.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.config.Config;

import java.util.Map;

import org.springframework.jdbc.datasource.DataSourceTransactionManager;

public interface CacheManagerProxyFactory {
	public  void setConfig(Config config);
	public void setDbStore(CacheWriterDBStore dbStore);
	public void setTxManager(DataSourceTransactionManager txManager);
	public void init();
	public Map<String, CacheManagerProxy> getProxyMap();
	public CacheManagerProxy getProxy(String cacheMgrName);

}
