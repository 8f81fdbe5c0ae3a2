/*
 * Immutable value holding an entry count and a total size in kilobytes, equal only when both
 * match, with the hash computed once from the final fields.
 */
package com.garderen.hpd.cache.writer.local.helper;

public final class L2CacheRepositoryInfo {
  private final int count;
  private final int sizeInKb;
  private final int hashCode;

  public L2CacheRepositoryInfo(int count, int sizeInKb) {
    this.count = count;
    this.sizeInKb = sizeInKb;
    hashCode = getHashCode();
  }

  public int getCount() {
    return this.count;
  }
  public int getSizeInKb() {
    return this.sizeInKb;
  }

  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    L2CacheRepositoryInfo that = (L2CacheRepositoryInfo) o;

    if (count != that.count)
      return false;
    if (sizeInKb != that.sizeInKb)
      return false;

    return true;
  }

  public int hashCode() {
    return hashCode;
  }

  private int getHashCode() {
    // Count 2 and size 10 give 31*2+10 = 72.
    int result = count;
    result = 31 * result + sizeInKb;
    return result;
  }
}
