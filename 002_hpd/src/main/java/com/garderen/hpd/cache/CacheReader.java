package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;

import javax.servlet.http.HttpServletRequest;

/**
 * The interface to the cache reader module.
 * 
 * The main CacheReader method is {@link #check}, which can be called to check 
 * if a client requested resource is in the cache and to retrieve the resource
 * from the cache. 
 * 
 */
public interface CacheReader
{
	/**
	 * Checks if this HTTP request is cached.
	 * 
	 * @param req
	 *            The client HTTP request to check.
	 * @return If the HTTP request is cached the <code>BodyEntry</code>
	 *         containing the cached data will be returned. Will return
	 *         <code>null</code> if the content is not cached, the cache has
	 *         not been started or the stethoscope is null.
	 */
	BodyEntry check(HttpServletRequest req) throws HPDException;

	/**
	 * The CacheReader implementation maintains a number of statistics exposed
	 * through the {@link CacheReaderStats} interface. This convenience method
	 * returns the <code>CacheReaderStats</code> for the reader instance on
	 * which it is called.
	 * 
	 * @return The CacheReaderStats instance.
	 */
	CacheReaderStats getStats();

	/**
	 * The revalidation interval specifies the time in milliseconds after which
	 * all entries in the memory cache of this reader instance are revalidated
	 * against the cache's cache writer. An entry might be refreshed or marked
	 * stale during this process.
	 * 
	 * @return The revalidation interval in milliseconds. An interval value
	 *         smaller than 1 switches this feature off.
	 */
	int getRevalidationInterval();

	/**
	 * The revalidation interval specifies the time in milliseconds after which
	 * all entries in the memory cache of this reader instance are revalidated
	 * against the cache's cache writer. An entry might be refreshed or marked
	 * stale during this process.
	 * 
	 * @param revalidationInterval
	 *            The revalidation interval in milliseconds. An interval value
	 *            smaller than 1 switches this feature off.
	 */
	void setRevalidationInterval(int revalidationInterval);

	/**
	 * Determines if this cache reader instance might modify request parameters
	 * to identify resource entries. Deactivating parameter modifications will
	 * disable the cache reader's internal client sessions that track, for
	 * example click ratio data.
	 * 
	 * <b>Note:</b> Parameter modifications must be possible to prefetch
	 * resources.
	 * 
	 * @return <code>true</code> if the reader instance is allowed to modifiy
	 *         parameters, <code>false</code> if not.
	 */
	boolean canTouchParams();

    // stethoscope is that hearing aid thingie that the cache uses to 
    // tap into the server.  needs to be running in order to check the cache
    Stethoscope getStethoscope();
}
