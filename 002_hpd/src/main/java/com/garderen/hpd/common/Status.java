package com.garderen.hpd.common;

import com.garderen.hpd.cache.MruEntry;

import java.io.Serializable;

/**
 * Object state
 *
 */
public interface Status extends Serializable
{
	/**
	 * Returns true when object is online
	 */
	boolean isOnline();

	/**
	 * Returns true when object is offline
	 */
	boolean isOffline();

	/**
	 * Returns true when object is recovering
	 */
	boolean isRecovering();

	/**
	 * Returns true when object is pending
	 */
	boolean isPending();

	/**
	 * Returns array of MruEntry objects associated with the status object
	 */
	MruEntry[] getMru();

	/**
	 * Returns number of MruEntries associated with the status object
	 */
	int getMruCount();

	/**
	 * Returns latest timestamp associated with the status object
	 */
	long getLatestMruAccessTime();
}
