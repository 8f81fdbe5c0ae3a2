/*
 * Declares an extended caching context that adds, to the CachingContext contract, access to the
 * header map, critical dependencies, request signature and control parameters, detail strings for
 * several policies, tracing to a supplied logger, and dependency-name validation, which can throw
 * InvalidDependencyNameException.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.InvalidDependencyNameException;
import com.garderen.hpd.util.HeaderMap;

import java.util.Set;

import org.apache.log4j.Logger;

public interface InternalCachingContext extends CachingContext
{
    public HeaderMap getHeaderMap();
    public Set getCriticalDependencies();
    public RequestSignature getRequestSignature();
    public CacheControlParams getCacheControlParams();
    public String getTimeToLiveDetail();
    public String getRegenPolicyDetail();
    public String getStalePolicyDetail();
    public String getParseSsiDetail();
    public String getIgnoreCacheControlHeadersDetail();
    public void trace(Logger log);
    public boolean isRegenRequest();
    public boolean hasSessionVariations();
    public void validateDependencyNames() throws InvalidDependencyNameException;
}
