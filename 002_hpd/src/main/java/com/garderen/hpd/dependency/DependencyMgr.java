package com.garderen.hpd.dependency;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.dependency.local.ScopeMapper;
import com.garderen.hpd.filters.capture.ResponseWrapper;

import java.io.IOException;
import java.util.Date;

/**
 * This Interface is used to represent a DependencyMgr. The
 * <code>DependencyMgr</code>
 * <ul>
 * <li>Returns Sessions to clients to track dependencies used during request
 * processing.
 * <li>Accepts invalidations from sources through the Invalidator interface.
 * <li>Notifies clients specific invalidations.
 * </ul>
 */
public interface DependencyMgr extends Invalidator {

    /**
     * This interface represents a tracking Session for a particular request.
     * The Session is the way that the DependencyMgr affords recording of
     * dependencies associated with the request. Using a checkpoint, the
     * DependencyMgr may elect to purge unreliable dependencies from the
     * Session.
     */
    public interface Session {

        /**
         * Returns an identity for the Session
         */
        public SessionId getId();

        /**
         * Used to determine if any critical dependencies were invalidated
         * during the session.
         */
        public boolean checkpoint() throws DependencyMgrException;

        /**
         * Submits a completed request along with a response of the same request.
         * The manager will attempt to cache this response in a cache for cache
         * system.
         */
        public void submit(RequestSignature sig, CacheControlParams cp,
                ResponseWrapper resp) throws IOException, DependencyMgrException;

        /**
         * Cuts off communication with this session. Causes any listeners to be
         * detatched and no further operations on the Session may be used.
         */
        public void close() throws IOException, DependencyMgrException;

        /**
         * Returns the start time of the Session
         */
        public Date getStartTime();

        /**
         * Sets the start time of the session. Only to be used by the
         * InvalidationEvent framework when the Session needs to be started at
         * some moment in the past relative to the time it is allocated.
         */
        public void setStartTime(Date time);

    }

    /**
     * Allows client to request a Session
     * 
     * @param context
     *            The caching context of the request to be session enabled
     * @return A Session object representing the session you have been granted
     */
    public Session createSession(final CachingContext context)
            throws DependencyMgrException;

    /**
     * Returns a reference to the mapper which transforms Integer scope ids into
     * String scope names and back. The scope name is what is reported by the
     * application when a dependency event is logged. So for example if you use
     * IBX to represent mbean names then you will want the scope name to be
     * IBX.OS or IBX.JVM . The scope id is simply an integer that is
     * interchangable for the scope name. For example in grouping dependencies
     * and sets of dependencies the scope names are replaced by scope ids to
     * reduce the overhead of communication.
     */
    ScopeMapper getScopeMapper();

}
