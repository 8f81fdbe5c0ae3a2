/*
 * Declares the operations of a cache writer: reporting status, answering a ping with an id, queue
 * health flag and MRU request, submitting content with its signature, control parameters and
 * headers for a session, finalizing or aborting a submission by id, and invalidating an address
 * for update or delete.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.common.Status;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.HeaderMap;

import java.io.IOException;

public interface CacheWriter {
    Status getStatus() throws IOException, CacheMgrException;

    Status ping(long id, boolean healthyEventQueue, MruRequest req) throws IOException, CacheMgrException;

    void submit(final RequestSignature sig, final CacheControlParams ccp, final HeaderMap headers, final byte[] content, final SessionId sid) throws IOException, CacheMgrException;

    boolean finalize(long id, SessionId sessionId) throws IOException, CacheMgrException;

    boolean abort(long id, SessionId sessionId) throws IOException, CacheMgrException;

    void invalidateForUpdate(final long id, final SessionId sessionId, final CacheAddress addr, final boolean responsibleForRegen, final long eventQueueSize) throws CacheMgrException, IOException;

    void invalidateForDelete(final long id, final SessionId sessionId, final CacheAddress addr) throws CacheMgrException, IOException;
}
