package com.garderen.hpd.cache;

import java.io.Serializable;

/**
 * Cache manager MRU request parameters.
 * <br>
 * <br>
 * An MRU query should return the most recently used cache data, 
 * ie, the most recently accessed cached entries. To limit impact on system resources as
 * well as to minimize network traffic, not all of the most recently added cache data may
 * be returned.
 * <br>
 * The {@link #isEnabled} method will be false if MRU should not be attempted.
 * <br>
 * The {@link #isLimitEnabled} method will be true if the request should return a subset of
 * the most recently added data. Additionally, the {@link #getMaxEntries} method can be 
 * used to limit the number of entries returned; the {@link #getMinLastAccessTime} method
 * can be used to limit the entries to those having been accessed no longer ago than a given
 * time in the past. These two methods are effectively independent limits, i.e., iff
 * {@link #isMaxEntriesLimitEnabled} is <code>true</code> 
 * the number of returned entries must be less than or equal to 
 * <code>getMaxEntries()</code>. iff {@link #isMinLastAccessTimeLimitEnabled()} is true,
 * the <code>lastAccessTime</code> of any entry in the result must also be greater than
 * or equal to <code>getMinLastAccessTime()</code>.
 */
public final class MruRequest implements Serializable {
	/** The serialVersionUID */
	private static final long serialVersionUID = 30982755L;
	/** Indicates whether the MRU Request is enabled */
	private final boolean enabled;
	/** The max entries to limit the request. */
	private final int maxEntries;
	/**
	 * The minimum earliest lastAccessTime to minimize the physical file I/Os performed to
	 * obtain the lastAccessTime. This value is inclusive.
	 */
	private final long minLastAccessTime;
	/** The toString needed for dependency traces */
	private final String asString;
	
	/**
	 * Constructor for disabling MRU
	 * @param enabled false to disable MRU support
	 */
	public MruRequest(boolean enabled) {
		// -1 switches off both limits. Any negative value does the same, because the checks are ">
		// -1".
		this(enabled, -1, -1L);
	}
	
	/**
	 * Constructor for setting the maxEntries limit
	 * @param enabled true to enable MRU support
	 * @param maxEntries the maxEntries limit
	 */
	public MruRequest(boolean enabled, int maxEntries) {
		this(enabled, maxEntries, -1L);
	}
	
	/**
	 * Constructor for setting the minLastAccessTime limit
	 * @param enabled true to enable MRU support
	 * @param minLastAccessTime the minLastAccessTime limit
	 */
	public MruRequest(boolean enabled, long minLastAccessTime) {
		this(enabled, -1, minLastAccessTime);
	}
	
	/**
	 * Constructor for setting the maxEntries and minLastAccessTime limits
	 * @param enabled true to enable MRU support
	 * @param maxEntries the maxEntries limit
	 * @param minLastAccessTime the minLastAccessTime limit
	 */
	public MruRequest(boolean enabled, int maxEntries, long minLastAccessTime) {
		this.enabled = enabled;
		this.maxEntries = maxEntries;
		this.minLastAccessTime = minLastAccessTime;
		// Fixed at construction from the getters, so a switched-off limit prints as its default.
		// For example, new MruRequest(true) gives
		// "enabled_maxEntries=2147483647_minLastAccessTime=0". A disabled request prints
		// "disabled" whatever limits it holds.
		this.asString = (enabled) ?
			"enabled_maxEntries=" + getMaxEntries() + "_minLastAccessTime=" + getMinLastAccessTime() :
			"disabled";
	}

	/** @return false if MRU support is disabled */
	public boolean isEnabled() {
		return enabled;
	}
	/** @return true if some form of limit has been applied */
	public boolean isLimitEnabled() {
		// Ignores the enabled flag, so a disabled request can still report limits.
		return (isMaxEntriesLimitEnabled() || isMinLastAccessTimeLimitEnabled());
	}
	/** @return true if maxEntries limit has been applied */
	public boolean isMaxEntriesLimitEnabled() {
		// 0 counts as a real limit and allows no entries at all.
		return maxEntries > -1;
	}
	/** @return if no limit applied, <code>Integer.MAX_VALUE</code>; otherwise, the limit */
	public int getMaxEntries() {
		return isMaxEntriesLimitEnabled() ? maxEntries : Integer.MAX_VALUE;
	}
	/** @return true if minLastAccessTime limit has been applied */
	public boolean isMinLastAccessTimeLimitEnabled() {
		// 0 counts as enabled, yet it filters exactly like no limit, since getMinLastAccessTime()
		// returns 0 either way.
		return minLastAccessTime > -1L;
	}
	/** @return if no limit applied, 0; otherwise, the minimum interesting unix time */
	public long getMinLastAccessTime() {
		return isMinLastAccessTimeLimitEnabled() ? minLastAccessTime : 0L;
	}
	/** @return a representation of this object */
	@Override
	public String toString() {
		return asString;
	}
}
