/*
 * Servlet filter that decides for each HTTP request whether the generated page can be cached,
 * captures the page through a ResponseWrapper, and hands cacheable output to a dependency manager
 * session. doFilter builds a caching context from the injected factory and opens a session, whose
 * id goes onto the log4j NDC and into the ETag. It then either passes the request through with a
 * recorded reason, or wraps the response and runs the chain. After the chain returns, it checks
 * the status, cacheability, dependency names, variation scheme and a session checkpoint in turn
 * before it submits. The config, dependency manager, factory and annotator must be set through the
 * setters, and initFilter called, before requests arrive. An optional audit record collects
 * details and is logged at most once, together with its outcome.
 */
package com.garderen.hpd.filters.capture;

import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.api.DependencyMgrException;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.InvalidDependencyNameException;
import com.garderen.hpd.audit.AuditRecord;
import com.garderen.hpd.cache.CacheControlParams;
import com.garderen.hpd.cache.CachingContextFactory;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.cache.RequestSignature;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.dependency.DependencyMgr;
import com.garderen.hpd.filters.ResponseAnnotator;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.EntityTag;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.RequestUtil;
import com.garderen.hpd.util.StringUtil;
import com.garderen.hpd.util.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

public class CaptureFilter implements Filter, CaptureFilterMBean {
   private final Logger log = Logger.getLogger(this.getClass());
   /**
    * Audit channel: its level mostly decides whether audit records are built at all, and each
    * record is written here and to the class logger.
    */
   private final Logger alog = Logger.getLogger("com.garderen.hpd.audit.capture");
   private Config config;
   private DependencyMgr dependencyMgr = null;
   private CachingContextFactory cachingContextFactory = null;
   private ResponseAnnotator responseAnnotator = null;
   /**
    * Starts false, so nothing is captured until setEnabled(true) is called, either directly or
    * through the MBean registered in initFilter.
    */
   private boolean enabled = false;
   /**
    * Set once in initFilter; when local cache readers exist, responses that vary by session
    * attributes are not forced to be non-cacheable.
    */
   private boolean hasLocalReaders = false;

   public void setConfig(Config config) {
      this.config = config;
   }

   public Config getConfig() {
      return Util.notNull("config", this.config);
   }

   /**
    * The real setup step, because init(FilterConfig) is empty; it needs setConfig first since it
    * reads the local cache reader list.
    */
   public void initFilter() {
      this.log.info("Registering mbean for: CaptureFilter");
      JmxUtil.registerMBean(this, JmxUtil.getObjectName("CaptureFilter", "CaptureFilter", "runtime"));
      this.hasLocalReaders = this.getConfig().getLocalCacheReaders().size() > 0;
   }

   @Override
   protected void finalize() throws Throwable {
      super.finalize();
      NDC.remove();
   }

   public void setDependencyMgr(DependencyMgr dm) {
      this.dependencyMgr = dm;
   }

   public void setCachingContextFactory(CachingContextFactory cf) {
      this.cachingContextFactory = cf;
   }

   public void setResponseAnnotator(ResponseAnnotator ra) {
      this.responseAnnotator = ra;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public void init(FilterConfig filterConfig) throws ServletException {
   }

   public void destroy() {
   }

   public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
      // Built before the type check, so even skipped non-HTTP requests can be audited.
      AuditRecord audit = this.checkAudit();
      if (!(servletRequest instanceof HttpServletRequest)) {
         if (audit != null) {
            audit.setTitle("Skipping non-HTTP request");
            this.emitAuditRecord(audit);
         }

         filterChain.doFilter(servletRequest, servletResponse);
      } else {
         HttpServletRequest request = (HttpServletRequest)servletRequest;
         HttpServletResponse response = (HttpServletResponse)servletResponse;
         // An existing caching context means capture is already under way for this request, so
         // this pass neither captures nor writes an audit record.
         if (CachingContextUtil.getCachingContext(request) != null) {
            this.log.debug("Skipping request because caching context was previously set.");
            filterChain.doFilter(request, response);
         } else {
            InternalCachingContext cachingContext = null;
            DependencyMgr.Session session = null;
            ResponseWrapper wrappedResponse = null;

            try {
               cachingContext = this.cachingContextFactory.newCachingContext(request);
               session = this.dependencyMgr.createSession(cachingContext);
               // The session id tags every log line of this request until the pop in the finally
               // block.
               NDC.push(session.getId().toString());
               if (audit != null) {
                  String uri = request.getRequestURI();
                  String baseUri = RequestUtil.getCacheAddressBaseURI(request);
                  audit.addInfo("session", session.getId().toString());
                  audit.addInfo("requester", RequestUtil.getRequester(request));
                  audit.addInfo("uri", request.getRequestURI());
                  // baseUri is recorded only when it differs from the raw request URI.
                  if (!baseUri.equals(uri)) {
                     audit.addInfo("baseUri", baseUri);
                  }
               }

               // Both the explicitly non-cacheable case and the disabled case run the chain on the
               // unwrapped response; the reason header is added before the chain because
               // uncacheable skips it once the response is committed.
               if (cachingContext.isExplicitlyNonCacheable()) {
                  this.uncacheable(audit, cachingContext.getInfo().getCacheableDetails().getContext(), response);
                  filterChain.doFilter(request, response);
               } else if (!this.isEnabled()) {
                  this.uncacheable(audit, "filter is disabled", response);
                  filterChain.doFilter(request, response);
               } else {
                  if (this.log.isTraceEnabled()) {
                     this.log.trace("Capturing " + request.getMethod() + " " + request.getRequestURI());
                  }

                  // Runs before the chain, so the page being generated sees any session attributes
                  // a cache manager sent for regeneration.
                  this.checkSessionVariations(request);
                  wrappedResponse = new ResponseWrapper(request, response, this.getConfig(), this.responseAnnotator);
                  // The page writes into the wrapper; every normal path below then calls finish
                  // and sendBody on it.
                  filterChain.doFilter(servletRequest, wrappedResponse);
                  // Without local cache readers, output that depended on session attributes is
                  // never cached; this is checked only after the page has run.
                  if (!this.hasLocalReaders && cachingContext.hasSessionVariations()) {
                     cachingContext.setNonCacheable("varies by session attributes");
                  }

                  if (audit != null) {
                     RequestSignature signature = cachingContext.getRequestSignature();
                     String primaryAddress = signature.getPrimaryAddress().getAddress();
                     String secondaryAddress = signature.getSecondaryAddress().getAddress();
                     audit.addInfo("primary", primaryAddress);
                     // The secondary address and the variations key are logged only when they
                     // differ from the primary address.
                     if (!primaryAddress.equals(secondaryAddress)) {
                        audit.addInfo("secondary", secondaryAddress);
                        if (audit.isDebug()) {
                           audit.addDebug("variation", cachingContext.getRequestSignature().getVariationsKey());
                        }
                     }

                     if (audit.isDebug()) {
                        audit.addDebug(cachingContext.getTimeToLiveDetail());
                        audit.addDebug(cachingContext.getParseSsiDetail());
                        audit.addDebug(cachingContext.getIgnoreCacheControlHeadersDetail());
                     }
                  }

                  CacheControlParams params = cachingContext.getCacheControlParams();
                  Date now = cachingContext.getStartTime();
                  // Any status other than 200 is sent on unchanged and never cached; uncacheable
                  // runs before finish and sendBody so its header can still reach the real
                  // response.
                  if (wrappedResponse.getStatus() != HttpServletResponse.SC_OK) {
                     this.uncacheable(audit, "status=[" + wrappedResponse.getStatus() + "]", response);
                     wrappedResponse.finish();
                     wrappedResponse.sendBody();
                  } else {
                     // Standard headers go onto the wrapper before finish, so they are part of
                     // what is sent and submitted.
                     setStandardHeaders(cachingContext, now, wrappedResponse, params, session);
                     wrappedResponse.finish();
                     // Checked after the chain and setStandardHeaders, so anything the page set on
                     // the caching context counts.
                     if (!cachingContext.isCacheable()) {
                        this.uncacheable(audit, cachingContext.getInfo().getCacheableDetails().getContext(), response);
                        wrappedResponse.sendBody();
                     } else {
                        // The body reaches the client before dependency validation and submission,
                        // so a failure in either step affects only caching.
                        wrappedResponse.sendBody();

                        // An invalid dependency name marks the context non-cacheable and ends the
                        // request early; the finally block still closes the session and pops the
                        // NDC.
                        try {
                           cachingContext.validateDependencyNames();
                        } catch (InvalidDependencyNameException ex) {
                           cachingContext.setNonCacheable(ex.getMessage());
                           this.uncacheable(audit, ex.getMessage(), response);
                           return;
                        }

                        this.submitResponse(cachingContext, request, response, session, params, wrappedResponse, audit);
                     }
                  }
               }
            } catch (HPDException e) {
               // Only HPDException is wrapped here; IOException and ServletException from the
               // chain propagate as they are, and the finally block runs in every case.
               throw new ServletException(e);
            } finally {
               if (session != null) {
                  try {
                     session.close();
                  } catch (Exception e) {
                     this.log.error("error trying to close dependency manager session", e);
                  }
               }

               NDC.pop();
            }

         }
      }
   }

   /**
    * Records the reason and emits the audit record. If the page generator config asks for it and
    * the response is not yet committed, it also exposes the reason as a response header; once the
    * response is committed, the header is silently dropped.
    */
   private void uncacheable(AuditRecord audit, String reason, HttpServletResponse response) {
      if (audit != null) {
         audit.setTitle("Uncacheable (" + reason + ")");
         this.emitAuditRecord(audit);
      }

      if (this.getConfig().getPageGenerator().includeReasonHeader() && !response.isCommitted()) {
         response.addHeader("X-Vgn-Hpd-Reason", reason);
      }

   }

   /**
    * The audit logger is consulted first: debug yields a DEBUG record and info an INFO record. If
    * it is quiet, debug on the class logger still yields a DEBUG record; otherwise null turns
    * auditing off for this request.
    */
   private AuditRecord checkAudit() {
      if (this.alog.isDebugEnabled()) {
         return new AuditRecord(AuditRecord.Level.DEBUG);
      } else if (this.alog.isInfoEnabled()) {
         return new AuditRecord(AuditRecord.Level.INFO);
      } else {
         return this.log.isDebugEnabled() ? new AuditRecord(AuditRecord.Level.DEBUG) : null;
      }
   }

   private void emitAuditRecord(AuditRecord audit) {
      if (audit != null) {
         audit.emit(this.alog);
         audit.emit(this.log);
      }
   }

   /**
    * Final gate before storing. The variation scheme must match, then the session checkpoint must
    * pass; either failure reports a reason and returns without submitting. The body has already
    * been sent, so these checks decide only whether it is cached.
    */
   private void submitResponse(InternalCachingContext cachingContext, HttpServletRequest request, HttpServletResponse response, DependencyMgr.Session session, CacheControlParams params, ResponseWrapper wrappedResponse, AuditRecord audit) throws DependencyMgrException, IOException {
      cachingContext.trace(this.log);
      String variationScheme = this.checkVariationScheme(request, cachingContext);
      if (variationScheme == null) {
         this.uncacheable(audit, "variation scheme different", response);
      } else {
         // The agreed template hash, and any regeneration time or id headers from the request, are
         // stored among the captured response headers so they travel with the submitted entry.
         wrappedResponse.getHeaderMap().setHeader("X-Vgn-HPD-Variations-Key", variationScheme);
         String regenReqTime = request.getHeader("X-Vgn-HPD-Regen");
         if (regenReqTime != null) {
            wrappedResponse.getHeaderMap().setHeader("X-Vgn-HPD-Regen", regenReqTime);
         }

         String regenReqId = request.getHeader("X-Vgn-HPD-Regen-Id");
         if (regenReqId != null) {
            wrappedResponse.getHeaderMap().setHeader("X-Vgn-HPD-Regen-Id", regenReqId);
         }

         // A false checkpoint is reported as a concurrent invalidation, and the response is not
         // submitted.
         if (!session.checkpoint()) {
            this.uncacheable(audit, "concurrent invalidation", response);
         } else {
            if (audit != null) {
               audit.setTitle("Caching response");
               if (audit.isDebug()) {
                  audit.addDebug(cachingContext.getRegenPolicyDetail());
                  audit.addDebug(cachingContext.getStalePolicyDetail());
               }

               this.emitAuditRecord(audit);
            }

            session.submit(cachingContext.getRequestSignature(), params, wrappedResponse);
         }
      }
   }

   /**
    * Takes the request's variations key from the header, or else computes it from the request. It
    * returns the signature's template hash when that key is null or equal to the hash, and null
    * when they differ. Example: header "a" with hash "b" gives null, while no header and a null
    * computed key give "b".
    */
   private String checkVariationScheme(HttpServletRequest request, InternalCachingContext context) {
      Object incoming = request.getHeader("X-Vgn-HPD-Variations-Key");
      if (incoming == null) {
         incoming = RequestUtil.getVariationsKey(request);
      }

      String hash = context.getRequestSignature().getTemplateHash();
      if (this.log.isTraceEnabled()) {
         this.log.trace("checkVariationScheme");
         this.log.trace(" request: " + incoming);
         this.log.trace(" context: " + hash);
      }

      return incoming != null && !incoming.equals(hash) ? null : hash;
   }

   /**
    * Static and working only on its arguments. It adds the SSI marker, Last-Modified and ETag
    * headers only when the response lacks them, and always stores the last-modified date, plus any
    * expiration found, in params.
    */
   public static void setStandardHeaders(InternalCachingContext context, Date now, ResponseWrapper response, CacheControlParams params, DependencyMgr.Session session) {
      boolean ssi = context.getParseSsi();
      if (ssi && !response.containsHeader("X-Vgn-HPD-SSI")) {
         response.setHeader("X-Vgn-HPD-SSI", "true");
      }

      Date lastModified = null;
      HeaderMap contextHeaders = context.getHeaderMap();
      HeaderMap responseHeaders = response.getHeaderMap();
      // Source order for Last-Modified: the page's own header, then one set on the caching
      // context, then the request start time; a value of 0 or less counts as unset. Example: page
      // header unset and context holding 1000 gives new Date(1000).
      if (responseHeaders.getLastModified() > 0L) {
         lastModified = new Date(responseHeaders.getLastModified());
      } else if (contextHeaders.getLastModified() > 0L) {
         lastModified = new Date(contextHeaders.getLastModified());
      } else {
         lastModified = now;
      }

      // The header is written only for non-SSI pages that set none themselves, and only when
      // cache-control headers are not ignored; params get the date regardless.
      if (!ssi && !response.containsHeader("Last-Modified") && !context.getIgnoreCacheControlHeaders()) {
         response.setDateHeader("Last-Modified", lastModified.getTime());
      }

      params.setLastModified(lastModified);
      Date effectiveExpiration = null;
      // For Expires, -1 means unset; when neither source has a value, params keep whatever
      // expiration they already held.
      if (responseHeaders.getExpires() != -1L) {
         effectiveExpiration = new Date(responseHeaders.getExpires());
      } else if (contextHeaders.getExpires() != -1L) {
         effectiveExpiration = new Date(contextHeaders.getExpires());
      }

      if (effectiveExpiration != null) {
         params.setExpiration(effectiveExpiration);
      }

      // The tag comes from the dependency session id, the same id that is pushed onto the NDC; SSI
      // pages never receive it as a header.
      EntityTag tag = new EntityTag(session.getId().toString());
      if (!ssi && !response.containsHeader("ETag")) {
         response.setHeader("ETag", tag.toString());
      }

   }

   /**
    * Copies URL-decoded name/value pairs from the regeneration session-attrs header into the HTTP
    * session, creating the session if needed. It does so only when the caller resolves to a
    * configured cache manager host; otherwise the header is ignored.
    */
   private void checkSessionVariations(HttpServletRequest request) throws IOException {
      String sessionValues = request.getHeader("X-Vgn-HPD-Regen-Session-Attrs");
      if (sessionValues != null && this.isFromCacheManagerHost(request)) {
         Map<String, String> map = StringUtil.urlDecodeMap(sessionValues);
         HttpSession session = request.getSession(true);

         for (String name : map.keySet()) {
            session.setAttribute(name, map.get(name));
         }
      }

   }

   /**
    * Regeneration requests come from a cache manager, so only a request from the host of a
    * configured cache manager may set session attributes.
    */
   private boolean isFromCacheManagerHost(HttpServletRequest request) throws IOException {
      // Compares resolved addresses, so a cache manager configured by host name matches any
      // address that name resolves to; a resolution failure surfaces as an IOException through
      // doFilter.
      InetAddress requester = InetAddress.getByName(request.getRemoteAddr());
      for (CacheManagerConfigInfo cacheManager : this.getConfig().getCacheManagers()) {
         if (Arrays.asList(InetAddress.getAllByName(cacheManager.getHost().getHostName())).contains(requester)) {
            return true;
         }
      }
      return false;
   }
}
