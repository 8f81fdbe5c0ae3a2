/*
 * Declares storage for invalidation sessions keyed by a string session id. A session is registered
 * with a reason type and a generation object, and afterwards its state, progress, timeout and
 * typed data sets can be set and read, moved from one type to another, or cleared. The int and
 * short constants give the codes these methods use.
 */
package com.garderen.hpd.dependency.local;

import com.garderen.hpd.dependency.StoreException;

import java.util.Set;

public interface InvalidationSessionStore {

    /**
     * Session state codes, for setSessionState and as the result of getInvalidationSessionStatus;
     * they form one sequence from 0 to 8.
     */
    final static int CREATED_STATE = 0;
    final static int TRANSFERING_STATE = 1;
    final static int TRANSFER_DONE_STATE = 2;
    final static int COMPUTED_CHANGE_LIST = 3;
    final static int INVALIDATING_FOR_UPDATE_STATE = 4;
    final static int INVALIDATING_FOR_DELETE_STATE = 5;
    final static int COMPLETE_STATE = 6;
    final static int ERROR_STATE = 7;
    final static int UNKNOWN_SESSION = 8;

    /**
     * Reason codes, passed as reasonType to registerNewSession.
     */
    final static int  STANDARD_LARGE_INVALIDATION_FORDELETE = 0;
    final static int  STANDARD_LARGE_INVALIDATION_FORUPDATE = 1;
    final static int  TWO_PHASE_SET_INVALIDATION = 2;

    /**
     * Data type codes, declared as short to match the type parameters of getSessionDataByType and
     * retypeInSession.
     */
    final static short DELETE_DEPENDENCY = 0;
    final static short UPDATE_DEPENDENCY = 1;
    final static short DELETE_INVALIDATION = 2;
    final static short UPDATE_INVALIDATION = 3;
    final static short SET_INVALIDATION = 4;
    final static short CHANGE_LIST = 5; // Standard Change List or details depending on the reason fo the session
    final static short CHANGE_LIST_FORDELETE = 6; //The details of the change list computed for deletion of dependents
    final static short CHANGE_LIST_FORUPDATE = 7;

    /**
     * create a new states state for the session.
     */
    void registerNewSession(String sessionId, int reasonType, Object generation) throws StoreException;

    void setSessionState(String sessionId, int newState) throws StoreException;

    void setSessionProgress(String sessionId, int processed) throws StoreException;

    int getInvalidationSessionStatus(String sessionId) throws StoreException;

    /**
     * The delete flag picks whether the invalidations are stored for delete or for update.
     */
    void addInvalidationsToSession(String sessionId, Set invalidations, boolean delete) throws StoreException;

    void addDependenciesToSession(String sessionId, Set<String> dependencies, boolean delete) throws StoreException;

    void addSetInvalidationsToSession(String sessionId, Set setNames) throws StoreException;

    Set<String> getSessionDataByType(String sessionId, short type);

    /**
     * start and end pick a slice of the invalidations stored for the session, and forDelete picks
     * the delete or the update group.
     */
    Set getInvalidationRangeForSession(String sessionId, int start, int end, boolean forDelete);

    void clearSession(String sessionId) throws StoreException;
    
    void shutdown();

    void addRecoveryListener(RecoveryListener l);

    Object getGenerationForSession(String sessionId) throws StoreException;

    void resetTimeout(String sessionId, int extendedTime) throws StoreException;

    /**
     * Moves the session's data from the fromType code to the toType code.
     */
    void retypeInSession(String sessionId, short fromType, short toType) throws StoreException;


}
