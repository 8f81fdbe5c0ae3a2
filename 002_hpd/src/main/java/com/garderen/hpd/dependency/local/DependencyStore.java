package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.cache.MruEntry;
import com.garderen.hpd.dependency.StoreException;

import java.util.Collection;
import java.util.Set;

/**
 * The value from getCurrentGeneration is the token to hand to getDependentSets,
 * largeRemovalProcess and recoverInvalidationResults. Calls in one invalidation must share it so
 * they refer to the same generation of the store. getDependentsAndRemove both reads and deletes,
 * so a second call for the same name does not return the same dependents.
 */
public interface DependencyStore {
    /**
     * Add a CachingContext to the dependency store.
     * @param context
     * @throws StoreException
     */
    void addCachingContext(CachingContext context)
            throws StoreException;

    /**
     * Get the calculated set of IDs to invalidate and remove them and their
     * dependencies from the store. Large items are get dependents and remove.
     * @param name
     * @return
     * @throws StoreException
     */
    DependencySet<DependencyName> getDependentsAndRemove(DependencyName name)
            throws StoreException;

    /**
     * Get a generation identifier. This should be passed to the
     * largeRemovalProcess method as well as to the state related methods.
     * @return a generation identifier
     * @throws StoreException
     */
    Object getCurrentGeneration()
            throws StoreException;

    /**
     * Is this a large dependent set.
     * @param depname
     * @return
     */
    boolean isLargeDependentSet(DependencyName depname)
            throws StoreException;

    /**
     * This gets the dependents for each set.
     *
     * @param sets set of set names
     * @param generation the generation identifier
     * @return a set of id names
     * @throws StoreException
     */
    Collection getDependentSets(Set sets, Object generation)
            throws StoreException;

    /**
     * Process large invalidation in the background followed by apply changes
     * to the dependency store, and providing an InvalidationResults object.
     * @param sets set of set names that will make up set
     * @param generation the generation identifier
     * @param sessionId
     * @return the invalidation results
     * @throws StoreException
     */
    InvalidationResults largeRemovalProcess(Set<DependencyName> sets, Object generation, String sessionId)
            throws StoreException;

    /**
     * Recover results for the given sessionId.
     * @param sessionId
     * @return results for the session.
     */
    InvalidationResults recoverInvalidationResults(String sessionId, Object generation);

    /**
     * Sets the last invalidation time for the doc Ids
     * @param objectIds
     * @return
     */
    int addMRUInformation(MruEntry[] objectIds)
           throws StoreException;

    /**
     *
     * Add a set of objectIds to the MRU table.
     * Entries will be by the current time of the database.
     * @param objectIds
     */

    int addMRUInformation(Set<DependencyName> objectIds)
           throws StoreException;

    /**
     * Dump the db to log if debugging is turned on
     */
    void dump();

    /**
     * Prepare the store for shutdown.
     */
    void shutdown();
}
