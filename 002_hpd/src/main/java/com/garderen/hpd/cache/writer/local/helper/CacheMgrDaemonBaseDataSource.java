/*
 * Supplies a DBCP pool over an embedded HSQLDB file database under the cache root, and holds an
 * exclusive file lock on a sibling ".exloc" file while the pool is open. The constructor builds
 * the paths, makes sure the lock file exists, and then loops. Each attempt drops any handles left
 * from the previous attempt, locks the file, and calls EmbeddedDatabase.init until that returns
 * true. When an attempt throws, the handles are released and the next attempt waits a random 1 to
 * 15 seconds. The fos, fc and flock fields keep the lock open until close() releases it, just
 * before the pool shuts down.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.Random;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

final class CacheMgrDaemonBaseDataSource extends BasicDataSource
{
    /**
     * Appended to the database file path to name the lock file, e.g. "<dir>db-main_X" becomes
     * "<dir>db-main_X.exloc".
     */
    private static final String dbExclusiveLockSuffix = ".exloc";
    private static final String classname = CacheMgrDaemonBaseDataSource.class.getName();
    /**
     * Set once in the constructor from the caller's logger, or from the class logger when the
     * caller passes null.
     */
    private Logger log = null;
    /**
     * These three handles are opened by each constructor attempt and cleared together by
     * releaseLockFile(); flock stays held for the life of the data source.
     */
    private FileOutputStream fos = null;
    private FileChannel fc = null;
    private FileLock flock = null;
    /**
     * Returned by toString() and used in log messages; the constructor replaces it with the
     * database file name.
     */
    private String name = "null_CacheMgrDaemonBaseDataSource";

    @Override
    public String toString()
    {
        return name;
    }
    
    /**
     * The file lock is released before the pool closes, because super.close() is what ends the
     * database connections.
     */
    @Override
    public void close() throws SQLException
    {
        releaseLockFile();
        super.close();
    }

    /**
     * protected ctor
     */
    protected CacheMgrDaemonBaseDataSource(
                       CacheManagerConfigInfo cacheMgrInfo, String embeddedDbSuffix, Logger log)
                              throws Exception
    {
        // Seeded from the clock and used only to pick the random waits between failed attempts.
        Random random = new Random(System.currentTimeMillis());
        // The first retry always waits 1 second; later waits are random.
        long waitTime = 1000;

        // caller must verify cache manager config and cache config info before calling here
        this.log = (log != null)? log : Logger.getLogger(classname);

        setDriverClassName("org.hsqldb.jdbcDriver");
        setUsername("sa");
        setPassword("");

        final CacheConfigInfo cacheConfigInfo = cacheMgrInfo.getCache();
        // With cache name "main" and suffix "_CacheMruMgrDaemon", the file name is
        // "db-main_CacheMruMgrDaemon" in <root><sep><EMBEDDED_DB_RELATIVE_PATH><sep>, and the URL
        // is "jdbc:hsqldb:file:" followed by that path.
        final String dbFileDir = cacheMgrInfo.getCacheRootFile().getAbsolutePath() +
                                    File.separatorChar + Location.EMBEDDED_DB_RELATIVE_PATH +
                                                         File.separatorChar;
        final String dbFileName = "db-" + cacheConfigInfo.getName() + 
                                                                            embeddedDbSuffix;
        final String dbFilePath = dbFileDir + dbFileName;
        final String url = "jdbc:hsqldb:file:" + dbFilePath;

        final File lockFile = new File(dbFilePath + dbExclusiveLockSuffix);

        name = dbFileName;
        // Runs once, before the loop, so every attempt works on the same lock file.
        createLockFileIfNeeded(lockFile, log);

        setUrl(url);
        boolean initSucceed = false;
        // retry with a random wait until the lock is held and the database is initialized
        do
        {
            try
            {
                // Released and cleared on every attempt so releaseLockFile() in the catch only
                // touches handles opened by this attempt.
                releaseLockFile();

                // When the lock file could not be created, the attempt goes on to init the
                // database without taking a lock.
                if (lockFile.exists())
                {
                     // lock the file
                    if (log.isTraceEnabled())
                    {
                        log.trace("attempt to lock file " + lockFile.getAbsolutePath());
                    }
                    // Opened in append mode so that taking the lock never truncates the file.
                    fos = new FileOutputStream(lockFile, true);
                    if (fos != null)
                    {
                        fc = fos.getChannel();
                    }
                    if (fc != null)
                    {
                        // Blocks until no other process holds a lock on the file. An overlapping
                        // lock inside the same JVM makes FileChannel.lock throw
                        // OverlappingFileLockException, and the catch below turns that into a
                        // retry.
                        flock = fc.lock(); // blocking call so can be slow
                    }
                    if (log.isTraceEnabled())
                    {
                        log.trace("file locked; ready for url: " + url);
                    }
                }
                else
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("failed to find file " + lockFile.getAbsolutePath());
                    }
                }
                // Only a true result ends the loop. A false result without an exception starts the
                // next attempt at once, with no wait.
                initSucceed = EmbeddedDatabase.init(this, 0);
                // notice that the lock is held until this class is closed
            }
            catch (Throwable t)
            {
                // The lock is dropped before sleeping so that another process can take it during
                // the wait.
                releaseLockFile();
                if (log.isTraceEnabled())
                {
                    log.trace("failed to create datasource for " + name +
                                                    ", wait " + waitTime + " ms before trying again");
                }
                Util.sleepUninterruptibly( waitTime );
                // nextInt(15000) yields 0 to 14999 and values under 1000 are raised to 1000, so
                // each later wait is 1000 to 14999 ms.
                waitTime = random.nextInt( 15000 );
                if( waitTime < 1000L)
                {
                    waitTime = 1000L;
                }
            }
        }while( !initSucceed );
    }

    /**
     * Creates the lock file holding a single '0' byte. A failure is only logged when the file
     * still does not exist afterwards, because another process may have created it at the same
     * moment.
     */
    private void createLockFileIfNeeded(File lockFile, Logger log)
    {
        if (!lockFile.exists())
        {
            if (log.isDebugEnabled())
            {
                log.debug("create " + lockFile.getAbsolutePath());
            }

            // create the file
            FileOutputStream fos = null;
            try
            {
                try
                {
                    fos = new FileOutputStream(lockFile);
                    fos.write('0');
                }
                finally
                {
                    if(fos != null)
                    {
                        fos.close();
                    }
                }
            }
            catch(IOException e)
            {
                if (!lockFile.exists())
                {
                    // if file does not exists and problem is not can't create file since exists
                    if (log.isEnabledFor(Level.WARN))
                    {
                        log.warn(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Releases the lock, then closes the stream, and logs at trace and swallows an IOException
     * from either step. Fields are nulled as they are released, so calling this again does
     * nothing.
     */
    private void releaseLockFile()
    {
        try
        {
            if (flock != null)
            {
                flock.release();
                flock = null;
            }
        }
        catch (IOException ioe)
        {
            if (log.isTraceEnabled())
            {
                log.trace(name + ": " + ioe.getMessage(), ioe);
            }
        }

        try
        {
            if (fos != null)
            {
                // Closing a FileOutputStream also closes the channel obtained from it, so fc needs
                // no close of its own.
                fos.close(); // also closes fc
                fos = null;
            }
        }
        catch (IOException ioe)
        {
            if (log.isTraceEnabled())
            {
                log.trace(name + ": " + ioe.getMessage(), ioe);
            }
        }
        // Cleared even if closing the stream failed, so the next attempt never reuses a stale
        // channel.
        fc = null;
    }
}
