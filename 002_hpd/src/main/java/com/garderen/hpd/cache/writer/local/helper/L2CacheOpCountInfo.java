/*
 * Holds a count per operation kind and remembers the order in which kinds were first set, so
 * callers can walk them by position from 0 to size()-1.
 */
package com.garderen.hpd.cache.writer.local.helper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class L2CacheOpCountInfo  {
  public enum OP {
    ABORT,
    FINALIZE,
    INVALIDATED_FOR_DELETE,
    INVALIDATED_FOR_UPDATE,
    REGENERATE,
    SUBMIT
  }
  private final List<OP> opStrings = new ArrayList<OP>();
  private final Map<OP, Long>   opCount   = new Hashtable<OP, Long>();

  /** Constructor */
  public L2CacheOpCountInfo() {}

  /**
   * A kind never set, or a null kind, reads as 0.
   */
  public long getCount(OP op) {
    if (op != null) {
      Long val = opCount.get(op);
      if (val != null) return val.longValue();
    }

    return 0;
  }

  public void setCount(OP op, long count) {
    // Only the first set of a kind appends it to the position list, so setting it again changes
    // the count without duplicating it; Hashtable rejects a null kind with NullPointerException.
    if (!opCount.containsKey(op)) opStrings.add(op);
    opCount.put(op, Long.valueOf(count));
  }

  public int size() {
    return opCount.size();
  }

  public OP getOpEnum(int pos) {
    return (pos < 0 || pos >= opStrings.size()) ? null : opStrings.get(pos);
  }

  public static L2CacheOpCountInfo negateCounts(L2CacheOpCountInfo info) {
    L2CacheOpCountInfo antidote = new L2CacheOpCountInfo();
    Set<Map.Entry<OP, Long>> opCounts = info.opCount.entrySet();
    Map.Entry<OP, Long> data = null;
    // Entries arrive in Hashtable order, so positions in the negated copy may differ from the
    // source's first-set order; SUBMIT=3 becomes SUBMIT=-3.
    for (Iterator<Map.Entry<OP, Long>> it = opCounts.iterator(); it.hasNext(); ) {
      data = it.next();
      antidote.setCount(data.getKey(), -(data.getValue().longValue()));
    }

    return antidote;
  }
}
