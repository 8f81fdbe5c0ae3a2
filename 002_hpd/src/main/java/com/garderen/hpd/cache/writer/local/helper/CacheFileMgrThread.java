package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.util.Util;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Logger;

/**
 * This thread keeps the counts, operation counts, regeneration times and cache sample of this
 * cache manager in step with the database shared by all cache managers of one cache, and keeps
 * the cache under its maxEntries and maxBytes limits.
 */
public final class CacheFileMgrThread implements Runnable
{
    private static final Logger log = Logger.getLogger(CacheFileMgrThread.class);

    private Semaphore semaphore;
    private CacheManagerConfigInfo cacheMgrInfo = null;
    private CacheWriterDBStore dbStore = null;

    /**
     * constructor; the semaphore is released at the end of every run.
     */
    public CacheFileMgrThread(Semaphore semaphore, CacheManagerConfigInfo cacheMgrInfo,
                              CacheWriterDBStore dbStore)
    {
        this.semaphore = semaphore;
        this.cacheMgrInfo = cacheMgrInfo;
        this.dbStore = dbStore;
    }

    /**
     * run
     */
    public void run()
    {
        CacheFileMgrDBStore fileMgrDb = null;

        try
        {
            log.trace("starts cacheFileMgrThread");

            // Opening the shared database takes its exclusive lock, so the cache managers of one
            // cache run the steps below one at a time.
            fileMgrDb = new CacheFileMgrDBStore(cacheMgrInfo);
            final CacheConfigInfo cacheInfo = cacheMgrInfo.getCache();
            final String cmId = cacheMgrInfo.getName();

            // A full count made by another manager already holds what this manager's partial
            // count gathered before it, so that partial count is dropped.
            if (fileMgrDb.getPendingPartialCountResetData(cmId) != null)
            {
                dbStore.resetPartialL2CacheCount();
                fileMgrDb.removePendingPartialCountResetData(cmId);
            }

            // Move the partial count into the shared count. The partial count may be negative, so
            // it is taken off with the signed update, and only once the shared update succeeded.
            final L2CacheRepositoryInfo partial = dbStore.getPartialL2CacheCount();
            if (fileMgrDb.updateL2CacheCount(partial.getCount(), partial.getSizeInKb()) > 0)
            {
                dbStore.updatePartialL2CacheCount(-partial.getCount(), -partial.getSizeInKb());
            }
            copyL2CacheCount(fileMgrDb);

            // Operation counts: a reset asked for through this manager clears the shared counts.
            // Pending counts are taken off by their negation, so counts added meanwhile stay.
            if (dbStore.hasResetOpCountsRequest())
            {
                fileMgrDb.clearOpCounts();
                dbStore.clearResetOpCountsRequest();
            }
            final L2CacheOpCountInfo pending = dbStore.getOpPendingCounts();
            fileMgrDb.updateOpCounts(pending);
            dbStore.updateOpPendingCounts(L2CacheOpCountInfo.negateCounts(pending));
            dbStore.updateOpTotalCounts(fileMgrDb.getOpCounts());

            mergeRegenElapsedTimes(fileMgrDb);

            final long now = System.currentTimeMillis();
            List<FileFamily> families = null;

            if (now - fileMgrDb.getL2CacheSampleTimestamp() >= cacheInfo.getCacheFileMgrDaemonSamplingFrequency())
            {
                families = new ArrayList<FileFamily>();
                final File cacheRoot = cacheMgrInfo.getCacheRootFile();
                final int totalKb = (int)scan(cacheRoot, cacheRoot, cacheInfo.getPathEncodingArray(), families);

                Collections.shuffle(families);
                final List<L2CacheInfo> sample = new ArrayList<L2CacheInfo>();
                for (FileFamily ff : families.subList(0, Math.min(families.size(), cacheInfo.getCacheFileMgrDaemonSampleSize())))
                {
                    sample.add(new L2CacheInfo(ff.lastAccessed(), ff.sizeInKb(false)));
                }
                fileMgrDb.updateL2CacheSampleInfo(sample);

                // The scan counted every entry, so it replaces the shared count, and the partial
                // counts the other managers gathered so far are already in it.
                fileMgrDb.replaceL2CacheCount(families.size(), totalKb);
                fileMgrDb.updateL2CacheSizeEstimationTimestamp();
                final List<PendingPartialCountResetInfo> resets = new ArrayList<PendingPartialCountResetInfo>();
                for (CacheManagerConfigInfo other : cacheMgrInfo.getConfig().getCacheManagersForCache(cacheInfo.getName()))
                {
                    if (!cmId.equals(other.getName()))
                    {
                        resets.add(new PendingPartialCountResetInfo(other.getName(), now));
                    }
                }
                if (!resets.isEmpty())
                {
                    fileMgrDb.updatePendingPartialCountResetData(resets);
                }
                copyL2CacheCount(fileMgrDb);
            }

            // Whoever took the shared sample, this manager keeps a copy newest first, the order
            // CacheWriterImpl.getMinLastAccessTimeForRegen indexes it by the autoGenerationMark.
            final long sampleTime = fileMgrDb.getL2CacheSampleTimestamp();
            if (dbStore.getL2CacheSampleTimestamp() < sampleTime)
            {
                final List<L2CacheInfo> sample = fileMgrDb.getL2CacheSampleInfo();
                Collections.sort(sample, L2CacheInfo.DescendingTimestampComparator);
                dbStore.updateL2CacheSampleInfo(sample);
                dbStore.updateL2CacheSampleTimestamp(sampleTime);
            }

            enforceLimits(fileMgrDb, cacheInfo, families);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
        }
        finally
        {
            if (fileMgrDb != null)
            {
                try
                {
                    fileMgrDb.close();
                }
                catch (SQLException se)
                {
                    log.error(se.getMessage(), se);
                }
            }
            log.trace("ends cacheFileMgrThread");
            // release CacheFileMgrThread semaphore
            this.semaphore.release();
        }
    }

    /**
     * Copies the shared count into this manager's store, where the Cache MBean reads it.
     */
    private void copyL2CacheCount(CacheFileMgrDBStore fileMgrDb)
    {
        final L2CacheRepositoryInfo count = fileMgrDb.getL2CacheCount();
        dbStore.replaceL2CacheCount(count.getCount(), count.getSizeInKb());
    }

    /**
     * Carries this manager's regeneration reset time to the shared store, drops the elapsed
     * times at or before the latest reset on both sides, then gives each side the entries it
     * lacks.
     */
    private void mergeRegenElapsedTimes(CacheFileMgrDBStore fileMgrDb)
    {
        // Both setters only move the reset time forward.
        fileMgrDb.setRegenResetTime(dbStore.getRegenResetTime());
        final long resetTime = fileMgrDb.getRegenResetTime();
        if (resetTime > 0)
        {
            dbStore.setRegenResetTime(resetTime);
            fileMgrDb.removeAllRegenElapsedTimeEntries(resetTime);
            dbStore.removeAllRegenElapsedTimeEntries(resetTime);
        }

        final List<ElapsedTimeData> local = dbStore.getRegenElapsedTimeEntries();
        final List<ElapsedTimeData> shared = fileMgrDb.getRegenElapsedTimeEntries();
        final List<ElapsedTimeData> toShared = new ArrayList<ElapsedTimeData>(local);
        toShared.removeAll(new HashSet<ElapsedTimeData>(shared));
        final List<ElapsedTimeData> toLocal = new ArrayList<ElapsedTimeData>(shared);
        toLocal.removeAll(new HashSet<ElapsedTimeData>(local));

        if (!toShared.isEmpty())
        {
            fileMgrDb.addRegenElapsedTimeEntries(toShared);
        }
        if (!toLocal.isEmpty())
        {
            dbStore.addRegenElapsedTimeEntries(toLocal);
        }
    }

    /**
     * Above the high watermark of maxEntries or maxBytes, removes the least recently accessed
     * entries until both are at or below the low watermark, at most the batch scan size a run.
     * 
     * @param families the entries of a scan made in this run, or null to scan now
     */
    private void enforceLimits(CacheFileMgrDBStore fileMgrDb, CacheConfigInfo cacheInfo,
                               List<FileFamily> families)
    {
        final L2CacheRepositoryInfo count = fileMgrDb.getL2CacheCount();
        long entries = count.getCount();
        long bytes = (long)count.getSizeInKb() << 10;
        final boolean entriesLimit = cacheInfo.isMaxEntriesSet();
        final boolean bytesLimit = cacheInfo.isMaxBytesSet();
        final long maxEntries = cacheInfo.getMaxEntries();
        final long maxBytes = cacheInfo.getMaxBytes();
        final int hi = cacheInfo.getCacheLimitHiWatermark();
        final int lo = cacheInfo.getCacheLimitLoWatermark();

        if (!((entriesLimit && entries > maxEntries * hi / 100) || (bytesLimit && bytes > maxBytes * hi / 100)))
        {
            return;
        }

        if (families == null)
        {
            families = new ArrayList<FileFamily>();
            final File cacheRoot = cacheMgrInfo.getCacheRootFile();
            scan(cacheRoot, cacheRoot, cacheInfo.getPathEncodingArray(), families);
        }
        // Access times are read once, not on every comparison.
        final Map<FileFamily, Long> lastAccessed = new HashMap<FileFamily, Long>();
        for (FileFamily ff : families)
        {
            lastAccessed.put(ff, ff.lastAccessed());
        }
        Collections.sort(families, new Comparator<FileFamily>()
        {
            public int compare(FileFamily ff1, FileFamily ff2)
            {
                final long t1 = lastAccessed.get(ff1);
                final long t2 = lastAccessed.get(ff2);
                return (t1 > t2) ? 1 : (t1 < t2) ? -1 : 0;
            }
        });

        final int batchSize = cacheInfo.getCacheFileMgrDaemonBatchScanSize();
        int removed = 0;
        int removedKb = 0;
        for (FileFamily ff : families)
        {
            if ((removed >= batchSize) ||
                !((entriesLimit && entries > maxEntries * lo / 100) || (bytesLimit && bytes > maxBytes * lo / 100)))
            {
                break;
            }
            int sizeInKb = 0;
            for (File f : ff.getFiles(false))
            {
                if (f.exists())
                {
                    // As in CacheWriterImpl, the size counts even if the file is only scheduled
                    // for deletion.
                    sizeInKb += Util.roundToKb(f.length());
                    if (!f.delete())
                    {
                        dbStore.addObsoleteFileEntry(f);
                    }
                }
            }
            removed++;
            removedKb += sizeInKb;
            entries--;
            bytes -= (long)sizeInKb << 10;
        }

        if (log.isDebugEnabled())
        {
            log.debug("cache limit reached; removed " + removed + " entries, " + removedKb + " KB");
        }
        fileMgrDb.minusL2CacheCount(removed, removedKb);
        copyL2CacheCount(fileMgrDb);
    }

    /**
     * Walks a cache directory, skipping RESERVED, hidden and pending files, and adds a family for
     * every body file found.
     * 
     * @return the size in KB of all files walked
     */
    private static long scan(File cacheRoot, File dir, int[] pathEncodingArray, List<FileFamily> families)
    {
        long totalKb = 0;
        final File[] files = dir.listFiles();

        if (files != null)
        {
            for (File f : files)
            {
                final String name = f.getName();
                if (f.isHidden() || name.equals(Location.RESERVED_DIR) || name.endsWith(FileFamily.PENDING_EXTN))
                {
                    continue;
                }
                if (f.isDirectory())
                {
                    totalKb += scan(cacheRoot, f, pathEncodingArray, families);
                    continue;
                }
                totalKb += Util.roundToKb(f.length());
                // A body file is named <address>.<version>.body
                final int addrEnd = name.indexOf(FileFamily.FIELD_SEPARATOR);
                if (name.endsWith(FileFamily.BODY_EXTN) && addrEnd > 0)
                {
                    try
                    {
                        families.add(new FileFamily(cacheRoot, pathEncodingArray,
                                                    StandardCacheAddress.fromAddress(name.substring(0, addrEnd)), null));
                    }
                    catch (NumberFormatException e)
                    {
                        log.warn("not a cache entry: " + f.getAbsolutePath());
                    }
                }
            }
        }
        return totalKb;
    }
}
