/*
 * Collects the caching decisions for one servlet request: whether the response may be cached, its
 * time-to-live, its regeneration, stale-serving, SSI and cache-control-header policies, the
 * request details the entry varies on, and the dependency names it relies on. Each policy is a
 * Defaultable, so factory defaults set by the setDefault... methods sit beside explicit values
 * from the plain setters, and repeated setter calls are merged by fixed rules rather than
 * last-write-wins. Each vary call updates both the StandardRequestSignature that keys the entry
 * and the Vary headers in the HeaderMap. Once getCacheControlParams has created its object, every
 * later change to expiration, regen or stale policy is pushed into it, so it stays current
 * whatever the call order.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.CachingContextInfo;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.InvalidDependencyNameException;
import com.garderen.hpd.api.PropertyDetails;
import com.garderen.hpd.dependency.InternalDependencySet;
import com.garderen.hpd.util.CookieUtil;
import com.garderen.hpd.util.Defaultable;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.PropertyFormatter;
import com.garderen.hpd.util.RegenPolicyPropertyFormatter;
import com.garderen.hpd.util.RequestUtil;
import com.garderen.hpd.util.TtlPropertyFormatter;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

class StandardCachingContext implements InternalCachingContext, CachingContextInfo
{
    private static final Logger log = Logger.getLogger(StandardCachingContext.class);
    /**
     * Shared by all instances and attached to ttl and regenPolicy in the constructor, so the
     * detail text for those two properties is rendered through these formatters.
     */
    private static PropertyFormatter ttlFormatter = new TtlPropertyFormatter();
    private static PropertyFormatter regenPolicyFormatter = new RegenPolicyPropertyFormatter();
    protected HttpServletRequest request;
    protected String queryString;
    protected DependencySet directDependencies;
    /**
     * Maps a set name to the dependency set registered under it; addDependencySet merges repeated
     * names into one set.
     */
    protected HashMap<DependencyName, DependencySet<DependencyName>> indirectDependencies;
    protected StandardRequestSignature signature;
    protected HeaderMap headerMap;
    /**
     * Stays null until getCacheControlParams is first called; every setter that changes
     * expiration, regen or stale policy checks for null before updating it.
     */
    protected StandardCacheControlParams cacheControlParams;
    /**
     * Taken once at construction; getExpiration adds the time-to-live to it, so expiration is
     * measured from the start of the request, not from when it is computed.
     */
    protected Date startTime;

    protected Defaultable<Boolean> cacheable;
    protected Defaultable<Long> ttl;
    protected Defaultable<Integer> regenPolicy;
    protected Defaultable<Boolean> stalePolicy;
    protected Defaultable<Boolean> parseSsi;
    protected Defaultable<Boolean> ignoreCacheControlHeaders;

    private static final String CODE_DEFAULT = "code default";
    private static final String CODE_OVERRIDE = "code override of ";
    /**
     * 365 days in milliseconds, used by getExpiration as the offset when the time-to-live is
     * unlimited.
     */
    private static final long ONE_YEAR = 365L * 24L * 60L * 60L * 1000L;

    StandardCachingContext(HttpServletRequest request)
    {
        if (log.isTraceEnabled())
        {
            RequestUtil.trace(request, log);
        }
        this.request = request;
        this.signature = new StandardRequestSignature(request);
        // Captured once here; varyByQueryString records this value in the signature.
        this.queryString = RequestUtil.getCacheAddressBaseQueryString(request);
        headerMap = new HeaderMap();
        cacheControlParams = null;
        directDependencies = newDependencySet();
        indirectDependencies = new HashMap<DependencyName, DependencySet<DependencyName>>();
        startTime = new Date();
        // Code defaults: not cacheable, unlimited time-to-live, automatic regen, no stale serving,
        // no SSI parsing, cache-control headers honoured. The context string records where each
        // value came from and shows up in the detail text.
        cacheable = new Defaultable<Boolean>(false, CODE_DEFAULT);
        ttl = new Defaultable<Long>(TTL_UNLIMITED, CODE_DEFAULT);
        regenPolicy = new Defaultable<Integer>(REGEN_AUTO, CODE_DEFAULT);
        stalePolicy = new Defaultable<Boolean>(false, CODE_DEFAULT);
        parseSsi = new Defaultable<Boolean>(false, CODE_DEFAULT);
        ignoreCacheControlHeaders = new Defaultable<Boolean>(false, CODE_DEFAULT);
        
        ttl.setPropertyFormatter(ttlFormatter);
        regenPolicy.setPropertyFormatter(regenPolicyFormatter);
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public void setCacheByDefault(boolean b, String context)
    {
        cacheable.setDefaultValue(b, context);
    }

    public void setDefaultTimeToLive(long t, String context)
    {
        // Any negative value is stored as TTL_UNLIMITED; only the default slot changes, and the
        // expiration is refreshed if params already exist.
        t = t >= 0 ? t : TTL_UNLIMITED;
        ttl.setDefaultValue(t, context);
        if (cacheControlParams != null)
        {
            cacheControlParams.setExpiration(getExpiration());
        }
    }

    public DependencySet getDependencies()
    {
        return directDependencies;
    }
    
    public HeaderMap getHeaderMap()
    {
        // The SSI header is added at read time, so it reflects parseSsi when the map is fetched;
        // reading the map before the SSI decision leaves it out.
        if (parseSsi.getValue())
            headerMap.setHeader("X-Vgn-HPD-SSI", "true");
        return headerMap;
    }

    public void varyByHeader(String headerName)
    {
        // Lowercased so the signature and the Vary header record one spelling for the same header.
        headerName = headerName.toLowerCase();
        signature.addHeaderVariation(headerName, request.getHeader(headerName));
        headerMap.addVaryHeader(headerName);
    }

    public void varyByQueryString()
    {
        signature.addQueryStringVariation(queryString);
        // The query string is not a request header, so the Vary value is "*"; the cookie,
        // cookie-existence and session variations do the same.
        headerMap.addVaryHeader("*");
    }
    
    public void varyByCookie(String cookieName)
    {
        varyByCookie(cookieName, null);
    }

    public void varyByCookie(String cookieName, String defaultValue)
    {
        String cookie = CookieUtil.getCookieValue(cookieName, request.getCookies());
        // A missing cookie is recorded as defaultValue, so a request without the cookie and one
        // whose cookie equals the default get the same signature; the one-argument overload passes
        // null.
        signature.addCookieVariation(cookieName, cookie != null ? cookie : defaultValue, defaultValue);
        headerMap.addVaryHeader("*");
    }
    
    public void varyByHeaderExistence(String headerName)
    {
        String headerValue = request.getHeader(headerName);
        // Only presence is recorded, so every request carrying the header shares one entry
        // whatever its value; unlike varyByHeader the name is not lowercased.
        signature.addHeaderExistenceVariation(headerName, headerValue != null);
        headerMap.addVaryHeader(headerName);
    }
    
    public void varyByCookieExistence(String cookieName)
    {
        String cookieValue = CookieUtil.getCookieValue(cookieName, request.getCookies());
        signature.addCookieExistenceVariation(cookieName, cookieValue != null);
        headerMap.addVaryHeader("*");
    }
    
    public void varyBySessionAttribute(String attributeName)
    {
        // getSession() with no argument creates a session when the request has none.
        HttpSession session = request.getSession();
        signature.addSessionVariation(attributeName, session != null ? session.getAttribute(attributeName) : null);
        headerMap.addVaryHeader("*");
    }

    public void addDependency(DependencyName dependency) throws HPDException
    {
        // A null name is ignored rather than added to the set.
        if (dependency == null)
        {
            return;
        }
        directDependencies.add(dependency);
    }

    public void makeCritical(DependencyName dependency) throws HPDException
    {
        // Added first so the set holds the name before it is marked critical.
        addDependency(dependency);
        directDependencies.makeCritical(dependency);
    }

    public void setCacheable(String context)
    {
        // Acts only while cacheability is still a default, so an earlier explicit decision,
        // including setNonCacheable, is never overturned here. A default ttl of TTL_NONE is reset
        // to unlimited, with a context noting the override, so the newly cacheable entry does not
        // keep a none ttl.
        if (cacheable.isDefault())
        {
            cacheable.setValue(true, context);
            if (ttl.getValue() == TTL_NONE)
            {
                ttl.setDefaultValue(TTL_UNLIMITED, CODE_OVERRIDE + ttl.getContext());
            }
            if (cacheControlParams != null)
            {
                cacheControlParams.setExpiration(getExpiration());
            }
        }
    }

    public void setNonCacheable(String context)
    {
        // Both values become explicit, after which setTimeToLive returns early and setCacheable
        // does nothing.
        cacheable.setValue(false, context);
        ttl.setValue(TTL_NONE, context);
        if (cacheControlParams != null)
        {
            cacheControlParams.setExpiration(getExpiration());
        }
    }

    public boolean isCacheable()
    {
        // Both checks are needed: cacheable true with a time-to-live of 0 still counts as not
        // cacheable.
        return cacheable.getValue().booleanValue() && ttl.getValue() != 0;
    }

    public boolean isExplicitlyNonCacheable()
    {
        return (!cacheable.isDefault() && !cacheable.getValue().booleanValue());
    }

    public void setTimeToLive(long t, String context)
    {
        if (!cacheable.isDefault() && !cacheable.getValue().booleanValue())
        {
            // cacheability has been explicitly set to false
            return;
        }
        t = t >= 0 ? t : TTL_UNLIMITED;
        // The first explicit ttl is taken as is; after that a finite value replaces unlimited, a
        // smaller finite value replaces a larger one, and unlimited never replaces anything.
        // Example: 60000 then 30000 gives 30000; a later 90000 or -1 leaves 30000.
        if (ttl.isDefault())
        {
            ttl.setValue(t, context);
        }
        else
        {
            // ttl is already set
            long old = ttl.getValue();
            if (t != TTL_UNLIMITED)
            {
                // new value is a finite time-to-live
                if (old == TTL_UNLIMITED)
                {
                    // old value has no limit; overrule it
                    ttl.setValue(t, context);
                }
                else if (t < old)
                {
                    // the shorter time-to-live wins
                    ttl.setValue(t, context);
                }
            }
        }
        // Computed from the requested t, not the merged ttl: if ttl is already 0 and 5000 is
        // requested, ttl stays 0 but cacheable becomes true, and isCacheable still answers false.
        boolean isNowCacheable = t != 0;
        if (cacheable.isDefault() || (cacheable.getValue().booleanValue() != isNowCacheable))
        {
            cacheable.setValue(isNowCacheable, context);
        }
        if (cacheControlParams != null)
        {
            cacheControlParams.setExpiration(getExpiration());
        }
    }

    public long getTimeToLive()
    {
        // Resolution order: an explicit ttl wins; with both at defaults, the default cacheable
        // flag decides; with cacheable explicit and ttl default, false gives TTL_NONE, and true
        // turns a default TTL_NONE into TTL_UNLIMITED.
        if (!ttl.isDefault())
        {
            return ttl.getValue();
        }
        else if (cacheable.isDefault())
        {
            return cacheable.getValue() ? ttl.getValue() : TTL_NONE;
        }
        long t = ttl.getValue();
        if (!cacheable.getValue())
            return TTL_NONE;
        if (t == TTL_NONE)
            return TTL_UNLIMITED;
        return t;
    }

    private int normalizeRegenPolicy(int val)
    {
        // Collapses any int to its sign, e.g. 5 becomes 1 and -3 becomes -1.
        return val > 0 ? 1 : val < 0 ? -1 : 0;
    }

    public void setDefaultRegenPolicy(int policy, String context)
    {
        regenPolicy.setDefaultValue(normalizeRegenPolicy(policy), context);
        if (cacheControlParams != null)
            cacheControlParams.setRegenPolicy(regenPolicy.getValue());
    }

    public void setRegenPolicy(int policy, String context)
    {
        policy = normalizeRegenPolicy(policy);
        if (regenPolicy.isDefault())
        {
            regenPolicy.setValue(policy, context);
        }
        else
        {
            int currentPolicy = regenPolicy.getValue();
            // Auto yields to any new policy and always yields only to never; a current value
            // matching none of the cases is left unchanged.
            switch (currentPolicy)
            {
                case REGEN_AUTO:
                {
                    regenPolicy.setValue(policy, context);
                    break;
                }
                case REGEN_NEVER:
                {
                    // a policy of 0 is never changed
                    break;
                }
                case REGEN_ALWAYS:
                {
                    // only a change to 0 is taken
                    if (policy == REGEN_NEVER)
                    {
                        regenPolicy.setValue(policy, context);
                    }
                    break;
                }
            }
        }
        // Pushed even when the merge rules left the policy unchanged.
        if (cacheControlParams != null)
            cacheControlParams.setRegenPolicy(regenPolicy.getValue());
    }

    public int getRegenPolicy()
    {
        return regenPolicy.getValue();
    }

    public void setDefaultStalePolicy(boolean allow, String context)
    {
        stalePolicy.setDefaultValue(allow, context);
        if (cacheControlParams != null)
        {
            cacheControlParams.setStalePolicy(stalePolicy.getValue().booleanValue());
        }
    }

    public void setStalePolicy(boolean allow, String context)
    {
        // Once explicit, the stale policy can only go from true to false: an explicit false
        // ignores later setStalePolicy(true).
        if (stalePolicy.isDefault() || stalePolicy.getValue())
        {
            stalePolicy.setValue(allow,context);
            if (cacheControlParams != null)
            {
                cacheControlParams.setStalePolicy(stalePolicy.getValue().booleanValue());
            }
        }
    }

    public boolean getStalePolicy()
    {
        return stalePolicy.getValue().booleanValue();
    }

    public boolean getParseSsi()
    {
        return parseSsi.getValue();
    }

    public void setDefaultParseSsi(boolean required, String context)
    {
        parseSsi.setDefaultValue(required, context);
    }

    public void setParseSsi(boolean required, String context)
    {
        // The opposite of the stale rule: once explicitly true, SSI parsing stays on.
        if (parseSsi.isDefault()|| !parseSsi.getValue())
        {
            parseSsi.setValue(required, context);
        }
    }

    public void setDefaultIgnoreCacheControlHeaders(boolean b, String context)
    {
        ignoreCacheControlHeaders.setDefaultValue(b, context);
    }

    public void setIgnoreCacheControlHeaders(boolean b, String context)
    {
        // Like the stale policy, an explicit false cannot be turned back to true.
        if (ignoreCacheControlHeaders.isDefault() || ignoreCacheControlHeaders.getValue())
        {
            ignoreCacheControlHeaders.setValue(b, context);
        }
    }

    public boolean getIgnoreCacheControlHeaders()
    {
        return ignoreCacheControlHeaders.getValue();
    }

    public RequestSignature getRequestSignature()
    {
        return signature;
    }

    private Date getExpiration()
    {
        // This local shadows the ttl field and holds the resolved value from getTimeToLive.
        long ttl = getTimeToLive();
        if (ttl == TTL_NONE)
        {
            return null;
        }
        // TTL_NONE gives a null expiration; unlimited gives start time plus one year, otherwise
        // start time plus the ttl in milliseconds.
        return new Date(startTime.getTime() + (ttl == TTL_UNLIMITED ? ONE_YEAR : ttl));
    }

    public CacheControlParams getCacheControlParams()
    {
        // Created lazily and seeded from the current state; later setters keep it in step.
        if (cacheControlParams == null)
        {
            cacheControlParams = new StandardCacheControlParams();
            cacheControlParams.setExpiration(getExpiration());
            cacheControlParams.setStalePolicy(getStalePolicy());
            cacheControlParams.setRegenPolicy(getRegenPolicy());
        }
        return cacheControlParams;
    }

    public DependencySet<DependencyName> newDependencySet()
    {
        return new InternalDependencySet<DependencyName>();
    }

    @SuppressWarnings("unchecked")
    public void addDependencySet(DependencyName setName, DependencySet dependencies) throws HPDException
    {
        // Null or empty sets are dropped, so no name maps to an empty set.
        if (dependencies == null || dependencies.isEmpty())
        {
            return;
        }
        DependencySet ds = indirectDependencies.get(setName);
        if (ds == null)
        {
            // The first set for a name is stored by reference; later sets for the same name are
            // added into it, so that first set object grows.
            indirectDependencies.put(setName, dependencies);
        }
        else
        {
            ds.addAll(dependencies);
        }
    }

    public Map<DependencyName, DependencySet<DependencyName>> getDependencySets()
    {
        return indirectDependencies;
    }

    public Set getCriticalDependencies()
    {
        return directDependencies.getCriticalDependencies();
    }

    public Date getStartTime()
    {
        return startTime;
    }

    public boolean isRegenRequest()
    {
        // Counts as a regen request if either the header or a request attribute of the same name
        // is present.
        return request.getHeader("X-Vgn-HPD-Regen") != null
                || request.getAttribute("X-Vgn-HPD-Regen") != null;
    }

    public boolean hasSessionVariations()
    {
        return signature.hasSessionVariations();
    }

    /**
     * Checks every name in the direct set and in every named set; the first invalid name's
     * exception stops the check.
     */
    public void validateDependencyNames() throws InvalidDependencyNameException
    {
        validateDependencySet(directDependencies);
        for (DependencySet<DependencyName> ds : indirectDependencies.values() )
        {
            validateDependencySet(ds);
        }
    }

    private void validateDependencySet(DependencySet<DependencyName> ds) throws InvalidDependencyNameException
    {
        for (DependencyName dn : ds)
        {
            dn.validate();
        }
    }

    public String getTimeToLiveDetail()
    {
        return ttl.getDetailText("time-to-live");
    }

    public String getRegenPolicyDetail()
    {
        return regenPolicy.getDetailText("regen policy");
    }

    public String getStalePolicyDetail()
    {
        return stalePolicy.getDetailText("stale policy");
    }

    public String getParseSsiDetail()
    {
        return parseSsi.getDetailText("parse SSI");
    }

    public String getIgnoreCacheControlHeadersDetail()
    {
        return ignoreCacheControlHeaders.getDetailText("ignore c-c hdrs");
    }

    public CachingContextInfo getInfo()
    {
        return this;
    }

    public PropertyDetails<Boolean> getCacheableDetails()
    {
        return cacheable;
    }

    public PropertyDetails<Long> getTimeToLiveDetails()
    {
        return ttl;
    }

    public PropertyDetails<Integer> getRegenPolicyDetails()
    {
        return regenPolicy;
    }

    public PropertyDetails<Boolean> getParseSsiDetails()
    {
        return parseSsi;
    }

    public PropertyDetails<Boolean> getIgnoreCacheControlHeadersDetails()
    {
        return ignoreCacheControlHeaders;
    }

    public PropertyDetails<Boolean> getStalePolicyDetails()
    {
        return stalePolicy;
    }

    public String getVariationKey()
    {
        return getRequestSignature().getVariationsKey();
    }
    
    public void trace(Logger log)
    {
        if (log.isTraceEnabled())
        {
            String uri = request.getRequestURI();
            log.trace("URI         : " + uri);
            log.trace("Cacheable   : " + cacheable.getDetailText(null));
            // Policy details and the signature are logged only for cacheable responses.
            if (isCacheable())
            {
                log.trace("Time-to-live: " + ttl.getDetailText(null));
                log.trace("Regen       : " + regenPolicy.getDetailText(null));
                log.trace("Serve stale : " + stalePolicy.getDetailText(null));
                log.trace("Parse SSI   : " + parseSsi.getDetailText(null));
                signature.trace(log);
            }
        }
    }
}
