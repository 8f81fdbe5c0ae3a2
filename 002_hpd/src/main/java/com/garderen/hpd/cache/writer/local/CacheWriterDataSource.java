/*
 * Connection pool for the cache manager's database, which must get setConfig before init. init
 * only renames the source when no cache manager is configured, only renames and logs when
 * useEmbeddedDb is false, and otherwise opens an embedded HSQLDB file database under the cache
 * root. close shuts that embedded database down before closing the pool, and toString reports
 * whichever name was chosen.
 */
package com.garderen.hpd.cache.writer.local;

import com.garderen.hpd.cache.writer.local.helper.EmbeddedDatabase;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Config;

import java.io.File;
import java.sql.SQLException;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * This class extends the org.apache.commons.dbcp.BasicDataSource to provide a connection pool
 * that is better suited to the fast in-process embedded database.
 */
public final class CacheWriterDataSource extends BasicDataSource
{
    private static final Logger log = Logger.getLogger(CacheWriterDataSource.class);
    private CacheManagerConfigInfo cacheMgrInfo = null;
    private boolean useEmbeddedDb = true;
    /**
     * Starts true so the open loop in initEmbeddedDb runs at all, and becomes false only once a
     * database opens; close relies on it to shut down only a database that was actually opened.
     */
    private boolean embeddedDbClosed = true;
    private String name = "null_CacheWriterDataSource";
    /** Maximum number of attempts to create an embedded database. */
    public static final int CLUSTER_NODE_LIMIT = 256;

    public synchronized void init() throws Exception
    {
        if (cacheMgrInfo != null)
        {
            if (getUseEmbeddedDb())
            {
                log.info("connecting to the embedded database");
                initEmbeddedDb();
            }
            else
            {
                name = "external_CacheWriterDataSource";
                log.info("connecting to the non-embedded database");
            }
        }
        else
        {
            name = "no_CacheWriterDataSource";
            log.info("cache manager database support not needed because no cache manager defined");
        }
    }

	private void initEmbeddedDb() throws Exception
	{
		CacheConfigInfo cacheConfigInfo = cacheMgrInfo.getCache();
		// The path is the cache root, then the embedded-db relative path, then a trailing
		// separator, so the file names below are appended directly.
		String embeddedDbFileDir = cacheMgrInfo.getCacheRootFile().getAbsolutePath()
		+ File.separatorChar + Location.EMBEDDED_DB_RELATIVE_PATH
		+ File.separatorChar;

		//Make sure the embedded db directory exists.
		File embeddedDbDir = new File(embeddedDbFileDir);
		// The checks run in order: create the directory if it is absent, then reject a
		// non-directory, then reject an unwritable one, each with its own message.
		if(!embeddedDbDir.exists() && !embeddedDbDir.mkdirs()){
			throw new Exception("Failed to create embedded database" +
				" directory " + embeddedDbFileDir );
		}
		if(!embeddedDbDir.isDirectory()){
			throw new Exception( "Embedded database cannot created files in " +
				embeddedDbFileDir + " because it is not a directory");
		}
		if(!embeddedDbDir.canWrite()){
			throw new Exception( "Embedded database cannot created files in " +
				embeddedDbFileDir + " because of no write permission");
		}

		//Now the embedded db directory is created or it already exists
		setDriverClassName("org.hsqldb.jdbcDriver");
		setUsername("sa");
		setPassword("");
		String embeddedDbFilePrefix = "db-" + cacheConfigInfo.getName() + '-'
				+ cacheMgrInfo.getName();

		// 0 is the base case.
		String embeddedDbFileName = embeddedDbFilePrefix;
		String embeddedDbPath = embeddedDbFileDir  + embeddedDbFileName;
		int idx = 0;
		// Tries up to CLUSTER_NODE_LIMIT names. Attempt 0 uses db-<cache>-<manager>, and after a
		// failure at idx n the next attempt uses db-<cache>-<manager>-n; when idx reaches 256 the
		// method throws with the last cause instead of trying again. The first name that
		// EmbeddedDatabase.init accepts is kept, and name matches it.
		while (embeddedDbClosed && idx < CLUSTER_NODE_LIMIT)
		{
			try
			{
				name = embeddedDbFileName;
				setUrl("jdbc:hsqldb:file:" + embeddedDbPath);
				if (log.isDebugEnabled())
				{
					log.debug("try url=" + getUrl());
				}
				EmbeddedDatabase.init(this, 0);
				embeddedDbClosed = false;
			}
			catch (Throwable t)
			{
				if (++idx < CLUSTER_NODE_LIMIT)
				{
					embeddedDbFileName = embeddedDbFilePrefix + '-' + idx;
					embeddedDbPath = embeddedDbFileDir  + embeddedDbFileName;
					if (log.isDebugEnabled())
					{
						// getUrl here still holds the URL that just failed, because the new one is
						// only set on the next pass.
						log.debug("url=" + getUrl() + " already in use, try another one. " + t.getMessage(), t);
					}
				}
				else
				{
					String errMsg = "Failed to initialize embedded database after "
							+ CLUSTER_NODE_LIMIT + " attempts. " + t.getMessage();
					throw new Exception(errMsg, t);
				}
			}
		}
	}

    @Override
    public String toString()
    {
        return name;
    }

	/**
	 * Synchronized like init, so a close cannot interleave with the open loop.
	 */
	@Override
	public synchronized void close() throws SQLException
	{
		if (getUseEmbeddedDb() && !embeddedDbClosed)
		{
			EmbeddedDatabase.close(this, true, true);
			embeddedDbClosed = true;
		}

		super.close();
	}

    public void setConfig(Config config) throws Exception
    {
        cacheMgrInfo = config.getCacheManager();
    }

    public void setUseEmbeddedDb(boolean useEmbeddedDb)
    {
        this.useEmbeddedDb = useEmbeddedDb;
    }

    public boolean getUseEmbeddedDb()
    {
        return useEmbeddedDb;
    }
}
