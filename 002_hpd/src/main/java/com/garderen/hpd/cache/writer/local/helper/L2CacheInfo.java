/*
 * Immutable value pairing a timestamp with a size in kilobytes, equal only when both fields match,
 * with four shared comparators for sorting by either field in either direction. The hash is
 * computed once in the constructor and cached, which works because both fields are final.
 */
package com.garderen.hpd.cache.writer.local.helper;

import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings("unchecked")
public final class L2CacheInfo {
  private final long               ts;
  private final int                sizeInKb;
  private final int                hashCode;

  public final static Comparator<L2CacheInfo> AscendingTimestampComparator = new TimestampComparator();
  /**
   * Collections.reverseOrder negates the ascending result, so equal timestamps still compare as 0.
   */
  public final static Comparator<L2CacheInfo> DescendingTimestampComparator = Collections
          .reverseOrder(AscendingTimestampComparator);
  public final static Comparator<L2CacheInfo> AscendingSizeComparator      = new SizeComparator();
  public final static Comparator<L2CacheInfo> DescendingSizeComparator     = Collections
          .reverseOrder(AscendingSizeComparator);

  public L2CacheInfo(long ts, int sizeInKb) {
    this.ts = ts;
    this.sizeInKb = sizeInKb;
    hashCode = getHashCode();
  }

  public long getTimestamp() {
    return this.ts;
  }
  public int getSizeInKb() {
    return this.sizeInKb;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    L2CacheInfo that = (L2CacheInfo) o;

    if (sizeInKb != that.sizeInKb)
      return false;
    if (ts != that.ts)
      return false;

    return true;
  }

  public int hashCode() {
    return hashCode;
  }

  private int getHashCode() {
    // Folds the long timestamp into an int by XORing its high and low halves, then mixes in the
    // size with the usual 31 multiplier; ts 1 and size 4 give 31*1+4 = 35.
    int result = (int) (ts ^ (ts >>> 32));
    result = 31 * result + sizeInKb;
    return result;
  }

  private static class TimestampComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      // Explicit greater/less tests are used instead of subtraction, so widely separated longs
      // cannot overflow into the wrong sign; a non-L2CacheInfo argument throws ClassCastException.
      return (((L2CacheInfo) o1).ts > ((L2CacheInfo) o2).ts) ? 1
              : (((L2CacheInfo) o1).ts < ((L2CacheInfo) o2).ts) ? -1 : 0;
    }
  }

  private static class SizeComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return (((L2CacheInfo) o1).sizeInKb > ((L2CacheInfo) o2).sizeInKb) ? 1
              : ((((L2CacheInfo) o1).sizeInKb < ((L2CacheInfo) o2).sizeInKb) ? -1 : 0);
    }
  }
}
