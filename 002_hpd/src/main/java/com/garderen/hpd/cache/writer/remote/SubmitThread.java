package com.garderen.hpd.cache.writer.remote;

import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.CacheManagerProxy;
import com.garderen.hpd.cache.CacheManagerSet;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.HeaderMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Submits one page to one cache manager of the set. It starts at a random index and goes round the
 * set, leaving proxies already marked down for last. It always releases one semaphore permit when
 * it finishes.
 */
public final class SubmitThread implements Callable<Object> {
    private static final Logger log = Logger.getLogger(SubmitThread.class);
    private static final Logger auditLogger = Logger.getLogger("com.garderen.hpd.audit.cachemgrop");
    /**
     * One generator for the class, seeded once, is shared by every SubmitThread. java.util.Random
     * can be used from several threads.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    // these fields are given as constructor parameters
    private Semaphore semaphore;
    private CacheManagerSet cacheMgrSet;
    /**
     * This set is shared with the caller and changed here: failures add ids to it and
     * second-chance successes remove them.
     */
    private Set<String> downCMProxies; //contains ids of CacheManagerProxies that are down
    private RequestSignature requestSignature;
    private CacheControlParams params;
    private HeaderMap headerMap;
    private byte[] page;
    private SessionId sessionId;
    
    public SubmitThread(Semaphore semaphore, CacheManagerSet cacheMgrSet,
        Set<String> downCMProxies, RequestSignature requestSignature,
        CacheControlParams params, HeaderMap headerMap, byte[] page,
        SessionId sessionId) {
        this.semaphore = semaphore;
        this.cacheMgrSet = cacheMgrSet;
        this.downCMProxies = downCMProxies;
        this.requestSignature = requestSignature;
        this.params = params;
        this.headerMap = headerMap;
        this.page = page;
        this.sessionId = sessionId;
    }

    /**
     * Submits the page to the first cache manager that accepts it, trying
     * those known to be down last. Returns TRUE on success, otherwise throws
     * the first IOException or CacheMgrException met, or returns FALSE.
     */
    public Object call() throws Exception {
        long startTime = System.currentTimeMillis();
        AuditRecord audit = checkAudit();
        
        CacheMgrException cacheMgrException = null;
        IOException ioException = null;
        
        String winner = null; //id of the cacheMgrProxy who succeeded
        int cacheMgrSetSize = cacheMgrSet.size();

        // Pick start index randomly in order to distribute load between
        // multiple cacheMgrs.
        int cmIdx = cacheMgrSetSize > 0 ? random.nextInt(cacheMgrSetSize) : 0;
        
        // This is a snapshot, so proxies marked down during this call are not deferred again in
        // this pass. Proxies that fail here never reach secondChance.
        Set<String> unavailable = new HashSet<String>(downCMProxies);
        List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();

        // The cache name is taken from element 0 only. An empty set audits an empty name.
        String cacheName = cacheMgrSetSize > 0
            ? cacheMgrSet.get(0).getCacheManagerConfigInfo().getCache().getName()
            : "";

        if (audit != null) {
            audit.setTitle("SubmitThread.call");
            if (audit.isDebug()) {
                audit.addDebug("numCacheMgrsPerCache",
                    Integer.toString(cacheMgrSetSize));
            }
        }
        
        //try once with each CacheManagerProxyId
        try {
            // Each index is visited exactly once because cmIdx wraps to 0, even when the start
            // index is not 0.
            for (int i = 0; i < cacheMgrSetSize; i++) {
                CacheManagerProxy cacheMgrProxy = cacheMgrSet.get(cmIdx);
                String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();

                //test this proxy is not already marked down
                if (unavailable.contains(cacheMgrProxyId)) {
                    // A proxy marked down is deferred, not dropped; it is retried only if every
                    // available proxy fails.
                    secondChance.add(cacheMgrProxy);
                    cmIdx++;

                    // re-start from beginning of collection
                    if (cmIdx >= cacheMgrSetSize)
                        cmIdx = 0;

                    continue;
                }
                
                // not known to be down yet: try the proxy
                try {
                    cacheMgrProxy.submit(requestSignature, params, headerMap, page, sessionId);
                    winner = cacheMgrProxyId;
                    break; //out of loop
                } catch (IOException e) {
                    // Marking the proxy down makes later submits defer it. Only the first
                    // exception of each kind is kept for rethrow.
                    reportDownCMProxy(cacheMgrProxyId);
                    if (ioException == null)
                        ioException = e;
                } catch (CacheMgrException e) {
                    reportDownCMProxy(cacheMgrProxyId);
                    if (cacheMgrException == null)
                        cacheMgrException = e;
                } catch (RuntimeException e) {
                    // A RuntimeException is logged but not kept, so if only these occur the result
                    // is FALSE.
                    reportDownCMProxy(cacheMgrProxyId);
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn(e.getMessage(), e);
                    }
                }
                
                cmIdx++;

                // re-start from beginning of collection
                if (cmIdx >= cacheMgrSetSize)
                    cmIdx = 0;
            }
            
            //no proxy succeeded: retry those marked down
            if (winner == null) {
                // Second-chance proxies are retried in the order they were met. A failure here
                // does not report them again, since they are already down.
                for (CacheManagerProxy cacheMgrProxy : secondChance) {
                    try {
                        cacheMgrProxy.submit(requestSignature, params, headerMap, page, sessionId);
                        winner = cacheMgrProxy.getCacheManagerConfigInfo().getName();
                        
                        //Include cacheMgrProxy back into the fold of available proxies
                        //since it did not return error this time around
                        restoreDownCMProxy(winner);
                        break; //out of loop
                    } catch (IOException e) {
                        if (ioException == null)
                            ioException = e;
                    } catch (CacheMgrException e) {
                        if (cacheMgrException == null)
                            cacheMgrException = e;
                    } catch (RuntimeException e) {
                        if (log.isEnabledFor(Level.WARN)) {
                            log.warn(e.getMessage(), e);
                        }
                    }
                }
            }
        } finally {
            //always drop counter below max concurrency
            //regardless of any RuntimeException

            if (audit != null) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                // A null page is audited as length 0.
                audit.addInfo("page.length", page != null ? Integer.toString(page.length) : "0");
                if (winner != null) {
                    audit.addInfo("cacheMgr", winner);
                    audit.addInfo("cache", cacheName);
                    audit.addInfo("SUCCEED");
                } else {
                    audit.addInfo("cache", cacheName);
                    audit.addInfo("FAILED");
                }
                audit.addInfo("elapsedTime", Long.toString(elapsedTime));
                emitAuditRecord(audit);
            }
            // The permit is released after the audit record is emitted.
            semaphore.release();
        }

        // propagate the first IOException, else the first CacheMgrException
        if (winner != null)
            return Boolean.TRUE;
        if (ioException != null)
            throw ioException;
        if (cacheMgrException != null)
            throw cacheMgrException;
        return Boolean.FALSE;
    }

    /**
     * The id goes into the shared set, so other users of that set see this proxy as down.
     */
    private void reportDownCMProxy(String cacheMgrProxyId) {
        if (log.isTraceEnabled()) {
            log.trace("cacheMgrProxy " + cacheMgrProxyId + " is down");
        }
        
        downCMProxies.add(cacheMgrProxyId);
    }
    
    private void restoreDownCMProxy(String cacheMgrProxyId) {
        if (log.isTraceEnabled()) {
            log.trace("cacheMgrProxy " + cacheMgrProxyId + " is back");
        }
        
        downCMProxies.remove(cacheMgrProxyId);
    }
    
    /**
     * Returns null if audit is disabled otherwise an active AuditRecord.
     */
    private static AuditRecord checkAudit() {
        if (auditLogger.isDebugEnabled())
            return new AuditRecord(AuditRecord.Level.DEBUG);
        if (auditLogger.isInfoEnabled())
            return new AuditRecord(AuditRecord.Level.INFO);
        if (log.isDebugEnabled())
            return new AuditRecord(AuditRecord.Level.DEBUG);
        return null;
    }
    
    /**
     * The same record is written to both the audit logger and this class's logger.
     */
    private static void emitAuditRecord(AuditRecord audit) {
        if (audit == null)
            return;
        
        audit.emit(auditLogger);
        audit.emit(log);
    }
}
