package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.HPDException;

/**
 * Management interface for the dependency manager.
 */
public interface DependencyMgrMBean
{
    /**
     * publish an invalidate for update event
     * @param depend
     * @throws HPDException
     */
    public void invalidateForUpdate(DependencyName depend)
            throws HPDException;

    /**
     * publish an invalidate for delete event for the given dependency
     * @param depend
     * @throws HPDException
     */
    public void invalidateForDelete(DependencyName depend)
            throws HPDException;

    /**
     * number of sessions created since last cache clear
     * @return
     */
    public long getSessionsCreated();

    /**
     * number of sessions that are currently registered
     * @return
     */
    public long getSessionsRegistered();

    /**
     * number of sessions that completed since last cache clear
     * @return
     */
    public long getSessionsClosed();

    /**
     * number of sessions that were invalidated since last cache clear
     * @return
     */
    public long getInvalidatedSessions();

    /**
     * get the average time, in milliseconds used in the completed sessions for session attributes
     * @return
     */
    public long getAverageSessionTime();

    /**
     * get the minimum time, in milliseconds used for completed sessions
     * @return
     */
    public long getMinSessionTime();

    /**
     * get the maximum time, in milliseconds used for completed sessions
     * @return
     */
    public long getMaxSessionTime();

    /**
     * number of invalidate for delete events published
     * @return
     */
    public long getInvalidateDeleteEvents();

    /**
     * number of invalidate for update events published
     * @return
     */
    public long getInvalidateUpdateEvents();

    /**
     * This is a long counter reported next to the invalidate-for-delete and invalidate-for-update
     * event counts. It has no documented reset rule of its own here.
     */
    public long getInvalidateDeleteForCritical();

    /**
     * reset statistics for dependency manager
     *
     */
    public void resetStatistics();

    /**
     * get count of number of events in the page events queue
     */
    public long getPageEventQueueLength();

    /**
     * get the number of errors during database access due to a deadlock
     * @return
     */
    public long getDBDeadlockErrors();
}
