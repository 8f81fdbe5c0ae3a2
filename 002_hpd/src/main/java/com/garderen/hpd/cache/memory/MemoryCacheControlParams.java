package com.garderen.hpd.cache.memory;

import com.garderen.hpd.cache.CacheControlParams;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

/**
 * Control params held in memory and mirrored to a param file. save writes the file and restore
 * rereads it once validate finds the in-memory copy stale.
 */
public interface MemoryCacheControlParams extends CacheControlParams
{
	/**
	 * Saves control params to disk.  May be a no-op if the params are already
	 * stored on disk.
	 *
	 * @param includeVersion Tells if the cachemap version should be included
	 * in the cache control params.
	 * @throws IOException If an I/O problem occurs.
	 */
	void save(boolean includeVersion) throws IOException;

	/**
	 * Restores the control params if {@link #validate(Date) validate} indicated
	 * that it was out of date.  A successful restoration must also update the
	 * last-modified time as reported by the param file.
	 *
	 * @param time The effective time of the restore (i.e., time to take to be now,
	 * in case validate was determined to be unneeded, as well as the bar by
	 * which to now be judged for marking a control parameter file as untrustworthy).
	 * @throws IOException If an I/O problem occurs.
	 * @throws ParseException If there is a problem parsing the file.
	 */
	void restore(Date time) throws IOException, ParseException;
}
