/*
 * Immutable pairing of an identifier with a time, with comparators that order by time in either
 * direction; it defines no equals or hashCode, so instances compare by identity.
 */
package com.garderen.hpd.cache.writer.local.helper;

import java.util.Collections;
import java.util.Comparator;

public final class PendingPartialCountResetInfo {
  private final String id;
  private final long time;

  public final static Comparator<PendingPartialCountResetInfo> AscendingTimestampComparator = new TimestampComparator();
  public final static Comparator<PendingPartialCountResetInfo> DescendingTimestampComparator = Collections.reverseOrder(AscendingTimestampComparator);

  public PendingPartialCountResetInfo(String id, long time) {
    this.id = id;
    this.time = time;
  }

  public String getId() {
    return this.id;
  }
  public long getTime() {
    return this.time;
  }

  private static class TimestampComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      // Explicit comparisons instead of subtraction keep widely separated longs from overflowing
      // into the wrong sign.
      return (((PendingPartialCountResetInfo)o1).time > ((PendingPartialCountResetInfo)o2).time)? 1
              :(((PendingPartialCountResetInfo)o1).time < ((PendingPartialCountResetInfo)o2).time)? -1 : 0 ;
    }
  }
}
