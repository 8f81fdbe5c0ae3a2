/*
 * Callback with one no-argument timeout method, registered through Timer.addListener.
 */
package com.garderen.hpd.dependency.local;

public interface TimerListener {
  public void timeout();
}
