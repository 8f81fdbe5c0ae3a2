/*
 * Passes every thread request to HpdThread with one fixed name prefix and daemon flag, so a pool's
 * threads get numbered names.
 */
package com.garderen.hpd.util.concurrent;

import java.util.concurrent.ThreadFactory;

public class HpdThreadFactory implements ThreadFactory {
  private final String poolName;
  private final Boolean daemon;

  public HpdThreadFactory(String poolName, boolean daemon) {
    this.poolName = poolName;
    this.daemon = Boolean.valueOf(daemon);
  }

  public Thread newThread(Runnable r) {
    return new HpdThread(r, this.poolName, this.daemon.booleanValue());
  }
}
