/*
 * Contract for a startable, stoppable timer holding TimerListener callbacks.
 */
package com.garderen.hpd.dependency.local;

public interface Timer {

    public abstract void addListener(TimerListener tl);

    public abstract void removeListener(TimerListener tl);

    public abstract void start();
    
    public abstract void shutdown();

}
