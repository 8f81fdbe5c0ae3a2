package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.config.CacheManagerConfigInfo;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

final class SharedMruDataSource {
    private static final Logger log = Logger.getLogger(SharedMruDataSource.class);

    /**
     * Returns a datasource for the specified cache manager config.
     *
     * @param cacheMgrInfo cache manager
     */
    public static DataSource getDataSource(CacheManagerConfigInfo cacheMgrInfo) throws Exception {
        // Every call builds a new data source with the "_SharedMruData" suffix. Nothing is cached,
        // so each SharedMruDBStore gets its own.
        return new CacheMgrDaemonBaseDataSource(cacheMgrInfo,"_SharedMruData",log);
    }
}
