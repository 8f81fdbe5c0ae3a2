package com.garderen.hpd.dependency;

import java.util.Set;

/**
 * Holds invalidation history and registered sessions. Most operations come in pairs, one taking a
 * Session and one taking a session id string. Failures are reported as StoreException, which is a
 * DependencyMgrException. register returns an int id. shutdown and cleanHistoryAndRegistrations
 * declare no checked exceptions.
 */
public interface InvalidationHistoryStore {

	/**
	 * Adds an event to the history of IDs.
	 */
	void addEvent(InvalidationEvent e) throws StoreException;

	/**
	 * returns true if the passed in ID OR the wildcard ID characteristically intersects
	 * with all invalidations back to the time of session creation.
	 */
	boolean intersects(Set<String> dependencyIds, DependencyMgr.Session session)
			throws StoreException;

	/**
	 * returns true if any of the passed in names intersects with any tuple
	 * stored in the store.
	 */
	boolean intersects(Set<String> dependencyIds, long eventSeq)
			throws StoreException;

	/**
	 * Registers an outstanding request context for subsequent dependency
	 * tracking.
	 * 
	 * Returns a unique request context id which is context for as long as the
	 * DependencyMgr exists.
	 */
	int register(DependencyMgr.Session session, boolean preciseRegistrationTime)
			throws StoreException;

	/**
	 * Registers an outstanding request context for subsequent dependency
	 * tracking.
	 * 
	 * Returns a unique request context id which is context for as long as the
	 * DependencyMgr exists.
	 */
	int register(String sessionId) throws StoreException;

	/**
	 * renews activity for the passed in session.
	 */
	void renewRegistration(String sessionId, long eventSeq) throws StoreException;

	/**
	 * Unregisters an outstanding request context as well as all set keys.
	 */
	void unregister(DependencyMgr.Session session) throws StoreException;

	/**
	 * Unregisters an outstanding request context as well as all set keys.
	 */
	void unregister(String sessionId) throws StoreException;

	/**
	 * Returns the current event sequence of the InvalidationHistoryStore.
	 */
	long getCurrentEventSeq() throws StoreException;

	/**
	 * Tells the store to stop all processing and cleanly terminate any
	 * persistence connections/resources, etc.
	 **/
	void shutdown();

	/**
	 * Cleans up all stale history and registration data.
	 */
	void cleanHistoryAndRegistrations();

}
