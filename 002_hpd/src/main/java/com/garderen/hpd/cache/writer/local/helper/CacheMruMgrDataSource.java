/*
 * Builds a new CacheMgrDaemonBaseDataSource with suffix "_CacheMruMgrDaemon" on each call, so the
 * file is db-<cache name>_CacheMruMgrDaemon. The call blocks until that file's lock is held and
 * the database has been initialized.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.config.CacheManagerConfigInfo;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

final class CacheMruMgrDataSource
{
    private final static Logger log = Logger.getLogger( CacheMruMgrDataSource.class );

    public static DataSource getDataSource(CacheManagerConfigInfo cacheMgrInfo)
                                              throws Exception
    {
        return new CacheMgrDaemonBaseDataSource(cacheMgrInfo, "_CacheMruMgrDaemon", log);
    }
}
