package com.garderen.hpd.cache;

import java.io.IOException;
import java.util.Date;

/**
 * Standard MBean interface for CacheStats. Each getX is exposed as a read-only JMX attribute X,
 * and resetStats as an operation.
 */
public interface CacheStatsMBean {
    long getDiskEntries() throws IOException, CacheMgrException;

    long getDiskUsageBytes() throws IOException, CacheMgrException;

    long getSubmittedCount() throws IOException, CacheMgrException;

    long getFinalizedCount() throws IOException, CacheMgrException;

    long getAbortedCount() throws IOException, CacheMgrException;

    long getInvalidatedForDeleteCount() throws IOException, CacheMgrException;

    long getInvalidatedForUpdateCount() throws IOException, CacheMgrException;

    long getRegenCount() throws IOException, CacheMgrException;
    
    long getMRUCount() throws IOException, CacheMgrException;

    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    Date[] getMRULastAccessTimesByPercentiles() throws IOException, CacheMgrException;

    /**
     * Bytes, ordered from smallest to largest entry size. The array is empty below
     * MIN_HISTO_DATA_SIZE samples.
     */
    long[] getDiskEntriesUsageBytesByPercentiles() throws IOException, CacheMgrException;

    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    Date[] getDiskEntriesLastAccessTimesByPercentiles() throws IOException, CacheMgrException;

    int getRegenTimeSize() throws IOException, CacheMgrException;

    //array returned is in descending order last access times from newest to oldest
    //if size < MIN_HISTO_DATA_SIZE an empty results set is returned.
    Date[] getRegenRequestTimesByPercentiles() throws IOException, CacheMgrException;
    
    int[] getMRIRegenElapsedTimes() throws IOException, CacheMgrException;
    
    long[] getMRIRegenFinishTimes() throws IOException, CacheMgrException;
    
    int[] getRegenElapsedTimesByPercentiles() throws IOException, CacheMgrException;
    
    double getRegenTimeMean() throws IOException, CacheMgrException;

    int getRegenTimeMedian() throws IOException, CacheMgrException;
    
    double getRegenTimeStdDev() throws IOException, CacheMgrException;
    
    void resetStats() throws IOException, CacheMgrException;
}
