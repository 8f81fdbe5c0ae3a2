package com.garderen.hpd.cache;

/**
 * This interface provides access to statistical information about cache reader
 * module operation. The {@link CacheReaderStats} interface adds another method
 * to this basic framework.
 * 
 * The developer wanting to use these statistics directly needs to be aware of
 * two properties:
 * <ul>
 * <li>The statistical data gathered by the cache listener are a snapshot peek.
 * There is no synchronisation and most of the values are values are accessed or
 * modified by different threads.</li>
 * <li>The set of returned statistical attributes is not all-inclusive. There
 * might be a statistical attribute value or interval that cannot be accessed
 * with this interface. Possible values are internally calculated and not always
 * exposed.</li>
 * </ul>
 * 
 */
public interface CacheReaderBasicStats
{
	/**
	 * Returns if the cache reader is running.
	 * 
	 * @return If the cache reader is running.
	 */
	boolean isRunning();

	/**
	 * Number of cached requests.
	 */
	long getRequests();

	/**
	 * Number of cache hits.
	 */
	long getHits();

	/**
	 * Number of cache misses.
	 */
	long getMisses();

	/**
	 * Number of memory cache hits.
	 */
	long getMemoryHits();

	/**
	 * Number of disk cache hits.
	 */
	long getDiskHits();

	/**
	 * Number of entries in memory cache.
	 */
	long getMemoryEntries();

	/**
	 * Bytes of res occupied by memory cache.
	 */
	long getMemoryUsageBytes();

	/**
	 * Number of entries validated and accepted using memory cache.
	 */
	long getMemCacheValidOnLookup();

	/**
	 * Number of entries revalidated on memory check and refreshed.
	 */
	long getMemCacheValidatedOnLookup();

	/**
	 * Number of entries revalidated on memory check, invalidated and replaced
	 * by former cache entry.
	 */
	long getMemCacheRefreshedOnLookup();

	/**
	 * Number of body entries with this body data.
	 */
	long getBodyEntriesWithData();

	/**
	 * Number of bodies that are counted by other body entries because they are
	 * most likely to have the same body content.
	 */
	long getBodyEntriesWithoutData();

	/**
	 * Number of variation entries (checksum based variations of body entries).
	 */
	long getVariationEntries();

	/**
	 * Reset statistical values. If the module is running using this method
	 * might interfere with results.
	 */
	void resetStats();

	/**
	 * Returns module version.
	 * 
	 * @return The module version as a String.
	 */
	String getVersion();
}
