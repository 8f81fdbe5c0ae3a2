/*
 * Chooses one cache name for a sequence number. It takes the caches whose subscriber status is
 * normal, sorts them and indexes by the sequence modulo their count. Any caller seeing the same
 * caches therefore picks the same one for a given sequence.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.topic.EventTopic;
import com.garderen.hpd.topic.ProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

class RegenerationSelectionStrategy {
  
  private LocalDependencyMgr dependencyMgr;
  private EventTopic et;
  
  RegenerationSelectionStrategy(LocalDependencyMgr dependencyMgr, EventTopic et) {
    this.dependencyMgr = dependencyMgr;
    this.et = et;
  }
  
  public String choose(long seq) throws ProcessingException {
      Set cacheNameSet = dependencyMgr.getCacheNames();
      ArrayList newList = new ArrayList(cacheNameSet.size());
      Iterator it = cacheNameSet.iterator();
      while (it.hasNext()) {
          String cacheName = (String) it.next();
          // only caches whose subscriber status is 0 are candidates
          if (et.getSubscriberStatus(cacheName) == EventTopic.SUBSCRIBER_STATE_NORMAL) {
              newList.add(cacheName);
          }
      }
      // make sure list is sorted so that same cache is always in nth position
      Collections.sort(newList);
      
      // Example: caches [a, b, c] and seq 7 give 7 % 3 = 1, so "b". With no candidates the modulo
      // by zero throws ArithmeticException.
      int idx = (int) (seq % newList.size());
      
      return ((String) newList.get(idx));
  }
}
