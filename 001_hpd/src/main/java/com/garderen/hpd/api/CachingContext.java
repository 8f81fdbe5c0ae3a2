/*
 * Declares the per-request caching settings a page can adjust while it is produced: whether it is
 * cacheable, its time to live, its regeneration and stale policies, server-side include parsing,
 * and whether cache-control headers are ignored. It also holds the dependency names and request
 * properties that its cached copy varies by. Each setting has a default setter and an overriding
 * setter, both taking a context string, plus a single getter.
 */
package com.garderen.hpd.api;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface CachingContext
{
  /**
   * Time-to-live sentinels for the time-to-live setters: 0 names no lifetime and -1 an unlimited
   * one.
   */
  public static final long TTL_NONE = 0;
  public static final long TTL_UNLIMITED = -1;

  /**
   * Named regeneration policy values for setRegenPolicy and setDefaultRegenPolicy.
   */
  public static final int REGEN_ALWAYS = -1;
  public static final int REGEN_NEVER = 0;
  public static final int REGEN_AUTO = 1;

  /**
   * The context string travels with each value; CachingContextInfo later exposes each setting's
   * value, default and context through PropertyDetails.
   */
  public void setCacheByDefault(boolean cacheByDefault, String context);

  public void setCacheable(String context);

  public void setNonCacheable(String context);

  public boolean isCacheable();

  public boolean isExplicitlyNonCacheable();

  public void setDefaultTimeToLive(long timeToLive, String context);

  public void setTimeToLive(long timeToLive, String context);

  public long getTimeToLive();

  public void setDefaultRegenPolicy(int regenPolicy, String context);

  public void setRegenPolicy(int regenPolicy, String context);

  public int getRegenPolicy();

  public void setDefaultStalePolicy(boolean stalePolicy, String context);

  public void setStalePolicy(boolean stalePolicy, String context);

  public boolean getStalePolicy();

  public void setDefaultParseSsi(boolean parseSsi, String context);

  public void setParseSsi(boolean parseSsi, String context);

  public boolean getParseSsi();

  public void setDefaultIgnoreCacheControlHeaders(boolean ignoreCacheControlHeaders, String context);

  public void setIgnoreCacheControlHeaders(boolean ignoreCacheControlHeaders, String context);

  public boolean getIgnoreCacheControlHeaders();

  public void addDependency(DependencyName name)
    throws HPDException;

  /**
   * Gives a set that a caller can fill and then register under a name with addDependencySet.
   */
  public DependencySet<DependencyName> newDependencySet();

  public void addDependencySet(DependencyName name, DependencySet<DependencyName> dependencySet)
    throws HPDException;

  public void makeCritical(DependencyName name)
    throws HPDException;

  public DependencySet<DependencyName> getDependencies();

  public Map<DependencyName, DependencySet<DependencyName>> getDependencySets();

  /**
   * The vary methods name request parts whose value, or mere presence, separates cached copies;
   * the info view carries the resulting variation key.
   */
  public void varyByHeader(String headerName);

  public void varyByHeaderExistence(String headerName);

  public void varyByQueryString();

  public void varyByCookie(String cookieName);

  public void varyByCookie(String cookieName, String cookieValue);

  public void varyByCookieExistence(String cookieName);

  public void varyBySessionAttribute(String attributeName);

  public Date getStartTime();

  public HttpServletRequest getRequest();

  public CachingContextInfo getInfo();
}
