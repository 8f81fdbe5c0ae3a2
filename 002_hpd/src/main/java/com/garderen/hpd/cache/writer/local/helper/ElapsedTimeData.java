package com.garderen.hpd.cache.writer.local.helper;

import com.garderen.hpd.util.UUIDFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * helper class to sort the ellapsedTime
 *
 */
public final class ElapsedTimeData
{
  private static final Logger log = Logger.getLogger(ElapsedTimeData.class);
  private final String uuidStr;
  private final int elapsedTime;
  private final UUID uuid;
  private final long timestamp;
  
  /**
   * Computed on first use and then cached; the cached value stays valid because every field it
   * reads is final.
   */
  private Integer hashcode;
  
  /**
   * Comparators ordering by timestamp or by elapsed time
   */
  public static final Comparator<ElapsedTimeData> AscendingTimestampComparator = new TimestampComparator();
  /**
   * The descending orders are the exact reverse of the ascending ones, and equal values still
   * compare as 0.
   */
  public static final Comparator<ElapsedTimeData> DescendingTimestampComparator = Collections.reverseOrder(AscendingTimestampComparator);
  public static final Comparator<ElapsedTimeData> AscendingElapsedTimeComparator = new ElapsedTimeComparator();
  public static final Comparator<ElapsedTimeData> DescendingElapsedTimeComparator = Collections.reverseOrder(AscendingElapsedTimeComparator);
  
  public ElapsedTimeData(final String uuidStr, final int elapsedTime)
  {
    this.elapsedTime = elapsedTime;
    // uuidStr must not be null. It is trimmed before parsing, and the trimmed form is what equals,
    // hashCode and getId use. A malformed UUID throws IllegalArgumentException.
    this.uuidStr = uuidStr.trim();
    this.uuid = UUID.fromString(this.uuidStr);
    // Only version-1 UUIDs carry a time. Any other version gets timestamp 0, so all such entries
    // tie in the timestamp comparators.
    if(this.uuid.version() ==1)
      this.timestamp = UUIDFactory.getUTCTime(this.uuid);
    else
    {
     if (log.isEnabledFor(Level.WARN))
        log.warn("uuidStr '" + uuidStr +"' is not time-based UUID");
      this.timestamp = 0;
    }
  }

  /**
   * getter method for elapsedTime for javabean properties
   * @return elapsedTime
   */
  public int getElapsedTime()
  {
    return this.elapsedTime;
  }

  /**
   * Timestamp is immutable as it cannot be modified
   * @return timestamp
   */
  public long getTimestamp()
  {
    return timestamp;
  }

  /**
   * @return String representation of this private uuid variable
   */
  public String getId()
  {
    return uuidStr;
  }
  
  @Override
  /**
   * Default equals implementation
   * @param o the other object
   * @return boolean if true the two objects are equals else not equal
   */
  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }

    final ElapsedTimeData that = (ElapsedTimeData) o;
    // elapsedTime takes no part in equality, so entries with the same UUID but different elapsed
    // times are equal.
    if (timestamp != that.timestamp)
    {
      return false;
    }
    if (uuidStr != null ? !uuidStr.equals(that.uuidStr) : that.uuidStr != null)
    {
      return false;
    }
    
    return true;
  }
  
  @Override
  /**
   * Retrieve the hashcode of this object
   */
  public int hashCode()
  {
     if (hashcode == null)
      computeHashcode();
    return hashcode;
  }
  
  private void computeHashcode()
  {
    hashcode = (uuidStr != null ? uuidStr.hashCode() : 0);
    // Folds the long timestamp into an int by XOR-ing its high and low 32 bits, then combines it
    // with the usual multiplier 31.
    hashcode = 31*hashcode + (int) (timestamp ^ (timestamp >>> 32));
  }
  
  private static class ElapsedTimeComparator implements Comparator<ElapsedTimeData>
  {
    @Override
    public int compare(ElapsedTimeData o1, ElapsedTimeData o2)
    {
      // Compares instead of subtracting, because 2147483647 - (-1) would overflow to a negative
      // value and invert the order.
      return (o1.elapsedTime > o2.elapsedTime ? 1 :(o1.elapsedTime < o2.elapsedTime ? -1 :0));
    }
  }
  
  private static class TimestampComparator implements Comparator<ElapsedTimeData>
  {
    @Override
    public int compare(ElapsedTimeData o1, ElapsedTimeData o2)
    {
      return (o1.timestamp > o2.timestamp ? 1 :(o1.timestamp < o2.timestamp ? -1 :0));
    }
  } 
}
