/*
 * Serves cache statistics for an MBean: disk entry counts and sizes, operation counts, MRU access
 * times, and regeneration elapsed-time figures. Each figure comes from the CacheWriterDBStore
 * through a private synchronized getter. That getter keeps the last result and queries the store
 * again once the result is missing, empty, or more than MAX_CACHE_TTL (3 seconds) old. Percentile
 * arrays come from getIndexesByPercentile, which picks up to ten indexes into a sorted list of at
 * least MIN_HISTO_DATA_SIZE entries; shorter lists give empty arrays. Regeneration entries are
 * fetched in timestamp-descending order, and the elapsed-time-sorted list, moving averages and
 * mean/median/stddev are all derived from that one list. resetStats resets the store's counters
 * and drops the derived caches, so the next read refetches.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.cache.writer.local.helper.ElapsedTimeData;
import com.garderen.hpd.cache.writer.local.helper.L2CacheInfo;
import com.garderen.hpd.cache.writer.local.helper.L2CacheOpCountInfo;
import com.garderen.hpd.cache.writer.local.helper.L2CacheRepositoryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public final class CacheStats implements CacheStatsMBean {
    private final static Logger log = Logger.getLogger(CacheStats.class);

    private final String id;
    private final CacheWriterDBStore dbStore;
    private final List<MruEntry> mruList;
    /**
     * Maximum age in milliseconds of each cached store result; a getter called after 3 seconds
     * queries dbStore again.
     */
    private final int MAX_CACHE_TTL = 3 * 1000;
    /**
     * Fewest entries a list needs before the percentile methods return anything; below it they
     * return an empty array.
     */
    private final int MIN_HISTO_DATA_SIZE = 10;
    

    
    /**
     * The MRU list is kept by reference, so getMRUCount and the MRU percentiles read whatever the
     * list holds when they are called.
     */
    public CacheStats(String id, CacheWriterDBStore dbStore, List<MruEntry> mruList) {
        this.id = id;
        this.dbStore = dbStore;
        this.mruList = mruList;
    }

    public long getDiskEntries() throws IOException, CacheMgrException {
        // A negative count from the store is reported as 0.
        final long l = getCacheCountInfo().getCount();
        return l > 0 ? l : 0;
    }

    public long getDiskUsageBytes() throws IOException, CacheMgrException {
        // The cast to long binds before the shift, so the kilobyte size is multiplied by 1024 in
        // 64 bits, e.g. 3 KB becomes 3072 bytes; negatives become 0.
        final long l = (long) getCacheCountInfo().getSizeInKb() << 10;
        return l > 0 ? l : 0;
    }

    
    private L2CacheRepositoryInfo cacheCountInfo = null;
    private long cacheCountInfoRetrievalTime = 0;
    /**
     * Returns the kept result while it is under MAX_CACHE_TTL old, otherwise queries dbStore;
     * synchronized so concurrent callers share one refresh.
     */
    private synchronized L2CacheRepositoryInfo getCacheCountInfo() {
        if (cacheCountInfo == null || System.currentTimeMillis() - cacheCountInfoRetrievalTime > MAX_CACHE_TTL) {
            cacheCountInfo = dbStore.getL2CacheCount();
            cacheCountInfoRetrievalTime = System.currentTimeMillis();
        }
        
        return (cacheCountInfo);
    }
    
    public long getSubmittedCount() throws IOException, CacheMgrException {
        // All six op-count getters read the same cached L2CacheOpCountInfo, so calls within one
        // TTL window see figures from the same store read.
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.SUBMIT);
    }

    public long getFinalizedCount() throws IOException, CacheMgrException {
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.FINALIZE);
    }

    public long getAbortedCount() throws IOException, CacheMgrException {
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.ABORT);
    }

    public long getInvalidatedForDeleteCount() throws IOException, CacheMgrException {
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.INVALIDATED_FOR_DELETE);
    }

    public long getInvalidatedForUpdateCount() throws IOException, CacheMgrException {
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.INVALIDATED_FOR_UPDATE);
    }

    public long getRegenCount() throws IOException, CacheMgrException {
        return getOpCountInfo().getCount(L2CacheOpCountInfo.OP.REGENERATE);
    }

    private L2CacheOpCountInfo opCountInfo = null;
    private long opCountInfoRetrievalTime = 0;
    /**
     * Same TTL scheme as getCacheCountInfo, applied to the operation counts.
     */
    private synchronized L2CacheOpCountInfo getOpCountInfo() {
        if (opCountInfo == null || System.currentTimeMillis() - opCountInfoRetrievalTime > MAX_CACHE_TTL) {
            opCountInfo = dbStore.getOpCounts();
            opCountInfoRetrievalTime = System.currentTimeMillis();
        }
        
        return (opCountInfo);
    }

    public long getMRUCount() throws IOException, CacheMgrException {
    	return (mruList.size());
    }
    
    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    public Date[] getMRULastAccessTimesByPercentiles() throws IOException, CacheMgrException {
        // Copies the shared MRU list so the size check and every index lookup work on one fixed
        // snapshot, used in the list's own order without sorting.
        final List<MruEntry> data = new ArrayList<MruEntry>(mruList);
        Date[] retVals = null;
        
        if (data.size() >= MIN_HISTO_DATA_SIZE) {
            final int maxIdx = data.size() - 1;
            // Descending mode yields indexes from 0 upward with the first pinned to 0, e.g. 25
            // entries give 0,2,5,7,10,12,15,17,20,22.
            Integer[] indexes = getIndexesByPercentile(data.size(), 10, "getMRULastAccessTimesByPercentiles()", false);

            retVals = new Date[indexes.length];
            int retValPos = 0;
            for (int idx : indexes) {
                // Keeps each index inside the list before the lookup.
                idx = Math.max(0, Math.min(maxIdx, idx));
                retVals[retValPos++] = new Date(data.get(idx).getLastAccessTime());
            }
        } else {
            retVals = new Date[0];
        }
        
        return retVals;
    }
    
    public long[] getDiskEntriesUsageBytesByPercentiles() throws IOException, CacheMgrException {
        // A copy, so sorting it leaves the shared cached list's order alone.
        final List<L2CacheInfo> data = getL2CacheSampleData();
        long[] retVals;
        
        if (data.size() >= MIN_HISTO_DATA_SIZE) {
            // Sorted by size ascending, so index 0 is the smallest sampled entry and the last
            // index the largest.
            Collections.sort(data, L2CacheInfo.AscendingSizeComparator);
            final int maxIdx = data.size() - 1; 
            // Ascending mode: 25 entries give indexes 1,4,6,9,11,14,16,19,21,24, the last forced
            // to the final index so the largest size is always reported.
            Integer[] indexes = getIndexesByPercentile(data.size(), 10, "getDiskEntriesUsageBytesByPercentiles()", true);

            retVals = new long[indexes.length];
            int retValPos = 0;
            for (int idx : indexes) {
                idx = Math.max(0, Math.min(maxIdx, idx));
                // Converts each picked entry's kilobyte size to bytes.
                retVals[retValPos++] = data.get(idx).getSizeInKb() << 10; 
            }
        } else {
            retVals = new long[0];
        }
        
        return retVals;
    }
        
    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    public Date[] getDiskEntriesLastAccessTimesByPercentiles() throws IOException, CacheMgrException {
        final List<L2CacheInfo> data = getL2CacheSampleData();
        Date[] retVals = null;
        
        if (data.size() >= MIN_HISTO_DATA_SIZE) {
            // Sorted newest timestamp first, so indexes from 0 upward move from the newest sampled
            // entry toward the oldest.
            Collections.sort(data, L2CacheInfo.DescendingTimestampComparator);
            final int maxIdx = data.size() - 1;
            Integer[] indexes = getIndexesByPercentile(data.size(), 10, "getDiskEntriesLastAccessTimesByPercentiles()", false);

            retVals = new Date[indexes.length];
            int retValPos = 0;
            for (int idx : indexes) {
                idx = Math.max(0, Math.min(maxIdx, idx));
                retVals[retValPos++] = new Date(data.get(idx).getTimestamp());
            }
        } else {
            retVals = new Date[0];
        }
        
        return retVals;
    }

    private final List<L2CacheInfo> L2CacheSampleData = new ArrayList<L2CacheInfo>();
    private long L2CacheSampleDataRetrievalTime = 0;
    private synchronized List<L2CacheInfo> getL2CacheSampleData() {
        // Refetches when the list is empty as well as when stale, so an empty store is queried on
        // every call.
        if (L2CacheSampleData.size() == 0 || System.currentTimeMillis() - L2CacheSampleDataRetrievalTime > MAX_CACHE_TTL) {
            // Cleared and refilled in place because the field itself is final.
            L2CacheSampleData.clear();
            L2CacheSampleData.addAll(dbStore.getL2CacheSampleData());
            L2CacheSampleDataRetrievalTime = System.currentTimeMillis();
        }
        
        // Returns a copy taken under the lock, so a later refill does not change it.
        return (new ArrayList<L2CacheInfo>(L2CacheSampleData));
    }
    
    //returns up to 100 / percentile indexes into an array of the given size
    private static Integer[] getIndexesByPercentile(final int size, final int percentileRequested, final String caller, boolean isAscArray) {
        // Clamps the requested step to 1..100; numPercentiles is 100 divided by it, e.g. 10 gives
        // 10 indexes and 30 gives 3.
        int actualPercentile = Math.max(Math.min(percentileRequested, 100), 1);
        int numPercentiles = 100/actualPercentile;
        Integer[] retVals = null;
        final int maxIdx = size - 1;
        
    
        // With no more entries than percentiles each index appears once, e.g. size 10 gives 0..9
        // ascending, or 9..0 before the reversal below.
        if (size <= numPercentiles) {
            retVals = new Integer[size];
            for (int idx = 0; idx < size; idx++) {
                retVals[idx] = isAscArray ? idx : maxIdx - idx;
            }
        } else {
            retVals = new Integer[numPercentiles];
            // Width of one percentile step in entries, e.g. 25 entries at 10 percent give 2.5.
            final float incrIdx = (size * actualPercentile)/100.0f;
            
            for (int idx = 1; idx <= numPercentiles; idx++) {
                int pos = idx - 1;
                // Ascending takes the last index of step k, (int)(2.5*k - 1); descending mirrors
                // it from maxIdx, e.g. k=1 with 25 entries gives (int)(24 - 1.5) = 22.
                retVals[pos] = isAscArray
                    ? (int)(incrIdx * idx - 1)
                    : (int)(maxIdx - (incrIdx * idx - 1));
                if(retVals[pos] < 0) {
                    retVals[pos] = 0;
                } else if(retVals[pos] > maxIdx) {
                    retVals[pos] = maxIdx;
                }
            } 
        }
        
        if (retVals.length > 1) {
            if (isAscArray) {
                // Pins the top percentile to the last entry so float truncation cannot skip the
                // maximum.
                retVals[numPercentiles - 1] = maxIdx;
            } else {
                // Arrays.asList writes through to retVals, so after the reverse and toArray the
                // indexes run ascending, e.g. 22,20,...,0 becomes 0,...,20,22, and the first is
                // then pinned to 0.
                List<Integer> retValsList = Arrays.asList(retVals);
                Collections.reverse(retValsList);
                retValsList.toArray(retVals);
                retVals[0] = 0;
            }
        }
        
        // Builds the trace line only when trace logging is on, listing the inputs and every chosen
        // index.
        if (log.isTraceEnabled()) {
            StringBuilder strBld = new StringBuilder(256);
            strBld.append(caller)
            .append("; size/%Requested/actual%/numOf%/isAscArray: ").append(size).append('/').append(percentileRequested).append('/').append(actualPercentile).append('/').append(numPercentiles).append('/').append(isAscArray)
            .append("; indexesByPercentile[").append(retVals.length).append("]: ");
            
            boolean firstVal = true;
            for (int i : retVals) {
                if (!firstVal) {
                    strBld.append(',');
                } else {
                    firstVal = false;
                }
                strBld.append(i);
            }
            
            log.trace(strBld);
        }
        
        return (retVals);
    }
    
        
    public int getRegenTimeSize() throws IOException, CacheMgrException {
        // Number of regen entries the cached Stats were computed from.
        return getRegenElapsedTimeEntriesStats().getCount();
    }

    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    public Date[] getRegenRequestTimesByPercentiles() throws IOException, CacheMgrException {
        // Copies the shared cached list; with it newest first, index 0 is the most recent regen
        // request.
        final List<ElapsedTimeData> data = new ArrayList<ElapsedTimeData>(getRegenElapsedTimeEntriesOrderByTimeDesc());
        Date[] retVals = null;
        
        if (data.size() >= MIN_HISTO_DATA_SIZE) {
            final int maxIdx = data.size() - 1;
            Integer[] indexes = getIndexesByPercentile(data.size(), 10, "getRegenRequestTimesByPercentiles()", false);

            retVals = new Date[indexes.length];
            int retValPos = 0;
            for (int idx : indexes) {
                idx = Math.max(0, Math.min(maxIdx, idx));
                retVals[retValPos++] = new Date(data.get(idx).getTimestamp());
            }
        } else {
            retVals = new Date[0];
        }
        
        return retVals;
    }
    
    public int[] getMRIRegenElapsedTimes() throws IOException, CacheMgrException {
        // One value per moving-average bucket, the truncated mean elapsed time of its entries,
        // oldest bucket first.
        final List<ElapsedTimeMovingAverageCell> data = new ArrayList<ElapsedTimeMovingAverageCell>(getMRIRegenElaspedTimesTrends());
        int[] retVals = new int[data.size()];

        int i = 0;
        for (ElapsedTimeMovingAverageCell datum : data) {
            retVals[i++] = datum.getAverageElapsedTime();
        }

        return retVals;        
    }
    
    public long[] getMRIRegenFinishTimes() throws IOException, CacheMgrException {
        final List<ElapsedTimeMovingAverageCell> data = new ArrayList<ElapsedTimeMovingAverageCell>(getMRIRegenElaspedTimesTrends());
        long[] retVals = new long[data.size()];

        int i = 0;
        for (ElapsedTimeMovingAverageCell datum : data) {
            // Finish time of each bucket's last entry: its timestamp plus its elapsed time.
            retVals[i++] = datum.getTimestamp() + datum.getElapsedTime();
        }

        return retVals;        
    }
    
    public int[] getRegenElapsedTimesByPercentiles() throws IOException, CacheMgrException {
        // The list is sorted by elapsed time ascending, so the picked values run from shortest
        // toward longest.
        final List<ElapsedTimeData> data = new ArrayList<ElapsedTimeData>(getRegenElapsedTimeEntriesAsc());
        int[] retVals; 
        
        if (data.size() >= MIN_HISTO_DATA_SIZE) {
            final int maxIdx = data.size() - 1;

            Integer[] indexes = getIndexesByPercentile(data.size(), 10, "getRegenElapsedTimesByPercentiles()", true);
            
            retVals = new int[indexes.length];
            int retValPos = 0;
            for (int idx : indexes) {
                idx = Math.max(0, Math.min(maxIdx, idx));
                retVals[retValPos++] = data.get(idx).getElapsedTime();
            }
        } else {
            retVals = new int[0];
        }
        
        return retVals;
    }
    
    /**
     * Mean, median and stddev all read the same cached Stats, so they agree with each other within
     * one TTL window.
     */
    public double getRegenTimeMean() throws IOException, CacheMgrException {
        return getRegenElapsedTimeEntriesStats().getMean();
    }

    public int getRegenTimeMedian() throws IOException, CacheMgrException {
        return getRegenElapsedTimeEntriesStats().getMedian();
    }

    public double getRegenTimeStdDev() throws IOException, CacheMgrException {
        return getRegenElapsedTimeEntriesStats().getStddev();
    }

    /**
     * Each cached regen view has its own retrieval time; resetStats clears every pair so each view
     * refetches independently.
     */
    private long RegenElapsedTimeStatsRetrievalTime = 0;
    private Stats RegenElapsedTimeStats = null;
    private long RegenElapsedTimesOrderByTimeDescRetrievalTime = 0;
    private List<ElapsedTimeData> RegenElapsedTimesOrderByTimeDesc = null;
    private long RegenElapsedTimesAscRetrievalTime = 0;
    private List<ElapsedTimeData> RegenElapsedTimesAsc = null;

    private long RegenElapsedTimeTrendsRetrievalTime = 0;
    private List<ElapsedTimeMovingAverageCell> RegenElapsedTimeTrends = null;

    /**
     * Splits data into at most maxDataCount consecutive buckets; each keeps its last entry's
     * timestamp and elapsed time plus the average over all its entries.
     */
    private List<ElapsedTimeMovingAverageCell> getRegenMovingAverage(List<ElapsedTimeData> data, short maxDataCount) {
        final int dataSize = data.size();
        List<ElapsedTimeMovingAverageCell> mAvg;
        
        // Inputs no larger than maxDataCount give one bucket per entry.
        if (dataSize <= maxDataCount) {
            mAvg = new ArrayList<ElapsedTimeMovingAverageCell>(dataSize);
            for(ElapsedTimeData datum : data) {
                mAvg.add(new ElapsedTimeMovingAverageCell(datum.getTimestamp(), datum.getElapsedTime()));
            }
        } else {
            mAvg = new ArrayList<ElapsedTimeMovingAverageCell>(maxDataCount);
        
            // Buckets hold dataSize / maxDataCount entries and the last remainder buckets one
            // more, e.g. 250 entries in 100 buckets: buckets 0-49 hold 2, 50-98 hold 3, and bucket
            // 99 takes the last 3.
            final int minCount = dataSize / maxDataCount;
            final int remainder = dataSize % maxDataCount;
            final int paddingStartPos = maxDataCount - remainder;
            int start = 0;
            int stop = 0;
            final int maxDataIdx = maxDataCount - 1;
    
            for (int i = 0; i < maxDataCount && stop < dataSize; i++) {
                // The final bucket runs to the end of data so no trailing entry is dropped.
                if (i == maxDataIdx ) {
                    stop = dataSize; 
                } else {
                    stop = (start + minCount);
                    
                    if (paddingStartPos > 0 && i >= paddingStartPos) {
                        stop++;
                    }
                }
                
    
                ElapsedTimeMovingAverageCell cell = new ElapsedTimeMovingAverageCell();
    
                for (int j = start; j < stop; j++) {
                    final ElapsedTimeData datum = data.get(j);
                    cell.add(datum.getTimestamp(), datum.getElapsedTime());
                    // start advances with j, so the next bucket begins exactly where this one
                    // stopped.
                    start++;
                }
                
                mAvg.add(cell);
            }
        }
        
        return mAvg;
    }
    
    private synchronized List<ElapsedTimeMovingAverageCell> getMRIRegenElaspedTimesTrends() {
        if (RegenElapsedTimeTrends == null || RegenElapsedTimeTrends.size() == 0 || System.currentTimeMillis() - RegenElapsedTimeTrendsRetrievalTime > MAX_CACHE_TTL) {
            short maxDataCount = 100;
            // The cached newest-first list is copied before reversing, so the trend runs oldest to
            // newest without reordering the shared list.
            final List<ElapsedTimeData> data = new ArrayList<ElapsedTimeData>(getRegenElapsedTimeEntriesOrderByTimeDesc());
            Collections.reverse(data);
            RegenElapsedTimeTrends = getRegenMovingAverage(data, maxDataCount);
            RegenElapsedTimeTrendsRetrievalTime = System.currentTimeMillis();
            
            if (log.isTraceEnabled()) {
                StringBuilder traceMsg = new StringBuilder(512);
                short pos = 0;
                
                traceMsg.append("MRIRegenElaspedTimesTrends: ");
                
                for (ElapsedTimeMovingAverageCell datum : RegenElapsedTimeTrends) {
                    pos++;
                    traceMsg.append(pos)
                    .append('-')
                    .append(datum.getTimestamp())
                    .append('(')
                    .append(datum.getAverageElapsedTime())
                    .append(pos < maxDataCount ? ")," : ')')
                    ;
                }

                log.trace(traceMsg);
            }
        
        }
        
                
        return (RegenElapsedTimeTrends);
    }
        
    /**
     * Returns the cached list itself; every caller in this class copies it before reordering or
     * keeping it.
     */
    private synchronized List<ElapsedTimeData> getRegenElapsedTimeEntriesOrderByTimeDesc() {
        if (RegenElapsedTimesOrderByTimeDesc == null || RegenElapsedTimesOrderByTimeDesc.size() == 0 || System.currentTimeMillis() - RegenElapsedTimesOrderByTimeDescRetrievalTime > MAX_CACHE_TTL) {
            RegenElapsedTimesOrderByTimeDesc = dbStore.getRegenElapsedTimeEntries();
            // Sorts the freshly fetched list in place, newest timestamp first.
            Collections.sort(RegenElapsedTimesOrderByTimeDesc, ElapsedTimeData.DescendingTimestampComparator);
            RegenElapsedTimesOrderByTimeDescRetrievalTime = System.currentTimeMillis();
        }
        
        return (RegenElapsedTimesOrderByTimeDesc);
    }
    
    private synchronized List<ElapsedTimeData> getRegenElapsedTimeEntriesAsc() {
        if (RegenElapsedTimesAsc == null || RegenElapsedTimesAsc.size() == 0 || System.currentTimeMillis() - RegenElapsedTimesAscRetrievalTime > MAX_CACHE_TTL) {
            // Built from a copy so re-sorting by elapsed time leaves the timestamp-ordered cache
            // untouched.
            RegenElapsedTimesAsc = new ArrayList<ElapsedTimeData>(getRegenElapsedTimeEntriesOrderByTimeDesc());
            Collections.sort(RegenElapsedTimesAsc, ElapsedTimeData.AscendingElapsedTimeComparator);
            RegenElapsedTimesAscRetrievalTime = System.currentTimeMillis();
        }
        
        return (RegenElapsedTimesAsc);
    }
    
    private synchronized Stats getRegenElapsedTimeEntriesStats() {
        // A median of 0 also forces a recompute, so with no data the store is read on every call.
        if (RegenElapsedTimeStats == null || RegenElapsedTimeStats.getMedian() == 0 || System.currentTimeMillis() - RegenElapsedTimeStatsRetrievalTime > MAX_CACHE_TTL) {
            final List<ElapsedTimeData> data = new ArrayList<ElapsedTimeData>(getRegenElapsedTimeEntriesAsc());
            if (data.size() > 0) {
                double[] elapsedTimes = getElapsedTimes(data);
                // Median is the entry at index size/2 of the ascending list, e.g. index 2 (the
                // third) for both 5 and 4 entries.
                final int median = data.get(elapsedTimes.length >> 1).getElapsedTime();
                final double mean = getMean(elapsedTimes);
                final double stddev = getStdDev(mean, elapsedTimes);
                RegenElapsedTimeStats = new Stats(elapsedTimes.length, mean, median, stddev);
            } else {
                // With no regen entries every figure is 0.
                RegenElapsedTimeStats = new Stats(0, 0, 0, 0);
            }
            RegenElapsedTimeStatsRetrievalTime = System.currentTimeMillis();
        }
        
        return (RegenElapsedTimeStats);
    }
    
    
    private static double[] getElapsedTimes(List<ElapsedTimeData> regenElapsedTimes) { 
        double[] values = new double[regenElapsedTimes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = regenElapsedTimes.get(i).getElapsedTime();
        }
        return values;
    }
 
    /**
     * An empty array yields 0 rather than dividing by zero.
     */
    private static double getMean(double[] values) { 
        if(values.length == 0) {
            return 0;
        }
        
        double sum = 0;
        for (double i : values) {
            sum += i;
        }
 
        return sum / values.length;
    }
 
    private static double getStdDev(double mean, double[] values) { 
        if(values.length == 0) {
            return 0;
        }
        
        double sumSqDiffFromMean = 0;
        for (double i : values) {
            double diffFromMean = i - mean;
            sumSqDiffFromMean += diffFromMean * diffFromMean;
        }
 
        // Sample standard deviation dividing by n - 1, e.g. values 2 and 4 with mean 3 give
        // sqrt(2/1), about 1.41.
        return Math.sqrt(sumSqDiffFromMean / (values.length - 1));
    }
    
    
    /**
     * Synchronized on this like the cached getters, so no refresh runs while the caches are being
     * dropped.
     */
    public synchronized void resetStats() throws IOException, CacheMgrException {
        if (log.isTraceEnabled()) {
            log.trace("resetStats");
        }
        
        final long now = System.currentTimeMillis();
        // The store resets its op counts, then records the reset time and removes regen elapsed
        // entries using the same now timestamp, before the local caches are dropped.
        dbStore.resetOpCounts();
        dbStore.setRegenResetTime(now);
        dbStore.removeAllRegenElapsedTimeEntries(now);
        
        //invalidate caches
        cacheCountInfoRetrievalTime = 0;
        // Nulling each value and zeroing its time makes the next getter call query the store.
        cacheCountInfo = null;
        opCountInfoRetrievalTime = 0;
        opCountInfo = null;
        RegenElapsedTimeStatsRetrievalTime = 0;
        RegenElapsedTimeStats = null;
        RegenElapsedTimesOrderByTimeDescRetrievalTime = 0;
        RegenElapsedTimesOrderByTimeDesc = null;
        RegenElapsedTimesAscRetrievalTime = 0;
        RegenElapsedTimesAsc = null;
        RegenElapsedTimeTrendsRetrievalTime = 0;
        RegenElapsedTimeTrends = null;
    }

    
    
    
    
    
    
    
    
    
    /**
     * Moving-average bucket: keeps the most recently added timestamp and elapsed time together
     * with a running integer total and count.
     */
    private final static class ElapsedTimeMovingAverageCell {
        private long timestamp = 0;
        private int elapsedTime = 0;
        private int totalElapsedTime = 0;
        private int count = 0;
        
        public ElapsedTimeMovingAverageCell() {
            super();
        }
        
        public ElapsedTimeMovingAverageCell(long timestamp, int elapsedTime) {
            super();
            add(timestamp, elapsedTime);
        }
        
        public void add(long timestamp, int elapsedTime) {
            this.timestamp = timestamp;
            this.elapsedTime = elapsedTime;
            
            // getAverageElapsedTime divides this total by count with integer truncation, e.g. 5
            // and 6 average to 5.
            totalElapsedTime += elapsedTime;
            count++;
        }
        
        public long getTimestamp() {
            return timestamp;
        }

        public int getElapsedTime() {
            return elapsedTime;
        }

        public int getAverageElapsedTime() {
            // An empty bucket averages to 0.
            return count != 0 ? totalElapsedTime / count : 0;
        }
        
        
        public int getCount() {
            return count;
        }
    }

    /**
     * Holds the count, mean, median and standard deviation computed together in one pass by
     * getRegenElapsedTimeEntriesStats.
     */
    private final static class Stats {
        private int count;
        private double mean;
        private int median;
        private double stddev;
        
        public Stats(int count, double mean, int median, double stddev) {
            super();
            this.count = count;
            this.mean = mean;
            this.median = median;
            this.stddev = stddev;
        }

        public int getCount() {
            return count;
        }

        public double getMean() {
            return mean;
        }

        public int getMedian() {
            return median;
        }

        public double getStddev() {
            return stddev;
        }
    }
}
