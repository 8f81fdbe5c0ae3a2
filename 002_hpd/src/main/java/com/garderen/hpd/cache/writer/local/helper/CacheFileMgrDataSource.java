/*
 * Builds a new datasource from the cache manager configuration on every call; the store therefore
 * tells databases apart by URL, not by instance.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.config.CacheManagerConfigInfo;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

final class CacheFileMgrDataSource {
	private static final Logger log = Logger.getLogger(CacheFileMgrDataSource.class);

	public static DataSource getDataSource(CacheManagerConfigInfo cacheMgrInfo) throws Exception {
		// The suffix string and this class's logger go to the datasource constructor.
		return new CacheMgrDaemonBaseDataSource(cacheMgrInfo, "_CacheFileMgrDaemon", log);
	}
}
