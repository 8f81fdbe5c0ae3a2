package com.garderen.hpd.common;

import com.garderen.hpd.cache.MruEntry;

import org.apache.log4j.Logger;

/**
 * Standard implementation of the Status interface
 *
 */
public final class StandardStatus implements Status
{
	/**
	 * Status is Serializable; changing this value breaks reading status objects serialized with
	 * the current value.
	 */
	private static final long serialVersionUID = 6201881798295138903L;

	private static final Logger log = Logger.getLogger(StandardStatus.class);

	private static final int ONLINE_CODE = 1;
	private static final String ONLINE_STR = "ONLINE";
	/**
	 * Shared instances with an empty MRU array, returned whenever no MRU is given.
	 */
	private static final StandardStatus ONLINE_OBJ = new StandardStatus(ONLINE_CODE);

	private static final int OFFLINE_CODE = 2;
	private static final String OFFLINE_STR = "OFFLINE";
	private static final StandardStatus OFFLINE_OBJ = new StandardStatus(OFFLINE_CODE);

	private static final int RECOVERING_CODE = 3;
	private static final String RECOVERING_STR = "RECOVERING";
	private static final StandardStatus RECOVERING_OBJ = new StandardStatus(RECOVERING_CODE);

	private static final int PENDING_CODE = 4;
	private static final String PENDING_STR = "PENDING";
	private static final StandardStatus PENDING_OBJ = new StandardStatus(PENDING_CODE);

	private final int status;
	/**
	 * Holds the caller's array by reference; it is not copied here.
	 */
	private final MruEntry[] mru;

	/**
	 * Creates new instance with the specified state and no MRU
	 */
	private StandardStatus(final int status)
	{
		this.status = status;
		mru = new MruEntry[0];
	}

	/**
	 * Creates new instance with the specified state and MRU
	 */
	private StandardStatus(final int status, final MruEntry mru[])
	{
		this.status = status;
		this.mru = mru;
	}

	/**
	 * Creates new instance with a state from the specified string with no MRU.
	 * The state must be one of: ONLINE, OFFLINE, RECOVERING, PENDING
	 */
	public static StandardStatus getStatus(final String statusStr)
	{
		return getStatus(statusStr, null);
	}

	/**
	 * Creates new instance with a state from the specified string with the specified MRU.
	 * The state must be one of: ONLINE, OFFLINE, RECOVERING, PENDING
	 */
	public static StandardStatus getStatus(final String statusStr, final MruEntry mru[])
	{
		if (ONLINE_STR.equals(statusStr))
		{
			// Only a null array yields the shared instance. An empty array still creates a new
			// instance.
			return (mru == null) ? ONLINE() : new StandardStatus(ONLINE_CODE, mru);
		}
		else if (OFFLINE_STR.equals(statusStr))
		{
			return (mru == null) ? OFFLINE() : new StandardStatus(OFFLINE_CODE, mru);
		}
		else if (RECOVERING_STR.equals(statusStr))
		{
			return (mru == null) ? RECOVERING() : new StandardStatus(RECOVERING_CODE, mru);
		}
		else if (PENDING_STR.equals(statusStr))
		{
			return (mru == null) ? PENDING() : new StandardStatus(PENDING_CODE, mru);
		}

		final String errStr = "Unknown status string: '"+statusStr+"'";
		log.error(errStr);
		// Matching is exact and case-sensitive, so "online" or a null string ends up here and
		// throws.
		throw new RuntimeException(errStr);
	}

	/**
	 * Returns instance of an object with state ONLINE
	 */
	public static StandardStatus ONLINE()
	{
		return ONLINE_OBJ;
	}

	/**
	 * Returns instance of an object with state OFFLINE
	 */
	public static StandardStatus OFFLINE()
	{
		return OFFLINE_OBJ;
	}

	/**
	 * Returns instance of an object with state RECOVERING
	 */
	public static StandardStatus RECOVERING()
	{
		return RECOVERING_OBJ;
	}

	/**
	 * Returns instance of an object with state PENDING
	 */
	public static StandardStatus PENDING()
	{
		return PENDING_OBJ;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOnline()
	{
		return (status == ONLINE_CODE);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOffline()
	{
		return (status == OFFLINE_CODE);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isRecovering()
	{
		return (status == RECOVERING_CODE);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPending()
	{
		return (status == PENDING_CODE);
	}

	/**
	 * {@inheritDoc}
	 */
	public MruEntry[] getMru()
	{
		return mru;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getMruCount()
	{
		return (mru != null) ? mru.length : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getLatestMruAccessTime()
	{
		// The first entry is taken as the latest, so callers must pass the array newest first.
		// Returns 0 when there is no MRU.
		return (getMruCount() > 0) ? mru[0].getLastAccessTime() : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o)
	{
		// Equality compares only the state code and ignores the MRU, so ONLINE() equals any ONLINE
		// status that carries entries.
		if (this == o)
		{
			return true;
		}
		if ((o == null) || (getClass() != o.getClass()))
		{
			return false;
		}

		final StandardStatus that = (StandardStatus) o;
		if (status != that.status)
		{
			return false;
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode()
	{
		// Hashes the state code alone, which keeps hashCode consistent with equals.
		return status;
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString()
	{
		switch (status)
		{
		case ONLINE_CODE:
			return ONLINE_STR;
		case OFFLINE_CODE:
			return OFFLINE_STR;
		case RECOVERING_CODE:
			return RECOVERING_STR;
		case PENDING_CODE:
			return PENDING_STR;
		default:
			// An unknown code prints as OFFLINE, although isOffline() returns false for it.
			return OFFLINE_STR;
		}
	}
}
