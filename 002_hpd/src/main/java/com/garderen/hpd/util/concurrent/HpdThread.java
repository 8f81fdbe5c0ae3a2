/*
 * Creates threads whose names carry a sequence number, and keeps static atomic counts, shared by
 * every instance, of threads constructed and threads currently inside run.
 */
package com.garderen.hpd.util.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class HpdThread extends Thread {
  private static final Logger log = Logger.getLogger(HpdThread.class);
  private static final AtomicInteger created = new AtomicInteger();
  private static final AtomicInteger alive = new AtomicInteger();
  private static final String DEFAULT_NAME = "HPDThread";

  public HpdThread(Runnable r, boolean daemon) {
    this(r, DEFAULT_NAME, daemon);
  }

  public HpdThread(Runnable r, String name, boolean daemon) {
    // The number comes from one counter shared by all names, so if this is the third thread
    // created overall and its name is "pool", it becomes "pool-3".
    super(r, name + '-' + created.incrementAndGet());
    setDaemon(daemon);
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    NDC.remove();
  }

  public void run() {
    if (log.isTraceEnabled()) log.trace("Created thread " + getName());
    try {
      alive.incrementAndGet();
      super.run();
    } finally {
      // Runs in finally so the alive count drops even when the Runnable throws.
      alive.decrementAndGet();
      if (log.isTraceEnabled()) log.trace("Exiting thread " + getName());
    }
  }

  public static int getThreadsCreated() {
    return created.get();
  }

  public static int getThreadsAlive() {
    return alive.get();
  }
}
