/*
 * Routes each cache-manager operation for a cache to one of several replica proxies, and sends
 * page submissions to all caches at once. ping, finalize, abort, invalidateForUpdate and
 * invalidateForDelete each pick a start index in the CacheManagerSet and walk the ring once. They
 * stop at the first proxy that answers successfully; proxies found in a snapshot of the shared
 * downCMProxies blacklist are left for a second pass. A failing proxy is added to that blacklist
 * and a proxy that answers again is removed, so the operations and the SubmitThread tasks share
 * one view of which proxies are down. When no proxy succeeds, the exceptions collected along the
 * way are thrown in a fixed order of type, and any AuditRecord built from the logger levels is
 * emitted at the end of the call.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.cache.writer.remote.SubmitThread;
import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.concurrent.HpdThreadFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

/**
 * Every member is static, so the blacklist, the MRU access-time map, the random source and the
 * submit thread pool are shared by all callers of this class in the class loader. Operations on
 * different threads can therefore see each other's blacklist changes while they run.
 */
public final class CacheOperation {
    //a blacklist is used to keep track of down cm proxies
    //rather than pinging all down proxies each time by all threads, choose only some queries
    //to be sent to the down proxy.

    private static final Logger log = Logger.getLogger( CacheOperation.class );
    /**
     * Default logger for audit records. checkAudit() and emitAuditRecord(audit) use it, so its
     * level decides whether submit, finalize, abort and both invalidate methods build a record at
     * all.
     */
    private static final Logger auditLogger = Logger.getLogger(
        "com.garderen.hpd.audit.cachemgrop" );
    /**
     * Used only by ping, so ping audit output can be switched on or off apart from the other
     * operations.
     */
    private static final Logger pingLogger = Logger.getLogger(
        "com.garderen.hpd.audit.ping" );
    
    /**
     * The pool is created lazily by submit and resized to one thread per cache whenever a call
     * sees more caches than it has threads, so its size only ever grows.
     */
    private static ExecutorService submitExecSrv = null;
    /**
     * Holds the thread count of the current submitExecSrv. It is compared against the number of
     * caches in a submit call to decide whether to grow the pool.
     */
    private static int numSubmitThreads = 0;
    
    /**
     * A dedicated lock object that guards creating, growing and reading submitExecSrv together
     * with numSubmitThreads.
     */
    private static final Object CHANGE_SUBMITEXECSRV = new Object();

    /**
     * Holds the config names of proxies whose last call failed. Each operation copies it into a
     * HashSet, and a CopyOnWriteArraySet gives that copy a stable snapshot without a lock while
     * other threads add or remove names. Adding a name twice leaves one entry. The same set
     * instance is passed to every SubmitThread.
     */
    private static final Set<String> downCMProxies = new CopyOnWriteArraySet<String>();
    /**
     * Maps a cache name to the latest MRU access time reported by a ping for that cache. Later
     * pings that ask for an unlimited MRU list use the stored time to build a narrower request.
     * Entries are overwritten and never removed here.
     */
    private static final Map<String, Long> minMruLastAccessTimeMap =
        new ConcurrentHashMap<String, Long>();
    
    /**
     * One Random is shared by all threads; java.util.Random is thread-safe, so concurrent calls
     * only contend on its seed. It chooses start indexes and the one-in-five retry chance for
     * blacklisted proxies.
     */
    private static final Random random = new Random( System.currentTimeMillis() );
    
    /**
     * Both flags are read once when the class loads. Changing the level of this class's logger
     * later does not change these checks, although checkAudit still reads the class logger's debug
     * level live.
     */
    private static final boolean isDebug = log.isDebugEnabled();
    private static final boolean isTrace = log.isTraceEnabled();
    
    /**
     * Returns the first status that is not offline. If every answer was offline, it returns the
     * last status any proxy returned; if no proxy answered, it throws the first IOException, else
     * the first CacheMgrException, else the first RuntimeException. The set must not be empty,
     * since random.nextInt(0) throws IllegalArgumentException before any proxy is tried. Unlike
     * the other operations, a blacklisted proxy may be tried in the first pass.
     */
    public static Status ping(
            final CacheManagerSet cacheMgrSet,
            final long sequenceId,
            final boolean healthyEventQueue,
            MruRequest mruRequest ) throws IOException, CacheMgrException {
        // Every elapsed time below is measured from here, so it includes the time spent on proxies
        // that failed before the one that answered.
        long startTime = System.currentTimeMillis();
        // A null audit means neither the ping logger nor this class's debug logging is on. Every
        // later use of audit is guarded by a null check for that reason.
        AuditRecord audit = checkAudit( pingLogger );
        RuntimeException runtimeException = null;
        IOException ioException = null;
        CacheMgrException cacheMgrException = null;
        Status status = null;
        MruRequest optimizedMruRequest = null;
        String cacheName = "";
        final int cacheMgrSetSize = cacheMgrSet.size();
        // A random start spreads load over the replicas. For example, with 3 proxies and a start
        // of 2 the visiting order is 2, 0, 1.
        int cmIdx = random.nextInt( cacheMgrSetSize );
        // The blacklist is copied once, so the set of proxies deferred in this call stays fixed
        // even when this or another thread reports or restores proxies while the loop runs.
        final Set<String> unavailable = new HashSet<String>( downCMProxies );
        // Collects blacklisted proxies that were skipped in the first pass, in the order they were
        // met around the ring.
        final List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();
        // Filled only when isDebug is set; otherwise the builder stays empty and unused.
        StringBuilder debugMsg = new StringBuilder(256);
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.ping" );
        }
        // A null request is replaced by a disabled MruRequest, so the isEnabled calls that follow
        // never meet null.
        if ( mruRequest == null ) {
            if ( isDebug ) {
                debugMsg.append("ping received null mruRequest object; default to MruRequest(false); ");
            }
            if ( audit != null ) {
                audit.addDebug( "received null mruRequest object; default to MruRequest(false)" );
            }
            
            mruRequest = new MruRequest(false);
        }
        if ( isDebug ) {
            debugMsg.append( "ping sequenceId: " )
                .append( sequenceId )
                .append( ", healthyEventQueue: " )
                .append( healthyEventQueue )
                .append( ", mruRequest: " )
                .append( mruRequest.isEnabled() );
            log.debug( debugMsg );
        }
        // A DEBUG-level record gets the full request details; an INFO-level record skips them.
        if ( audit != null && audit.isDebug() ) {
            audit.addDebug( "sequenceId", Long.toString( sequenceId ));
            audit.addDebug( "healthyEventQueue", Boolean.toString( healthyEventQueue ));
            audit.addDebug( "mruRequest", Boolean.toString( mruRequest.isEnabled() ));
            audit.addDebug( "mruRequest.isLimitEnabled", Boolean.toString( mruRequest.isLimitEnabled() ));
            audit.addDebug( "mruRequest.isMaxEntriesLimitEnabled", Boolean.toString( mruRequest.isMaxEntriesLimitEnabled() ));
            audit.addDebug( "mruRequest.getMaxEntries", Integer.toString( mruRequest.getMaxEntries() ));
            audit.addDebug( "mruRequest.isMinLastAccessTimeLimitEnabled", Boolean.toString( mruRequest.isMinLastAccessTimeLimitEnabled() ));
            audit.addDebug( "mruRequest.getMinLastAccessTime", Long.toString( mruRequest.getMinLastAccessTime() ));
            audit.addDebug( "numCacheMgrsPerCache", Integer.toString( cacheMgrSetSize ));
        }
        // The MRU time map is keyed by the cache name of the first proxy in the set, so every
        // proxy in this set reads and writes the same map entry.
        if ( cacheMgrSet.size() > 0 ) {
            cacheName = cacheMgrSet.get( 0 ).getCacheManagerConfigInfo()
                .getCache().getName();
        }
        // Only an enabled request that carries no limits of its own is narrowed. If an earlier
        // ping stored a latest access time for this cache, an enabled request carrying that time
        // is built in its place. A request that already has limits, or a cache with no stored time
        // yet, keeps the caller's request.
        if ( mruRequest.isEnabled() && ! mruRequest.isLimitEnabled() ) {
            final Long minLastAccessTime = minMruLastAccessTimeMap.get( cacheName );
            if ( minLastAccessTime != null ) {
                if ( audit != null || isTrace ) {
                    String msg = "set MRU request minimum last access time to " +
                        minLastAccessTime;
                    if ( isTrace ) {
                        log.trace( msg );
                    }
                    if ( audit != null ) {
                        audit.addDebug( msg );
                    }
                }
                optimizedMruRequest = new MruRequest( true, minLastAccessTime.longValue() );
            }
        }
        // The caller's request (or the disabled default) is sent unchanged whenever no narrowed
        // request was built above.
        if ( optimizedMruRequest == null ) {
            optimizedMruRequest = mruRequest;
        }
        // The loop runs exactly once per proxy. cmIdx wraps to 0 at the end of the set, so every
        // index is visited once whatever the start.
        for ( int i = 0;i < cacheMgrSetSize; i++ ) {
            final CacheManagerProxy cacheMgrProxy = cacheMgrSet.get( cmIdx );
            final String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();
            boolean prevDownCM = false;

            // A blacklisted proxy gets a one-in-five chance to be tried now. Otherwise it is
            // deferred to the second pass, so most pings skip proxies that are probably down.
            if ( unavailable.contains( cacheMgrProxyId )) {
                if ( ! tryDownCMProxy() ) {
                    secondChance.add( cacheMgrProxy );
                    // The index must be advanced here because continue skips the advance at the
                    // bottom of the loop; without it the next iteration would visit the same proxy
                    // again.
                    if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
                    continue;
                } else {
                    if ( audit != null || isTrace ) {
                        String msg = "cacheMgrProxy " + cacheMgrProxyId +
                            " is given a chance";
                        if ( isTrace ) {
                            log.trace( "ping " + msg );
                        }
                        if ( audit != null ) {
                            audit.addDebug( msg );
                        }
                    }
                }
                // Marks this proxy as taken from the blacklist. A response then removes it from
                // the blacklist, and a further failure does not report it a second time.
                prevDownCM = true;
            }

            try {
                // status keeps the most recent answer, offline or not, so it can serve as the
                // fallback result after both passes.
                status = cacheMgrProxy.ping( sequenceId, healthyEventQueue, optimizedMruRequest );
                // Any returned status, even an offline one, shows the proxy is reachable, so it is
                // restored before the offline check.
                if ( prevDownCM ) {
                    restoreDownCMProxy( cacheMgrProxyId, audit );
                }
                // An offline status does not end the search; the loop moves on to the next proxy,
                // and this status stays as a fallback.
                if ( ! status.isOffline() ) {
                    // The stored time is updated only when MRU was requested and at least one
                    // entry came back. An empty MRU list keeps the earlier stored time, so the
                    // next narrowed request does not lose its lower bound.
                    if ( optimizedMruRequest.isEnabled() && status.getMruCount() > 0 ) {
                        minMruLastAccessTimeMap.put( cacheName, status.getLatestMruAccessTime() );
                    }
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( audit != null || isTrace ) {
                        String msg = "elapsed time: " + elapsedTime + "ms" +
                                "; status=" + status +
                                "; mru requested=" + mruRequest.isEnabled() +
                                "; mruList.leng=" + status.getMruCount();
                        if ( isTrace ) {
                            log.trace( "ping " + msg );
                        }
                        if ( audit != null ) {
                            audit.addDebug( "cacheMgr", cacheMgrProxyId );
                            audit.addDebug( "cache", cacheMgrProxy.getCacheManagerConfigInfo().
                                getCache().getName());
                            audit.addDebug( msg );
                            // Emitted once on this path, to the ping logger and to the class
                            // logger, just before the successful return.
                            emitAuditRecord( audit, pingLogger );
                        }
                    }
                    return status;
                }
            } catch ( IOException e ) {
                // A proxy taken from the blacklist is not reported again when it fails. It is
                // still listed in the shared set unless another thread removed it meanwhile.
                if ( ! prevDownCM ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                }
                // Only the first exception of each type is kept; later failures of the same type
                // are dropped and only counted by their effect on the blacklist.
                if ( ioException == null ) ioException = e;
            } catch ( CacheMgrException e ) {
                if ( ! prevDownCM ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                }
                if ( cacheMgrException == null ) cacheMgrException = e;
            } catch ( RuntimeException e ) {
                if ( ! prevDownCM ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                }
                if ( runtimeException == null ) runtimeException = e;
            }
            // Normal advance with wrap-around, the same as the one taken before continue.
            if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
        } // for (; i < cacheMgrSetSize; i++)

                // The second pass tries the deferred proxies in the order they were skipped. Each
                // is tried once, so a ping can reach every proxy in the set even when all of them
                // are blacklisted. Failures here are not reported, because these proxies were
                // already listed when the snapshot was taken.
                for ( final CacheManagerProxy cacheMgrProxy : secondChance ) {
                    try {
                        status = cacheMgrProxy.ping( sequenceId, healthyEventQueue, optimizedMruRequest );
                        // Restored on any returned status, including an offline one, before the
                        // offline check.
                        restoreDownCMProxy( cacheMgrProxy.getCacheManagerConfigInfo().getName(), audit );
                        if ( ! status.isOffline() ) {
                            if ( optimizedMruRequest.isEnabled() && status.getMruCount() > 0 ) {
                                minMruLastAccessTimeMap.put( cacheName, status.getLatestMruAccessTime() );
                            }
                            long elapsedTime = System.currentTimeMillis() - startTime;
                            if ( audit != null || isTrace ) {
                                String msg = "elapsedTime=[" + elapsedTime + "]" +
                                        "; status=" + status +
                                        "; mru requested=" + mruRequest.isEnabled() +
                                        "; mruList.leng=" + status.getMruCount();
                                if ( isTrace ) {
                                    log.trace( "ping " + msg );
                                }
                                if ( audit != null ) {
                                    audit.addDebug( "cacheMgr", cacheMgrProxy.getCacheManagerConfigInfo().
                                            getName());
                                    audit.addDebug( "cache", cacheMgrProxy.getCacheManagerConfigInfo().
                                            getCache().getName());
                                    audit.addDebug( msg );
                                    emitAuditRecord( audit, pingLogger );
                                }
                            }
                            return status;
                        }
                    } catch ( IOException e ) {
                        if ( ioException == null ) ioException = e;
                    } catch ( CacheMgrException e ) {
                        if ( cacheMgrException == null ) cacheMgrException = e;
                    } catch ( RuntimeException e ) {
                        if ( runtimeException == null ) runtimeException = e;
                    }
                } // for ( final CacheManagerProxy cacheMgrProxy : secondChance )

                // Reached only when no proxy in either pass returned a status that was not
                // offline. The summary still goes to the audit record and the trace log before the
                // method returns or throws.
                long elapsedTime = System.currentTimeMillis() - startTime;
                if ( audit != null || isTrace ) {
                    String msg = "elapsedTime=[" + elapsedTime + "]" +
                            "; status=" + status +
                            "; mru requested=" + mruRequest.isEnabled() +
                            ( (status != null) ? "; mruList.leng=" + status.getMruCount() : "no mruList" );
                    if ( isTrace ) {
                        log.trace( "ping " + msg );
                    }
                    if ( audit != null ) {
                        audit.addInfo( "cacheMgr", "none online or reachable" );
                        audit.addInfo( msg );
                        emitAuditRecord( audit, pingLogger );
                    }
                }

                // Any status a proxy returned, even offline, wins over the exceptions collected,
                // so a caller only sees an exception when no proxy answered at all.
                if ( status != null ) {
                    if ( optimizedMruRequest.isEnabled() && status.getMruCount() > 0 ) {
                        minMruLastAccessTimeMap.put( cacheName, status.getLatestMruAccessTime() );
                    }
                    return status;
                }
                // The order is fixed by type, not by time. For example, if a RuntimeException came
                // first and an IOException later, the IOException is thrown.
                if ( ioException != null ) throw ioException;
                if ( cacheMgrException != null ) throw cacheMgrException;
                if ( runtimeException != null ) throw runtimeException;

                // Fallback when there is neither a status nor a saved exception.
                return StandardStatus.OFFLINE();
    }
    
    /**
     * Sends the page to every cache at once, one SubmitThread task per CacheManagerSet, and
     * returns only after all tasks have released the shared semaphore, or at once when interrupted
     * while waiting. Failures are not rethrown here. The task code receives downCMProxies to mark
     * failed proxies.
     */
    public static void submit(
            final Map cacheManagerSets,
            final RequestSignature signature,
            final CacheControlParams params,
            final HeaderMap headerMap,
            final byte[] page,
            final SessionId sessionId ) throws IOException, CacheMgrException {
        // Elapsed time is measured from here to after the semaphore wait, so it covers all tasks.
        long startTime = System.currentTimeMillis();
        // Uses the general audit logger, unlike ping.
        AuditRecord audit = checkAudit();
        // One task is created per map entry, so this count is both the task count and the thread
        // count the pool needs.
        final int numOfCaches = cacheManagerSets.size();
        
        if ( isDebug ) {
            StringBuilder sb = new StringBuilder(128);
            sb.append( "submit" );
            if ( signature == null ) {
                sb.append( " signature is null" );
            } else {
                sb.append( " signature.getUri(): " ).append( signature.getUri() );
            }
            sb.append(", sessionId: ").append( sessionId );
            log.debug( sb );
        }
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.submit" );
            audit.addInfo( "sessionId", (sessionId != null) ? sessionId.toString() : "null" );
            if ( audit.isDebug() ) {
                if ( signature != null ) {
                    audit.addDebug( "signature.getUri()", signature.getUri() );
                    audit.addDebug( "signature.getKey()", signature.getKey() );
                    audit.addDebug( "signature.getPrimaryAddress()",
                            ((signature.getPrimaryAddress() != null) ?
                                signature.getPrimaryAddress().toString() : "null")
                            );
                    audit.addDebug( "signature.getSecondaryAddress()",
                            ((signature.getSecondaryAddress() != null) ?
                                signature.getSecondaryAddress().toString() : "null")
                            );
                    audit.addDebug( "signature.getRegenUri()", signature.getRegenUri() );
                    audit.addDebug( "signature.getVariationsKey()", signature.getVariationsKey() );
                } else {
                    audit.addDebug( "signature", "null" );
                }
                if ( params != null ) {
                    audit.addDebug( "params.getVersion()", params.getVersion() );
                    audit.addDebug( "params.getExpiration()",
                            ((params.getExpiration() != null) ? params.getExpiration().toString() : "null") );
                    audit.addDebug( "params.getLastModified()",
                            ((params.getLastModified() != null) ? params.getLastModified().toString() : "null") );
                    // Regen policy codes -1, 1 and 0 are shown by name in the audit; any other
                    // value is shown as UNKNOWN.
                    audit.addDebug( "params.getRegenPolicy()",
                            ((params.getRegenPolicy() == -1) ? "REGEN_ALWAYS" :
                            (params.getRegenPolicy() == 1) ? "REGEN_AUTO" :
                            (params.getRegenPolicy() == 0) ? "REGEN_NEVER" :
                            "UNKNOWN")
                    );
                    audit.addDebug( "params.getStalePolicy()", Boolean.toString( params.getStalePolicy() ));
                } else {
                    audit.addDebug( "params", "null" );
                }
                if ( headerMap != null ) {
                    audit.addDebug( "headerMap.getEtag()", headerMap.getEtag() );
                    audit.addDebug( "headerMap.getContentEncoding()", headerMap.getContentEncoding() );
                    audit.addDebug( "headerMap.getContentLength()", Long.toString( headerMap.getContentLength() ));
                    audit.addDebug( "headerMap.getContentType()", headerMap.getContentType() );
                    audit.addDebug( "headerMap.getExpires()", Long.toString( headerMap.getExpires() ));
                    audit.addDebug( "headerMap.getLastModified()", Long.toString( headerMap.getLastModified() ));
                    if ( headerMap.getSetHeaders() != null ) {
                        audit.addDebug( "headerMap.getSetHeaders().size()", Integer.toString( headerMap.getSetHeaders().size() ));
                    } else {
                        audit.addDebug( "headerMap", "null" );
                    }
                    audit.addDebug( "headerMap.hashCode()", Integer.toString( headerMap.hashCode() ));
                    audit.addDebug( "headerMap.hasLastModified()", Boolean.toString( headerMap.hasLastModified() ));
                    audit.addDebug( "headerMap.isCacheable()", Boolean.toString( headerMap.isCacheable() ));
                } else {
                    audit.addDebug( "headerMap", "null" );
                }          
                if ( page == null ) {
                    audit.addDebug( "page", "null" );
                } else {
                    audit.addDebug( "page.length", Integer.toString( page.length ));
                }
                audit.addDebug( "numOfCaches", Integer.toString( numOfCaches ));
            }
        }
        
        // The count is checked under the lock. The pool is grown only when this call
        // has more caches than the current thread count, so that every task in invokeAll can run
        // at the same time.
        final ExecutorService execSrv;
        synchronized ( CHANGE_SUBMITEXECSRV ) {
            if ( numSubmitThreads < numOfCaches ) {
               // The first call with caches creates the pool with one thread per cache. Later
               // growth raises the maximum size before the core size: a ThreadPoolExecutor rejects
               // a core size above its maximum, so this order keeps core at or below maximum at
               // each step. The cast holds because Executors.newFixedThreadPool returns a
               // ThreadPoolExecutor.
               if ( submitExecSrv == null ) {
                   submitExecSrv = Executors.newFixedThreadPool(
                           numOfCaches, new HpdThreadFactory( "HPDSubmitTr", true));
               } else {
                   ((ThreadPoolExecutor) submitExecSrv).setMaximumPoolSize( numOfCaches );
                   ((ThreadPoolExecutor) submitExecSrv).setCorePoolSize( numOfCaches );
               }
               // Recording the new count lets later calls with the same number of caches or fewer
               // skip resizing, so the pool never shrinks.
               numSubmitThreads = numOfCaches;
            }
            // The reference is read inside the same lock that created or resized the pool, so this
            // thread sees the pool together with its current thread count.
            execSrv = submitExecSrv;
        }
        // Sized for exactly one task per cache.
        final Collection<Callable<Object>> submitTasks = 
            new ArrayList<Callable<Object>>(numOfCaches);
        
        //starts negative so that acquiring it blocks until every submit task has released it
        final Semaphore semaphoreForSubmit = new Semaphore(
                -(numOfCaches - 1), true );
        
        // The start value -(n-1) means n releases are needed before one permit exists. With 3
        // caches the semaphore starts at -2 and reaches 1 after three releases, which lets the
        // single acquire in finally pass.
        try {
            // The map is raw, so each value is cast; a value that is not a CacheManagerSet fails
            // here with ClassCastException.
            for ( Object o : cacheManagerSets.values() ) {
                final CacheManagerSet cacheMgrSet = (CacheManagerSet) o;
                
                submitTasks.add(
                    new SubmitThread(
                            semaphoreForSubmit,
                            cacheMgrSet,
                            downCMProxies,
                            signature,
                            params,
                            headerMap,
                            page,
                            sessionId));
            }
            // invokeAll blocks until every task has completed and returns their futures, which are
            // discarded here. An exception thrown inside a task is therefore never seen by this
            // method.
            execSrv.invokeAll( submitTasks );
        } catch ( InterruptedException e ) {
            // The interruption is logged with its stack trace before the semaphore is released and
            // the exception is wrapped.
            log.error( e.getMessage(), e );
            // Cancelled tasks never release the semaphore, so enough permits are released here
            // for the wait in finally to return.
            semaphoreForSubmit.release( numOfCaches );
            // The finally block still runs its wait before this CacheMgrException leaves the
            // method. With n caches the release above adds n permits, so the semaphore is positive
            // even if no task released.
            throw new CacheMgrException( e );
        } finally {
            //wait until all submit tasks have released the semaphore
            if ( isTrace ) log.trace("Waiting for all submit thread(s) to return");
            // acquireUninterruptibly keeps waiting through further interrupts. The method cannot
            // return or throw until a permit exists, on both the normal and the interrupted path.
            semaphoreForSubmit.acquireUninterruptibly();
            long elapsedTime = System.currentTimeMillis() - startTime;
            if ( isTrace ) log.trace("All submit " + (page != null ? page.length : 0) +
                " byte(s) thread(s) total elapsedTime: " + elapsedTime +"ms");
            // The record is emitted in finally, so it is written on both the normal and the
            // interrupted path.
            if ( audit != null ) {
                audit.addInfo( "elapsedTime=[" + elapsedTime + "]" );
                emitAuditRecord( audit );
            }
        }
    }
    
    /**
     * A static method with parameters, so it overloads and does not override Object.finalize(). It
     * returns true at the first proxy that answers true. It returns false if some proxy answered
     * but none said true, and otherwise throws the first saved exception by type. Blacklisted
     * proxies are always deferred to the second pass here, with no random early try. The set must
     * not be empty, or nextInt(0) throws.
     */
    public static boolean finalize(
            final CacheManagerSet cacheMgrSet,
            final long sequenceId,
            final SessionId sessionId ) throws IOException, CacheMgrException {
        long startTime = System.currentTimeMillis();
        AuditRecord audit = checkAudit();
        RuntimeException runtimeException = null;
        IOException ioException = null;
        CacheMgrException cacheMgrException = null;
        Boolean status = null;
        final int cacheMgrSetSize = cacheMgrSet.size();
        // A random start spreads load across replicas, as in ping.
        int cmIdx = random.nextInt( cacheMgrSetSize );
        final Set<String> unavailable = new HashSet<String>( downCMProxies );
        final List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();
        
        if ( isDebug ) {
            log.debug("finalize sequenceId: " + sequenceId + ", sessionId: " + sessionId);
        }
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.finalize" );
            audit.addInfo( "sequenceId", Long.toString( sequenceId ));
            audit.addInfo( "sessionId", ( (sessionId != null) ? sessionId.toString() : "null" ));
            if ( audit.isDebug() ) {
                audit.addDebug( "numCacheMgrsPerCache", Integer.toString( cacheMgrSetSize ));
            }
        }
        for ( int i = 0; i < cacheMgrSetSize; i++ ) {
            final CacheManagerProxy cacheMgrProxy = cacheMgrSet.get( cmIdx );
            final String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();
            
            // Unlike ping, a blacklisted proxy is never tried in the first pass; it always waits
            // for the second pass.
            if ( unavailable.contains( cacheMgrProxyId )) {
                    secondChance.add( cacheMgrProxy );
                    if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
                    continue;
            } else {
                try {
                    // A null return fails at booleanValue and is handled as a RuntimeException
                    // from this proxy, which also blacklists it.
                    status = cacheMgrProxy.finalize( sequenceId, sessionId );
                    // A false answer is not a failure: the proxy stays off the blacklist and the
                    // loop goes on to the next proxy.
                    if ( status.booleanValue() ) {
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        if ( audit != null || isTrace ) {
                            String msg = "elapsedTime=[" + elapsedTime + "]";
                            if ( isTrace ) {
                                log.trace( "finalize " + msg );
                            }
                            if ( audit != null ) {
                                audit.addInfo( "cacheMgr", cacheMgrProxyId );
                                audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                                audit.addInfo( msg );
                                emitAuditRecord( audit );
                            }
                        }
                        return true;
                    }
                } catch ( IOException e ) {
                    // Only proxies missing from the snapshot reach this point, so each failure
                    // here adds a newly failing proxy to the shared blacklist.
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( ioException == null ) ioException = e;
                } catch ( CacheMgrException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( cacheMgrException == null ) cacheMgrException = e;
                } catch ( RuntimeException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( runtimeException == null ) runtimeException = e;
                }
                // Advance with wrap-around after a false answer or a failure.
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            } // else
        } // for ( int i = 0; i < cacheMgrSetSize; i++ )
        
        // The deferred proxies are tried in the order they were skipped. Any call that returns,
        // true or false, takes the proxy off the blacklist; a failure only saves the exception.
        for ( final CacheManagerProxy cacheMgrProxy : secondChance ) {
            try {
                status = cacheMgrProxy.finalize( sequenceId, sessionId );
                // Restored before the answer is checked, so a proxy that answers false is still
                // counted as reachable.
                restoreDownCMProxy( cacheMgrProxy.getCacheManagerConfigInfo().getName(), audit );
                if ( status.booleanValue() ) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( audit != null || isTrace ) {
                        String msg = "elapsedTime=[" + elapsedTime + "]";
                        if ( isTrace ) {
                            log.trace( "finalize " + msg );
                        }
                        if ( audit != null ) {
                            audit.addInfo( "cacheMgr", cacheMgrProxy.getCacheManagerConfigInfo().getName() );
                            audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                            audit.addInfo( msg );
                            emitAuditRecord( audit );
                        }
                    }
                    return true;
                }
            } catch ( IOException e ) {
                if ( ioException == null ) ioException = e;
            } catch ( CacheMgrException e ) {
                if ( cacheMgrException == null ) cacheMgrException = e;
            } catch ( RuntimeException e ) {
                if ( runtimeException == null ) runtimeException = e;
            }
        } // for ( final CacheManagerProxy cacheMgrProxy : secondChance )
        
        // Reached when no proxy in either pass answered true; the audit record is marked FAILED
        // either way.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if ( audit != null || isTrace ) {            
            String msg = "FAILED; elapsedTime=[" + elapsedTime + "]";
            if ( isTrace ) {
                log.trace( "finalize " + msg );
            }
            if ( audit != null ) {
                audit.addInfo( "cacheMgr", "all failed" );
                audit.addInfo( msg );
                emitAuditRecord( audit );
            }
        }
        // A false answer from any proxy wins over the saved exceptions, so the caller gets false
        // rather than an exception.
        if ( status != null ) {
            return false;
        }
        // Thrown by type order: IOException first, then CacheMgrException, then RuntimeException,
        // whatever order they happened in.
        if ( ioException != null ) throw ioException;
        if ( cacheMgrException != null ) throw cacheMgrException;
        if ( runtimeException != null ) throw runtimeException;
        
        // Fallback when there is neither an answer nor a saved exception.
        return false;            
    }

    /**
     * Follows the same two-pass search and result rules as finalize, but calls abort on each
     * proxy: true at the first proxy that answers true, false if any proxy answered, otherwise the
     * first saved exception by type. The set must not be empty.
     */
    public static boolean abort(
            final CacheManagerSet cacheMgrSet,
            final long sequenceId,
            final SessionId sessionId ) throws IOException, CacheMgrException {
        long startTime = System.currentTimeMillis();
        AuditRecord audit = checkAudit();
        RuntimeException runtimeException = null;
        IOException ioException = null;
        CacheMgrException cacheMgrException = null;
        Boolean status = null;
        final int cacheMgrSetSize = cacheMgrSet.size();
        // A random start index, as in finalize.
        int cmIdx = random.nextInt( cacheMgrSetSize );
        final Set<String> unavailable = new HashSet<String>( downCMProxies );
        final List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();
        
        if ( isDebug ) {
            log.debug("abort sequenceId: " + sequenceId + ", sessionId: " + sessionId);
        }
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.abort" );
            audit.addInfo( "sequenceId", Long.toString( sequenceId ));
            audit.addInfo( "sessionId", ( ( sessionId != null ) ? sessionId.toString() : "null" ));
            if ( audit.isDebug() ) {
                audit.addDebug( "numCacheMgrsPerCache", Integer.toString( cacheMgrSetSize ));
            }
        }
        
        for ( int i = 0; i < cacheMgrSetSize; i++ ) {
            final CacheManagerProxy cacheMgrProxy = cacheMgrSet.get( cmIdx );
            final String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();
            
            // A blacklisted proxy is always deferred; it is never tried early.
            if ( unavailable.contains( cacheMgrProxyId )) {
                secondChance.add( cacheMgrProxy );
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
                continue;
            } else {
                try {
                    // A false answer continues the search without blacklisting this proxy; a null
                    // answer fails at booleanValue as a RuntimeException.
                    status = cacheMgrProxy.abort( sequenceId, sessionId );
                    if ( status.booleanValue() ) {
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        if ( audit != null || isTrace ) {
                            String msg = "elapsedTime=[" + elapsedTime + "]";
                            if ( isTrace ) {
                                log.trace( "abort " + msg );
                            }
                            if ( audit != null ) {
                                audit.addInfo( "cacheMgr", cacheMgrProxyId );
                                audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                                audit.addInfo( msg );
                                emitAuditRecord( audit );
                            }
                        }
                        return true;
                    }
                } catch ( IOException e ) {
                    // Each first-pass failure blacklists the proxy for later calls of any
                    // operation.
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( ioException == null ) ioException = e;
                } catch ( CacheMgrException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( cacheMgrException == null ) cacheMgrException = e;
                } catch ( RuntimeException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( runtimeException == null ) runtimeException = e;
                }
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            } // else
        } // for ( int i = 0; i < cacheMgrSetSize; i++ )
        
        // The second pass takes the deferred proxies off the blacklist on any answer, true or
        // false, and saves exceptions without reporting again.
        for ( final CacheManagerProxy cacheMgrProxy : secondChance ) {
            try {
                status = cacheMgrProxy.abort( sequenceId, sessionId );
                // Restored before the answer is checked, so answering false still counts as
                // reachable.
                restoreDownCMProxy( cacheMgrProxy.getCacheManagerConfigInfo().getName(), audit );
                if ( status.booleanValue() ) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( audit != null || isTrace ) {
                        String msg = "elapsedTime=[" + elapsedTime + "]";
                        if ( isTrace ) {
                            log.trace( "abort " + msg );
                        }
                        if ( audit != null ) {
                            audit.addInfo( "cacheMgr", cacheMgrProxy.getCacheManagerConfigInfo().getName() );
                            audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                            audit.addInfo( msg );
                            emitAuditRecord( audit );
                        }
                    }
                    return true;
                }
            } catch ( IOException e ) {
                if ( ioException == null ) ioException = e;
            } catch ( CacheMgrException e ) {
                if ( cacheMgrException == null ) cacheMgrException = e;
            } catch ( RuntimeException e ) {
                if ( runtimeException == null ) runtimeException = e;
            }
        } // for ( final CacheManagerProxy cacheMgrProxy : secondChance )
        
        // Reached when no proxy answered true in either pass.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if ( audit != null || isTrace ) {            
            String msg = "FAILED; elapsedTime=[" + elapsedTime + "]";
            if ( isTrace ) {
                log.trace( "abort " + msg );
            }
            if ( audit != null ) {
                audit.addInfo( "cacheMgr", "all failed" );
                audit.addInfo( msg );
                emitAuditRecord( audit );
            }
        }
        // An answer of false from any proxy is returned in preference to the saved exceptions.
        if ( status != null ) {
            return false;
        }
        // Same type order as the other operations.
        if ( ioException != null ) throw ioException;
        if ( cacheMgrException != null ) throw cacheMgrException;
        if ( runtimeException != null ) throw runtimeException;
        
        return false;
    }
    
    /**
     * Returns as soon as one proxy's call completes without throwing, because there is no answer
     * value to check. If every proxy fails, it throws the first saved IOException, else
     * CacheMgrException, else RuntimeException. When responsibleForRegen is set, the start proxy
     * follows from the sequence id instead of being random.
     */
    public static void invalidateForUpdate( 
            final CacheManagerSet cacheMgrSet,
            final long sequenceId,
            final SessionId sessionId,
            final CacheAddress address,
            final boolean responsibleForRegen,
            final long eventQueueSize ) throws IOException, CacheMgrException {
        long startTime = System.currentTimeMillis();
        AuditRecord audit = checkAudit();
        RuntimeException runtimeException = null;
        IOException ioException = null;
        CacheMgrException cacheMgrException = null;
        final int cacheMgrSetSize = cacheMgrSet.size();
        // The blacklist snapshot fixes which proxies are deferred for the whole call.
        final Set<String> unavailable = new HashSet<String>( downCMProxies );
        final List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();

        if ( isDebug ) {
            log.debug( new StringBuilder( 200 )
                .append("invalidateForUpdate sequenceId: ")
                .append( sequenceId )
                .append(", sessionId: ")
                .append( sessionId )
                .append(", address: ")
                .append( address )
                .append(", responsibleForRegen: ")
                .append( responsibleForRegen )
                .append(", eventQueueSize: ")
                .append( eventQueueSize ));
        }
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.invalidateForUpdate" );
            audit.addInfo( "sequenceId", Long.toString( sequenceId ));
            audit.addInfo( "sessionId", ( ( sessionId != null ) ? sessionId.toString() : "null" ));
            if ( audit.isDebug() ) {                
                audit.addDebug( "address",
                    ( ( address != null ) ? address.toString() : "null" ));
                audit.addDebug( "responsibleForRegen", Boolean.toString( responsibleForRegen ));
                audit.addDebug( "eventQueueSize", Long.toString( eventQueueSize ));
                audit.addDebug( "numCacheMgrsPerCache", Integer.toString( cacheMgrSetSize ));
            }
        }

        // With responsibleForRegen the start index is sequenceId modulo the set size, so the same
        // sequence id always starts at the same proxy. For example, sequenceId 10 with 3 proxies
        // starts at index 1. The remainder is smaller than the size, so the int cast cannot
        // overflow, but a negative sequenceId would give a negative index. Otherwise the start is
        // random, as in the other operations.
        int cmIdx;
        if ( responsibleForRegen ) {
            cmIdx = (int) (sequenceId % cacheMgrSetSize);
        } else {
            cmIdx = random.nextInt( cacheMgrSetSize );
        }

        // Each proxy is visited once; non-blacklisted ones are called now and blacklisted ones are
        // queued for the second pass.
        for ( int i = 0; i < cacheMgrSetSize; i++ ) {
            final CacheManagerProxy cacheMgrProxy = cacheMgrSet.get( cmIdx );
            final String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();

            if ( ! unavailable.contains( cacheMgrProxyId )) {
                try {
                    // Success is simply the absence of an exception; nothing returned by the proxy
                    // is checked.
                    cacheMgrProxy.invalidateForUpdate( sequenceId, sessionId, 
                            address, responsibleForRegen, eventQueueSize );

                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( audit != null || isTrace ) {
                        String msg = "elapsedTime=[" + elapsedTime + "]";
                        if ( isTrace ) {
                            log.trace( "invalidateForUpdate " + msg );
                        }
                        if ( audit != null ) {
                            audit.addInfo( "cacheMgr", cacheMgrProxyId );
                            audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                            audit.addInfo( msg );
                            emitAuditRecord( audit );
                        }
                    }
                    return;
                } catch ( IOException e ) {
                    // The proxy is blacklisted and the search goes on to the next index.
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( ioException == null ) ioException = e;
                } catch ( CacheMgrException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( cacheMgrException == null ) cacheMgrException = e;
                } catch ( RuntimeException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( runtimeException == null ) runtimeException = e;
                }
                // Advance with wrap-around after a failure.
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            } // if ( ! unavailable.contains( cacheMgrProxyId ))
            else {
                // The blacklisted proxy is queued and the index advanced without any call.
                secondChance.add( cacheMgrProxy );
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            }
        } // for ( int i = 0; i < cacheMgrSetSize; i++ )
        
        // The second pass restores a deferred proxy as soon as its call completes and returns;
        // failures only save the exception.
        for ( final CacheManagerProxy cacheMgrProxy : secondChance ) {
            try {
                cacheMgrProxy.invalidateForUpdate( sequenceId, sessionId, 
                    address, responsibleForRegen, eventQueueSize );
                restoreDownCMProxy( cacheMgrProxy.getCacheManagerConfigInfo().getName(), audit );

                long elapsedTime = System.currentTimeMillis() - startTime;
                if ( audit != null || isTrace ) {
                    String msg = "elapsedTime=[" + elapsedTime + "]";
                    if ( isTrace ) {
                        log.trace( "invalidateForUpdate " + msg );
                    }
                    if ( audit != null ) {
                        audit.addInfo( "cacheMgr", cacheMgrProxy.getCacheManagerConfigInfo().getName() );
                        audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                        audit.addInfo( msg );
                        emitAuditRecord( audit );
                    }
                }
                return;
            } catch ( IOException e ) {
                if ( ioException == null ) ioException = e;
            } catch ( CacheMgrException e ) {
                if ( cacheMgrException == null ) cacheMgrException = e;
            } catch ( RuntimeException e ) {
                if ( runtimeException == null ) runtimeException = e;
            }
        } // for ( final CacheManagerProxy cacheMgrProxy : secondChance )

        // Reached only when every first-pass and second-pass call threw.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if ( audit != null || isTrace ) {
            String msg = "FAILED; elapsedTime=[" + elapsedTime + "]";
            if ( isTrace ) {
                log.trace( "invalidateForUpdate " + msg );
            }
            if ( audit != null ) {
                audit.addInfo( "cacheMgr", "all failed" );
                audit.addInfo( msg );
                emitAuditRecord( audit );
            }
        }
        // The method returns normally if nothing was saved, which needs a call that neither
        // returned nor threw.
        if ( ioException != null ) throw ioException;
        if ( cacheMgrException != null ) throw cacheMgrException;
        if ( runtimeException != null ) throw runtimeException;
    }
    
    /**
     * Uses the same two-pass search as invalidateForUpdate, but always starts at a random index.
     * It returns at the first proxy whose call does not throw and otherwise throws the first saved
     * exception by type order.
     */
    public static void invalidateForDelete( 
            final CacheManagerSet cacheMgrSet,
            final long sequenceId,
            final SessionId sessionId,
            final CacheAddress address ) throws IOException, CacheMgrException {
        long startTime = System.currentTimeMillis();
        AuditRecord audit = checkAudit();
        RuntimeException runtimeException = null;
        IOException ioException = null;
        CacheMgrException cacheMgrException = null;
        final int cacheMgrSetSize = cacheMgrSet.size();
        // A random start index; the set must not be empty, since nextInt(0) throws.
        int cmIdx = random.nextInt( cacheMgrSetSize );
        final Set<String> unavailable = new HashSet<String>( downCMProxies );
        final List<CacheManagerProxy> secondChance = new ArrayList<CacheManagerProxy>();
        
        if ( isDebug ) {
            log.debug( new StringBuilder( 100 )
                .append("invalidateForDelete sequenceId: ")
                .append( sequenceId )
                .append(", sessionId: ")
                .append( sessionId )
                .append(", address: ")
                .append( address ));
        }
        if ( audit != null ) {
            audit.setTitle( "CacheOperation.invalidateForDelete" );
            audit.addInfo( "sequenceId", Long.toString( sequenceId ));
            audit.addInfo( "sessionId", ( ( sessionId != null ) ? sessionId.toString() : "null" ));
            if ( audit.isDebug() ) {                
                audit.addDebug( "address",
                    ( ( address != null ) ? address.toString() : "null" ));
                audit.addDebug( "numCacheMgrsPerCache", Integer.toString( cacheMgrSetSize ));
            }
        }
        
        // One visit per proxy, wrapping at the end of the set.
        for ( int i = 0; i < cacheMgrSetSize; i++ ) {
            final CacheManagerProxy cacheMgrProxy = cacheMgrSet.get( cmIdx );
            final String cacheMgrProxyId = cacheMgrProxy.getCacheManagerConfigInfo().getName();
            
            if ( ! unavailable.contains( cacheMgrProxyId )) {
                try {
                        // Completing without an exception counts as success and ends the call.
                        cacheMgrProxy.invalidateForDelete( sequenceId, sessionId, address );
                        
                        long elapsedTime = System.currentTimeMillis() - startTime;
                        if ( audit != null || isTrace ) {
                            String msg = "elapsedTime=[" + elapsedTime + "]";
                            if ( isTrace ) {
                                log.trace( "invalidateForDelete " + msg );
                            }
                            if ( audit != null ) {
                                audit.addInfo( "cacheMgr", cacheMgrProxyId );
                                audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                                audit.addInfo( msg );
                                emitAuditRecord( audit );
                            }
                        }
                        return;
                } catch ( IOException e ) {
                    // The failing proxy is blacklisted for all later operations.
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( ioException == null ) ioException = e;
                } catch ( CacheMgrException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( cacheMgrException == null ) cacheMgrException = e;
                } catch ( RuntimeException e ) {
                    reportDownCMProxy( cacheMgrProxyId, audit );
                    if ( runtimeException == null ) runtimeException = e;
                }
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            } // if ( ! unavailable.contains( cacheMgrProxyId ))
            else {
                // The blacklisted proxy is deferred, and the index moves on without a call.
                secondChance.add( cacheMgrProxy );
                if ( ++cmIdx >= cacheMgrSetSize ) cmIdx = 0;
            }
        } // for ( int i = 0; i < cacheMgrSetSize; i++ )
        
        // The deferred proxies are retried in skip order; the first one whose call returns is
        // restored and ends the method.
        for ( final CacheManagerProxy cacheMgrProxy : secondChance ) {
            try {
                    cacheMgrProxy.invalidateForDelete( sequenceId, sessionId, address );
                    restoreDownCMProxy( cacheMgrProxy.getCacheManagerConfigInfo().getName(), audit );
                    
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    if ( audit != null || isTrace ) {
                        String msg = "elapsedTime=[" + elapsedTime + "]";
                        if ( isTrace ) {
                            log.trace( "invalidateForDelete " + msg );
                        }
                        if ( audit != null ) {
                            audit.addInfo( "cacheMgr", cacheMgrProxy.getCacheManagerConfigInfo().getName() );
                            audit.addInfo( "cache", cacheMgrProxy.getCacheManagerConfigInfo().getCache().getName() );
                            audit.addInfo( msg );
                            emitAuditRecord( audit );
                        }
                    }
                    
                    return;
            } catch ( IOException e ) {
                if ( ioException == null ) ioException = e;
            } catch ( CacheMgrException e ) {
                if ( cacheMgrException == null ) cacheMgrException = e;
            } catch ( RuntimeException e ) {
                if ( runtimeException == null ) runtimeException = e;
            }
        } // for ( final CacheManagerProxy cacheMgrProxy : secondChance )
        
        // Reached only after every proxy in both passes has thrown.
        long elapsedTime = System.currentTimeMillis() - startTime;
        if ( audit != null || isTrace ) {
            String msg = "FAILED; elapsedTime=[" + elapsedTime + "]";
            if ( isTrace ) {
                log.trace( "invalidateForDelete " + msg );
            }
            if ( audit != null ) {
                audit.addInfo( "cacheMgr", "all failed" );
                audit.addInfo( msg );
                emitAuditRecord( audit );
            }
        }
        // Exceptions are thrown in type order, not in the order they occurred.
        if ( ioException != null ) throw ioException;
        if ( cacheMgrException != null ) throw cacheMgrException;
        if ( runtimeException != null ) throw runtimeException;        
    }
    
    /**
     * Adds the proxy name to the shared blacklist so that later calls of any operation defer it.
     * Adding a name already listed leaves the set unchanged, though the message is still logged or
     * audited.
     */
    private static void reportDownCMProxy( final String cacheMgrProxyId, final AuditRecord audit ) {
        if ( audit != null || isTrace ) {
            String msg = "cacheMgrProxy " + cacheMgrProxyId + " is down";
            if ( isTrace ) {
                log.trace( msg );
            }
            if ( audit != null ) {
                audit.addInfo( msg );
            }
        }
        downCMProxies.add( cacheMgrProxyId );
    }
    
    /**
     * Removes the name from the shared blacklist so the first pass of later calls tries it again.
     * Removing a name not listed changes nothing, but the "is back" message is still written.
     */
    private static void restoreDownCMProxy( final String cacheMgrProxyId, final AuditRecord audit ) {
        if ( audit != null || isTrace ) {
            String msg = "cacheMgrProxy " + cacheMgrProxyId + " is back";
            if ( isTrace ) {
                log.trace( msg );
            }
            if ( audit != null ) {
                audit.addInfo( msg );
            }
        }
        downCMProxies.remove( cacheMgrProxyId );
    }
    
    /**
     * nextInt(5) yields one of five values and only 0 passes, so a blacklisted proxy is tried in
     * ping's first pass about one time in five.
     */
    private static boolean tryDownCMProxy() {
        // 20% chance to give it a try
        return ( random.nextInt( 5 ) == 0 ) ? true : false;
    }

    /**
     * Builds the record for every operation except ping, from the general audit logger.
     */
    private static AuditRecord checkAudit() {
        return checkAudit( auditLogger );
    }

    /**
     * Picks the record level: DEBUG if the given logger is at debug, else INFO if it is at info,
     * else DEBUG again when this class's logger is at debug. Otherwise it returns null, and
     * callers then skip all audit work. For example, an audit logger at INFO with class debug on
     * still gives an INFO record, because the logger's own level is checked first.
     */
    private static AuditRecord checkAudit( final Logger logger ) {
        if ( logger.isDebugEnabled() ) {
            return new AuditRecord( AuditRecord.Level.DEBUG );
        } else if ( logger.isInfoEnabled() ) {
            return new AuditRecord( AuditRecord.Level.INFO );
        } else if ( log.isDebugEnabled() ) {
            return new AuditRecord( AuditRecord.Level.DEBUG );
        }
        return null;
    }

    /**
     * Emits to the general audit logger, and also to the class logger through the two-argument
     * form.
     */
    private static void emitAuditRecord( final AuditRecord audit ) {
        emitAuditRecord( audit, auditLogger );
    }

    /**
     * A null record is ignored, so callers can pass the result of checkAudit without their own
     * check. Otherwise the same record is written twice: once to the given logger and once to this
     * class's logger.
     */
    private static void emitAuditRecord( final AuditRecord audit, final Logger logger ) {
        if ( audit == null ) return;
        audit.emit( logger );
        audit.emit( log );
    }
    
}
