/*
 * Stands in front of another InvalidationHistoryStore so that many local sessions share a single
 * registration in it. init registers a generated id with the proxied store and starts a daemon
 * timer that renews that registration each lease period. Each renewal uses the lowest starting
 * sequence among local sessions, or the proxied store's current sequence when there are none.
 * Local sessions live in a concurrent map from session to starting sequence, which intersects
 * reads before delegating. getCurrentEventSeq caches the proxied sequence and requeries it at most
 * once per refresh interval. setProxiedStore must be called before init.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.dependency.DependencyMgr;
import com.garderen.hpd.dependency.InvalidationEvent;
import com.garderen.hpd.dependency.InvalidationHistoryStore;
import com.garderen.hpd.dependency.StoreException;
import com.garderen.hpd.util.UUIDGenerator;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

public class ProxyInvalidationHistoryStore implements InvalidationHistoryStore {

  private InvalidationHistoryStore proxiedStore;

  // concurrent map keyed on Session object, value Long eventID
  private Map registrations = new ConcurrentHashMap();

  /**
   * Id generated in init under which this proxy is registered in the proxied store; the renewal
   * task and shutdown reuse it.
   */
  private String myId;
  private final Logger log = Logger.getLogger(getClass());

  /**
   * Lease length returned by the proxied store's register, used as both the first delay and the
   * repeat period in milliseconds for the renewal timer.
   */
  private int registrationLeasePeriod;
  private java.util.Timer registrationRenewTask;

  // at most, the cached value of current sequence
  // will be no older than this many millisecs
  private volatile long lastSequenceRefreshTime = 0;
  private long sequenceRefreshInterval = 500;
  /**
   * Always ten times sequenceRefreshInterval, so 5000 ms with the default of 500; past this age a
   * failed tryLock logs a warning.
   */
  private long sequenceAlarmInterval;
  private volatile long lastSequence;
  /**
   * Lets only one thread requery the proxied sequence; others use tryLock and fall back to the
   * cached value instead of blocking.
   */
  private final Lock seqLock = new ReentrantLock();

  // cache instrumentation
  long hits;
  /**
   * misses counts requeries of the proxied store and hits counts returns of the cached sequence.
   */
  long misses;

  public ProxyInvalidationHistoryStore() {
    sequenceAlarmInterval = 10 * sequenceRefreshInterval;
  }

  public void setProxiedStore(InvalidationHistoryStore proxiedStore) {
    this.proxiedStore = proxiedStore;
  }

  /**
   * Order matters: the id must exist before register, the lease period before the timer, and the
   * final call fills the sequence cache. The timer thread is a daemon, so it does not keep the JVM
   * alive.
   */
  public void init() throws StoreException {
    myId = UUIDGenerator.getUUID();

    registrationLeasePeriod = proxiedStore.register(myId);

    registrationRenewTask = new java.util.Timer(
        "ProxyInvalidationHistoryStore reg renew task", true);
    registrationRenewTask.schedule(new RenewRegistration(),
        registrationLeasePeriod, registrationLeasePeriod);

    // populate the cached sequence
    getCurrentEventSeq();
  }

  public void addEvent(InvalidationEvent event) throws StoreException {
    proxiedStore.addEvent(event);
  }

  /**
   * Works only for sessions added through register; an unknown session throws
   * IllegalArgumentException, otherwise the sequence stored at registration goes to the proxied
   * store.
   */
  public boolean intersects(Set<String> dependencies,
      DependencyMgr.Session session) throws StoreException {

    Long startingId = (Long) registrations.get(session);
    if (startingId == null) {
      throw new IllegalArgumentException("No such session started: "
          + session.getId());
    }

    return proxiedStore.intersects(dependencies, startingId.longValue());
  }

  public boolean intersects(Set dependencies, long startingEventId)
      throws StoreException {
    throw new UnsupportedOperationException("not implemented");
  }

  /**
   * With preciseRegistrationTime the start sequence comes straight from the proxied store;
   * otherwise it is the cached value, which may be older. Registering the same session again
   * replaces its start. The returned lease is Integer.MAX_VALUE.
   */
  public int register(DependencyMgr.Session session, boolean preciseRegistrationTime)
      throws StoreException {
    long seq = 0;
    if (preciseRegistrationTime) {
      seq = proxiedStore.getCurrentEventSeq();
    } else {
      seq = getCurrentEventSeq();
    }
    registrations.put(session, seq);

    return Integer.MAX_VALUE;
  }

  public int register(String sessionId) throws StoreException {
    throw new UnsupportedOperationException("not implemented");
  }

  public void renewRegistration(String sessionId, long newStartEventId)
      throws StoreException {
  }

  public void unregister(DependencyMgr.Session session) throws StoreException {
    registrations.remove(session);
  }

  public void unregister(String sessionId) throws StoreException {
    throw new UnsupportedOperationException("not implemented");
  }

  public long getSequenceRefreshInterval() {
    return sequenceRefreshInterval;
  }

  public void setSequenceRefreshInterval(long sequenceRefreshInterval) {
    this.sequenceRefreshInterval = sequenceRefreshInterval;
    this.sequenceAlarmInterval = 10 * sequenceRefreshInterval;
  }

  /**
   * The timer is cancelled first so no renewal runs after unregistering. Errors are only logged,
   * and a failing unregister skips the proxied shutdown.
   */
  public void shutdown() {
    try {
      if (registrationRenewTask != null) {
        this.registrationRenewTask.cancel();
      }
      this.proxiedStore.unregister(myId);
      this.proxiedStore.shutdown();
    } catch (Exception ex) {
      log.error("Error while trying to shutdown.", ex);
    }
  }

  public void cleanHistoryAndRegistrations() {
    this.proxiedStore.cleanHistoryAndRegistrations();
  }

  /**
   * Example with interval 500: last refresh at t=1000, a call at 1400 (gap 400) returns the cache;
   * at 1600 (gap 600) it requeries if it gets the lock. If it does not, it warns once the gap
   * exceeds 5000 and returns the cache. The initial refresh time of 0 forces the first call to
   * requery.
   */
  public long getCurrentEventSeq() throws StoreException {
    log.debug("getCurrentEventSeq - start");
    long currTime = System.currentTimeMillis();
    long interval = currTime - lastSequenceRefreshTime;

    if (interval > sequenceRefreshInterval) {
      if (seqLock.tryLock()) {
        misses++;
        try {
          log.debug("getCurrentEventSeq - requerying seq");
          lastSequence = proxiedStore.getCurrentEventSeq();
          lastSequenceRefreshTime = currTime;
          return lastSequence;
        } finally {
          seqLock.unlock();
        }
      } else if (interval > sequenceAlarmInterval) {
        log.warn("getCurrentEventSeq - sequence not updated in "
            + interval + " ms; concurrent updater may be stuck");
      }
      log.debug("getCurrentEventSeq - using stale sequence to avoid concurrent update");
    } else {
      log.debug("getCurrentEventSeq - sequence is current");
    }

    hits++;
    return lastSequence;
  }

  /**
   * Returns the lowest starting event ID registered in the system.
   */
  private long getLowestStartingEvent() {
    long lowest = Long.MAX_VALUE;

    // ConcurrentHashMap iteration is weakly consistent, so a session registered during this loop
    // may not be counted.
    for (Iterator it = registrations.values().iterator(); it.hasNext();) {
      Long l = (Long) it.next();
      if (l < lowest) {
        lowest = l.longValue();
      }
    }
    // at this point the lowest event ID will be Long.MAX_VALUE
    // if there are no registrations, so replace it with something
    // more reasonable
    if (lowest == Long.MAX_VALUE) {
      lowest = 0;
    }

    return lowest;
  }

  /**
   * Class used to renew this proxy's registration in the proxied store.
   * Each run renews with the lowest event sequence number currently
   * registered locally, or with the proxied store's current event
   * sequence number if there are no local registrations.
   */
  class RenewRegistration extends TimerTask {

    /**
     * Only StoreException is caught, so a failed renewal is logged and the timer keeps its
     * schedule.
     */
    public void run() {

      try {

        log.debug("Renewing registration for ProxyInvalidationHistoryStore.");

        long newStartEventId;
        
        if (registrations.isEmpty()) {
        	newStartEventId = proxiedStore.getCurrentEventSeq();
        } else {
        	newStartEventId = getLowestStartingEvent();
        }

        if (log.isDebugEnabled()) {
          log.debug("For renew using startingId: " + newStartEventId);
        }

        proxiedStore.renewRegistration(myId, newStartEventId);
      } catch (StoreException ex) {
        log.error("Error while trying to renew registration lease.", ex);
      }
    }
  }

}
