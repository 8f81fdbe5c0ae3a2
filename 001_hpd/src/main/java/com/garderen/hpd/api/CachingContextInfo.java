/*
 * Read-only view of a caching context: each setting as PropertyDetails holding its value, default
 * and setting context, plus the variation key string.
 */
package com.garderen.hpd.api;

public abstract interface CachingContextInfo
{
  public abstract PropertyDetails<Boolean> getCacheableDetails();

  public abstract PropertyDetails<Long> getTimeToLiveDetails();

  public abstract PropertyDetails<Integer> getRegenPolicyDetails();

  public abstract PropertyDetails<Boolean> getParseSsiDetails();

  public abstract PropertyDetails<Boolean> getIgnoreCacheControlHeadersDetails();

  public abstract PropertyDetails<Boolean> getStalePolicyDetails();

  public abstract String getVariationKey();
}
