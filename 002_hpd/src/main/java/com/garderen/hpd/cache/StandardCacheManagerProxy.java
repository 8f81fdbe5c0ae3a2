/*
 * Forwards every cache manager operation over HTTP to a remote cache manager, using a Spring HTTP
 * invoker stub built once in the constructor from the configuration info. Each operation writes an
 * optional trace line tagged with the cache manager name and then hands its arguments unchanged to
 * the stub, so the remote side does all the work and decides the result. Only ping turns a failed
 * connection into an offline status; every other method passes remote failures back to its caller.
 * Equality and hash code both rest on the cache manager name, so instances can serve as keys in
 * hash-based collections.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.common.StandardStatus;
import com.garderen.hpd.common.Status;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Protocol;
import com.garderen.hpd.dependency.SessionId;
import com.garderen.hpd.util.HeaderMap;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springframework.remoting.httpinvoker.CommonsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

/**
 * A simple implementation of a CacheManagerProxy.
 * This class simply forwards requests to another CacheManagerProxy through remote proxy.
 */
public final class StandardCacheManagerProxy implements CacheManagerProxy
{
    /** Logging */
    private static final Logger log = Logger.getLogger(StandardCacheManagerProxy.class);
   /** Default HTTP servlet that responds to cache manager stub invocations */
   private static final String DEF_CACHE_MANAGER_SERVLET = "/remoting/CacheWriter-httpinvoker";

   /* Cache manager configuration info */
   private CacheManagerConfigInfo cacheMgrInfo = null;
   /* Cache manager proxy */
   private CacheManagerProxy cacheMgrProxy = null;

   /**
    * The config info must not be null, because the URL building below dereferences it even when
    * debug logging is off. The stub is built here, so every later call reuses one stub and one
    * service URL.
    */
   public StandardCacheManagerProxy(CacheManagerConfigInfo cacheMgrInfo) throws Exception
   {
      this.cacheMgrInfo = cacheMgrInfo;

      if (log.isDebugEnabled())
         log.debug("Creating new cache manager proxy for " + this.cacheMgrInfo.getName());

      // The URL is protocol, host name, port and fixed servlet path; for example, a host named cm1
      // on port 8080 gives the protocol string, then
      // "://cm1:8080/remoting/CacheWriter-httpinvoker".
      StringBuilder serviceUrl = new StringBuilder(128);
      serviceUrl.append(Protocol.toString(this.cacheMgrInfo.isSecure()));
      serviceUrl.append("://");
      serviceUrl.append(this.cacheMgrInfo.getDmAliasHost().getHostName());
      serviceUrl.append(':');
      serviceUrl.append(this.cacheMgrInfo.getDmAliasPort());
      serviceUrl.append(DEF_CACHE_MANAGER_SERVLET);

      //create a HttpInvoker proxy for the CacheManagerProxy
      HttpInvokerProxyFactoryBean proxyFactory = new HttpInvokerProxyFactoryBean();
      proxyFactory.setServiceUrl(serviceUrl.toString());
      // Spring requires the service interface before afterPropertiesSet, and the returned object
      // is cast to it below.
      proxyFactory.setServiceInterface(CacheManagerProxy.class);
      // The Commons executor sends invocations through Jakarta Commons HttpClient instead of the
      // plain JDK URL connection executor.
      proxyFactory.setHttpInvokerRequestExecutor(new CommonsHttpInvokerRequestExecutor());
      // This call builds the underlying proxy from the URL, interface and executor set above;
      // getObject depends on it, so it must stay after all setters.
      proxyFactory.afterPropertiesSet();

      // The returned object is a dynamic proxy, and each call on it is serialized and posted to
      // the service URL.
      this.cacheMgrProxy = ((CacheManagerProxy) proxyFactory.getObject());
   }

   public CacheManagerConfigInfo getCacheManagerConfigInfo()
   {
      return this.cacheMgrInfo;
   }

   /**
    * Like every delegating method here, the trace check guards the string concatenation so nothing
    * is built when tracing is off, and the stub call then blocks until the remote answer arrives.
    */
   public String getVersion() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getVersion");

      return this.cacheMgrProxy.getVersion();
   }
   
   public Status getStatus() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getStatus");

      return this.cacheMgrProxy.getStatus();
   }

   public String getStatusString() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getStatusString");

      return this.cacheMgrProxy.getStatusString();
   }

   public boolean setOnline() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " setOnline");

      return this.cacheMgrProxy.setOnline();
   }

   public boolean setOffline() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " setOffline");

      return this.cacheMgrProxy.setOffline();
   }

   /**
    * The flag is passed through unchanged; whether the remote manager goes online after recovery
    * is decided on the remote side.
    */
   public boolean finishManualRecovery(boolean setOnline) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " finishManualRecovery(" + setOnline + ')');

      return this.cacheMgrProxy.finishManualRecovery(setOnline);
   }

   /**
    * When tracing is enabled, mruRequest must not be null, because its toString is called for the
    * log line.
    */
   public Status ping(long sequenceId, boolean healthyEventQueue, MruRequest mruRequest) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " ping sequenceId/healthyEventQueue/mruRequest=" + sequenceId + '/' + healthyEventQueue + '/' + mruRequest.toString());

      try
      {
         // A connection failure surfaces from the stub as Spring's unchecked
         // RemoteConnectFailureException, not as the declared IOException.
         return this.cacheMgrProxy.ping(sequenceId, healthyEventQueue, mruRequest);
      }
      catch (RemoteConnectFailureException ex)
      {
         // Only the message is logged, at warn level, so an unreachable manager does not fail the
         // caller's ping cycle.
         log.warn(ex.getMessage());
         // Reporting OFFLINE lets the caller treat an unreachable manager as offline; other remote
         // errors are not caught and still propagate.
         return StandardStatus.OFFLINE();
      }
   }

   /**
    * The page bytes and header map are serialized with the rest of the invocation, so the request
    * body grows with the page size.
    */
   public void submit(RequestSignature requestSignature, CacheControlParams params, HeaderMap headerMap, byte[] page, SessionId sessionId)
       throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " submit sessionId=" + sessionId);

      this.cacheMgrProxy.submit(requestSignature, params, headerMap, page, sessionId);
   }

   /**
    * Paired with abort through the same sequenceId and sessionId; the returned boolean comes
    * straight from the remote manager.
    */
   public boolean finalize(long sequenceId, SessionId sessionId) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " finalize sequenceId/sessionId=" + sequenceId + '/' + sessionId);

      return this.cacheMgrProxy.finalize(sequenceId, sessionId);
   }

   public boolean abort(long sequenceId, SessionId sessionId) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " abort sequenceId/sessionId=" + sequenceId + '/' + sessionId);

      return this.cacheMgrProxy.abort(sequenceId, sessionId);
   }

   public void invalidateForUpdate(long sequenceId, SessionId sessionId, CacheAddress address, boolean responsibleForRegen,
                                   long eventQueueSize)
       throws IOException, CacheMgrException
   {
      // The builder is created only inside the trace check, so the five values are formatted only
      // when tracing is on.
      if (log.isTraceEnabled())
      {
         StringBuilder sb =  new StringBuilder(200);
         sb.append(this.cacheMgrInfo.getName());
         sb.append(" invalidateForUpdate sequenceId/sessionId/address/responsibleForRegen/eventQueueSize=");
         sb.append(sequenceId);
         sb.append('/');
         sb.append(sessionId);
         sb.append('/');
         sb.append(address);
         sb.append('/');
         sb.append(responsibleForRegen);
         sb.append('/');
         sb.append(eventQueueSize);

         // The builder is passed as the log message object, and log4j renders it with toString
         // only when the event is written.
         log.trace(sb);
      }

      this.cacheMgrProxy.invalidateForUpdate(sequenceId, sessionId, address, responsibleForRegen, eventQueueSize);
   }

   /**
    * Follows the same trace pattern as invalidateForUpdate, with a smaller builder because it logs
    * three values instead of five.
    */
   public void invalidateForDelete(long sequenceId, SessionId sessionId, CacheAddress address) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
      {
         StringBuilder sb = new StringBuilder(100);
         sb.append(this.cacheMgrInfo.getName());
         sb.append(" invalidateForDelete sequenceId/sessionId/address=");
         sb.append(sequenceId);
         sb.append('/');
         sb.append(sessionId);
         sb.append('/');
         sb.append(address);

         log.trace(sb);
      }

      this.cacheMgrProxy.invalidateForDelete(sequenceId, sessionId, address);
   }

   /**
    * The uri is forwarded as given, with no check for null or empty values here.
    */
   public void clearEntryByUri(String uri) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " clearEntry uri=" + uri);

      this.cacheMgrProxy.clearEntryByUri(uri);
   }

   /**
    * Takes the address as a String, unlike the invalidate methods, which take a CacheAddress.
    */
   public void clearEntryByAddress(String address) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " clearEntry address=" + address);

      this.cacheMgrProxy.clearEntryByAddress(address);
   }

   /**
    * The path is relative, and the remote manager resolves it against its own storage location.
    */
   public void deleteFile(String relativePath) throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " deleteFile relativePath=" + relativePath);

      this.cacheMgrProxy.deleteFile(relativePath);

   }

   @Override
   public boolean equals(Object obj)
   {
      // The instanceof test already rejects null, so a null argument returns false either way.
      if (obj == null || !(obj instanceof StandardCacheManagerProxy))
         return false;

      // Compare the cache manager names to determine equality
      CacheManagerConfigInfo cmConfigInfo = ((StandardCacheManagerProxy) obj).cacheMgrInfo;
      // Two proxies are equal when their cache manager names match, regardless of which stub or
      // URL each holds.
      return (cmConfigInfo != null && cacheMgrInfo.getName().equals(cmConfigInfo.getName()));
   }

   /**
    * Returns the hashcode of the cache manager name.  This allows the cache manager to be used as a hashtable key.
    * 
    * @return The hashcode of the cache manager name
    */
   @Override
   public int hashCode()
   {
      // A null config info gives 0, and otherwise the name's hash, which matches equals for
      // instances with the same name.
      return (cacheMgrInfo != null) ? cacheMgrInfo.getName().hashCode() : 0;
   }

   /**
    * Like the other query methods, the answer is decided on the remote manager and returned
    * unchanged.
    */
   public boolean isPluginMBeanProxyHost() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " isPluginMBeanProxyHost");

      return this.cacheMgrProxy.isPluginMBeanProxyHost();
   }

   public boolean isCacheMBeanProxyHost()  throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " isCacheMBeanProxyHost");

      return this.cacheMgrProxy.isCacheMBeanProxyHost();
   }

   /**
    * The counters below are read from the remote manager on each call, with no caching here, so
    * each read is one HTTP round trip.
    */
   public long getSubmittedCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getSubmittedCount");

      return this.cacheMgrProxy.getSubmittedCount();
   }

   public long getFinalizedCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getFinalizedCount");

      return this.cacheMgrProxy.getFinalizedCount();
   }

   public long getAbortedCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getAbortedCount");

      return this.cacheMgrProxy.getAbortedCount();
   }

   public long getInvalidatedForDeleteCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getInvalidatedForDeleteCount");

      return this.cacheMgrProxy.getInvalidatedForDeleteCount();
   }

   public long getInvalidatedForUpdateCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getInvalidatedForUpdateCount");

      return this.cacheMgrProxy.getInvalidatedForUpdateCount();
   }

   public long getRegeneratedCount() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " getRegeneratedCount");

      return this.cacheMgrProxy.getRegeneratedCount();
   }

   /**
    * This resets the counters on the remote manager, so later count reads through any proxy to the
    * same manager see the new values.
    */
   public void resetStats() throws IOException, CacheMgrException
   {
      if (log.isTraceEnabled())
         log.trace(this.cacheMgrInfo.getName() + " resetStats");

      this.cacheMgrProxy.resetStats();
   }
}
