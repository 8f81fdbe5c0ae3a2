package com.garderen.hpd.cache;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

/**
 * Cache Manager MRU entry
 * <br>
 * immutable class used to transport MRU entries from cache manager.
 */
public final class MruEntry implements Serializable {
	/** The serialVersionUID */
	private static final long serialVersionUID = 982452757L;
	/** The cache address */
	private final String address;
	/** The unixtime the cache entry was last accessed. */
	private final long lastAccessTime;
	/** Is this a non-body entry (true) or a cache body (false)? */
	private transient Boolean typeNonBody = false;
	/** The hashcode cache */
	private transient Integer hashCode = null;
	
	/**
	 * Constructor
	 * @param address the address
	 * @param lastAccessTime last access unixtime
	 * @param isTypeBody is the type a cache body?
	 */
	public MruEntry(String address, long lastAccessTime, boolean isTypeBody) {
		this.address = address;
		this.lastAccessTime = lastAccessTime;
		// The flag is stored inverted.
		this.typeNonBody = !isTypeBody;
	}
	
	/**
	 * Constructor
	 * @param address the address
	 * @param lastAccessTime last access unixtime
	 * @param type type flag; null or empty is treated as a cache body
	 */
	public MruEntry(String address, long lastAccessTime, String type) {
		// Only the first character is examined. Null, empty, or TYPE_BODY ('0') means a body, so
		// "01" is a body, and TYPE_VARY ('1') or any other character means non-body.
		this(address, lastAccessTime, (null == type || 0 == type.length() || TYPE_BODY  == type.charAt(0)));
	}
	
	/** @return the address */
	public String getAddress() {
		return address;
	}
	
	/** @return the lastAccessTime */
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	
	/** @return true if this entry is a cache entry body. */
	public boolean isTypeBody() {
		// The flag is transient, so an entry read back from a stream holds null, taken as a body
		// as a null type string is.
		return !Boolean.TRUE.equals(typeNonBody);
	}

	/** @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MruEntry)) {
			return false;
		}
		MruEntry mruEntry = (MruEntry)obj;
		if (lastAccessTime != mruEntry.lastAccessTime) {
			return false;
		}
		// Compares the values; the transient flag is null in an entry read back from a stream.
		if (isTypeBody() != mruEntry.isTypeBody()) {
			return false;
		}
		if (address != null ? !address.equals(mruEntry.address) : mruEntry.address != null) {
			return false;
		}
		return true;
	}

	/** @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		// Computed once and cached, since the fields feeding it are never reassigned after
		// construction.
		if (hashCode == null) {
			int result;
			result = (address != null ? address.hashCode() : 0);
			// Folds the 64-bit time into 32 bits by xoring its halves. For example, 0x1_00000002
			// gives 0x00000002 ^ 0x1 = 3.
			result = 31 * result + (int)(lastAccessTime ^ (lastAccessTime >>> 32));
			result = 31 * result + (isTypeBody() ? 0 : 1);
			hashCode = result;
		}
		return hashCode;
	}

	/** an entry type flag */
	public static final char TYPE_BODY = '0';
	/** an entry type flag */
	public static final char TYPE_VARY = '1';
	
	/** Comparator for least recently accessed first */
	public static final Comparator<MruEntry> AscendingTimeComparator = new MruEntryComparator();
	/** Comparator for most recently accessed first */
	public static final Comparator<MruEntry> DescendingTimeComparator = Collections.reverseOrder(AscendingTimeComparator);

	/** 
	 * Comparator class...not intended to be used publically; see the
	 * {@link #AscendingTimeComparator} and {@link #DescendingTimeComparator} instances.
	 */
	private static class MruEntryComparator implements Comparator<MruEntry> {
		/** Ascending order by lastAccessTime */
		public int compare(MruEntry o1, MruEntry o2) {
			// Explicit comparisons avoid the overflow a long difference cast to int would risk.
			return o1.lastAccessTime > o2.lastAccessTime ? 1 : o1.lastAccessTime < o2.lastAccessTime ? -1 : 0;
		}
	}
}
