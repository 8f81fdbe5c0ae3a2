package com.garderen.hpd.util.concurrent;

import java.io.Serializable;

/**
 * <b>a circular list with independently locked mutatable operation, that is, two insertions
 * may not happen at the same time, but getFilledArray(), size(), and others do not need
 * to acquire the lock to work.
 */

public class ConcurrentCircularList<E> implements Serializable {
  private static final long serialVersionUID = 20080118L;

  private volatile int nextInsertIndex;
  private volatile int size;
  private volatile E[] circularList;

  public ConcurrentCircularList(int paraCapacity) {
    // Capacity must be positive; a zero-length array would make the first add fail on its write.
    if (paraCapacity <= 0) {
      throw new RuntimeException(
          "input capacity value " + paraCapacity + " is not a positive integer");
    }
    size = 0;
    nextInsertIndex = 0;
    circularList = (E[]) (new Object[paraCapacity]);
  }

  public int capacity() {
    return circularList.length;
  }

  public int size() {
    return size;
  }

  public synchronized void add(E paraElement) {
    circularList[nextInsertIndex++] = paraElement;
    // Once full, size stays at capacity and each add overwrites the oldest slot. With capacity 3,
    // four adds leave size 3, slot 0 holding the fourth element and the next index at 1.
    if (size < circularList.length) {
      ++size;
    }
    if (nextInsertIndex == circularList.length) {
      nextInsertIndex = 0;
    }
  }

  public Object[] getFilledArray() {
    Object[] elementData = circularList();
    // read size once so a concurrent add cannot make the copy overrun the result
    int count = size;
    Object[] result = new Object[count];

    // Copies slots 0 to count-1 in slot order, which is not insertion order after wrapping.
    System.arraycopy(elementData, 0, result, 0, count);
    return result;
  }

  public synchronized void clear() {
    size = 0;
    nextInsertIndex = 0;
    // A new array is swapped in, so a reader already holding the old one copies from it
    // undisturbed.
    circularList = (E[]) (new Object[circularList.length]);
  }

  private E[] circularList() {
    return circularList;
  }
}
