package com.garderen.hpd.dependency.local;

import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.dependency.InternalDependencySet;
import com.garderen.hpd.dependency.InvalidationHistoryStore;
import com.garderen.hpd.dependency.SessionId;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;

/**
 * Subclasses run one invalidation pass and set done when it is finished. Events go out through the
 * dependency manager in chunks of INVALIDATION_EVENT_CHUNK_SIZE.
 */
public abstract class InvalidationMgr implements Runnable
{
    protected DependencyStore        dependencyStore;
    protected InvalidationHistoryStore      	history;
    protected LocalDependencyMgr  dependencyMgr;
	protected final int INVALIDATION_QUERY_CHUNK_SIZE = 20;
	protected final int INVALIDATION_EVENT_CHUNK_SIZE = 20;
    protected final Logger log = Logger.getLogger(getClass());
    protected SortedSet deleteDeps = null;
    protected SortedSet updateDeps = null;
    protected boolean done = false;
    protected Object generation;
    protected int invalidationsGenerated = 0;
    
    /**
     * Get the number of invalidations that actually were calculated and
     * generated. This doesn't include back recovery of invalidations.
     * @return the number of invalidations generated
     */
    public int getInvalidationsGenerated() {
    	return invalidationsGenerated;
    }
    
	/**
	 * Sends a sets of invalidation events. The events are sent out in one or
	 * more smaller chunk sized by the chunk size parameters.
	 * 
	 * @param depSet Sorted or unsorted. Both are acceptable.
	 * @param delete sends delete or update invaliation events if true.
	 * @throws DependencyMgrException
	 */
    protected void sendInvalidations(DependencySet<DependencyName> depSet, boolean delete, AuditRecord audit) throws DependencyMgrException	{
    		log.debug("Sending invalidation events");
    	    // This drains depSet, so the caller's set is empty afterwards. Each chunk gets a new
    	    // session id. For example, 45 names go out as chunks of 20, 20 and 5 in three
    	    // sessions, adding 45 to invalidationsGenerated.
    	    while( !depSet.isEmpty())	{
    	    	DependencySet<DependencyName> chunkSet = getNextChunk(depSet);
    	        SessionId sessionId = SessionId.newSessionId();
    	        dependencyMgr.sendInvalidationEvents(chunkSet, delete, audit, sessionId);
    	        invalidationsGenerated += chunkSet.size();
    	    }
    	}
	    
	/**
	 * Get next chunk sized to the INVALIDATION_EVENT_CHUNK_SIZE from end of a sorted inSet. Removes the retrieved objects
	 * from the inSet
	 * 
	 * @param inSet unsorted or sorted set of internal fqn of dependencies
	 * @return retrieved chunk sized to the INVALIDATION_EVENT_CHUNK_SIZE from the end
	 */
	protected DependencySet<DependencyName> getNextChunk(DependencySet<DependencyName> inSet)	{
		DependencySet<DependencyName> retSet = new InternalDependencySet<DependencyName>();
		// Names are taken from last(), so the highest-ordered names go first. The critical flag is
		// copied before the name is removed from the source set.
		for( int i = 0; i < INVALIDATION_EVENT_CHUNK_SIZE && inSet.isEmpty() == false; i++ )	{
			DependencyName dep = inSet.last();
			retSet.add(dep);
			if (inSet.isCritical(dep)) retSet.makeCritical(dep);
			inSet.remove(dep);
		}
		return retSet;
	}
    /**
     * Get next chunk sized to chunkSize from end of a sorted inSet. Removes the retrieved objects
     * from the inSet
     * 
     * @param inSet
     * @return
     */
	protected Set<DependencyName> getNextChunk(SortedSet<DependencyName> inSet, int chunkSize)	{
		// The chunk is a HashSet, so the order taken from inSet is not kept within the chunk.
		Set<DependencyName> retSet = new HashSet<DependencyName>();
		for( int i = 0; i < chunkSize && inSet.isEmpty() == false; i++ )	{
			DependencyName dep = inSet.last();
			retSet.add(dep);
			inSet.remove(dep);
		}
		return retSet;
	}

	/**
	 * @return the done
	 */
	boolean isDone() {
		return done;
	}

}
