/*
 * Keeps a shared in-memory MRU list in step with the shared MRU database. Each pass takes
 * cacheMruAccessLock, opens a SharedMruDBStore and compares its MRU timestamp with the last one
 * seen. It reads the full list only when that timestamp has changed. The new entries are copied
 * into the caller's list in place after the lock is released. The loop ends only when the database
 * work throws; on exit the caller's semaphore gets a permit back.
 */
package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Util;

import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

public final class CacheMruAgentThread implements Runnable
{
    private final static Logger log = Logger.getLogger( CacheMruAgentThread.class );
    private Semaphore semaphore;
    private Semaphore cacheMruAccessLock;
    private CacheManagerConfigInfo cacheMgrInfo;
    private List<MruEntry> mruList;
    /**
     * Starts at -1, so the first pass reloads the list unless the store itself reports -1.
     */
    private long mruTimestamp = -1;
    /**
     * Counts the run() calls in progress across all instances; it is used only in trace messages.
     */
    private static int numInstances = 0;

    public CacheMruAgentThread(Semaphore semaphore, Semaphore cacheMruAccessLock,
        CacheManagerConfigInfo cacheMgrInfo, List<MruEntry> mruList)
    {
        this.semaphore = semaphore;
        this.cacheMruAccessLock = cacheMruAccessLock;
        this.cacheMgrInfo = cacheMgrInfo;
        this.mruList = mruList;
    }

    public void run()
    {
        numInstances++;
        try
        {
            if (log.isTraceEnabled())
            {
                log.trace("instance(s) running " + numInstances);
            }
            // After each pass the thread sleeps half the cache's MRU update interval, capped at 30
            // s: an interval of 20000 gives 10000 ms, and 120000 gives 30000 ms.
            while(true)
            {
                // only let one agent thread at a time separately acquire
                // more than one instance blocks till last lock is acquired 
                // and that agent thread has in fact woken up 
                // and tested and released the lock
                cacheMruAccessLock.acquireUninterruptibly();

                SharedMruDBStore mruDb = null;
                List<MruEntry> newMruList = null;
                try
                {
                    mruDb = new SharedMruDBStore(cacheMgrInfo);
                    if (log.isTraceEnabled())
                    {
                        log.trace("check to see if need to update in-memory mruList");
                    }
                    long newMruTimestamp = mruDb.getMRUTimestamp();
                    if (mruTimestamp != newMruTimestamp)
                    {
                        mruTimestamp = newMruTimestamp;
                        newMruList = mruDb.getCacheMru();
                    }
                    mruDb.close();
                    mruDb = null;
                }
                catch (Exception ex)
                {
                    log.error(ex.getMessage(), ex);
                    // Ends the thread. The finally block below still releases the access lock, and
                    // the outer finally releases the semaphore.
                    return;
                }
                finally
                {
                    cacheMruAccessLock.release();
                    // The list is refilled with clear() and addAll() so that every holder of the
                    // same list object sees the new entries.
                    if (newMruList != null)
                    {
                        if (log.isTraceEnabled())
                        {
                            log.trace("update in-memory mruList to new size: " + newMruList.size());
                        }
                        mruList.clear();
                        mruList.addAll(newMruList);
                        newMruList = null;
                    }
                    // mruDb is still non-null only when an exception happened before the close
                    // above.
                    if (mruDb != null)
                    {
                        try
                        {
                            mruDb.close();
                        }
                        catch (Exception ex)
                        {
                            log.error(ex.getMessage(), ex);
                        }
                    }
                }
                // poll at half the MRU update interval, at most every 30 seconds
                Util.sleepUninterruptibly(
                    Math.min(
                        cacheMgrInfo.getCache().getMruUpdateInterval() >> 1,
                        30000L)
                );
            }
        }
        finally
        {
            numInstances--;
            if (log.isTraceEnabled())
            {
                log.trace("instance(s) running " + numInstances);
            }
            // Releases a permit on every exit from run(), including on errors.
            semaphore.release();
        }
     }
}
