/*
 * Wraps a CachingContext in read-only bean-style getters so JSP pages can read its state. Six
 * settings each have a value getter and a companion getter. The companion getter returns the
 * context string kept in that setting's details object from getInfo(). Nothing is cached, so every
 * getter reads the wrapped context at call time.
 */
package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;

import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class is the property view for the caching context.
 */
public class CachingContextPropertyView
{
	private static final Logger LOG = Logger.getLogger(CachingContextPropertyView.class);

    private final CachingContext context;
    
    public CachingContextPropertyView( CachingContext context )
    {
        this.context = context;
    }
    
    /**
     * TagCachingContextSupport uses this package-private getter to recover the context from the
     * view it stored as a request attribute. Pages see only the public getters.
     */
    CachingContext getContext()
    {
        return context;
    }

    public DependencySet getDependencies()
    {
        return context.getDependencies();
    }

    public boolean isCacheable()
    {
        return context.isCacheable();
    }

    /**
     * Each companion getter returns the context string recorded when that setting was last set,
     * for example the one CacheableTag passes from getContext().
     */
    public String getCacheableContext()
    {
        return context.getInfo().getCacheableDetails().getContext();
    }

    public long getTimeToLive()
    {
        return context.getTimeToLive();
    }

    public String getTimeToLiveContext()
    {
        return context.getInfo().getTimeToLiveDetails().getContext();
    }

    public int getRegenPolicy()
    {
        return context.getRegenPolicy();
    }

    public String getRegenPolicyContext()
    {
        return context.getInfo().getRegenPolicyDetails().getContext();
    }

    public boolean getStalePolicy()
    {
        return context.getStalePolicy();
    }

    public String getStalePolicyContext()
    {
        return context.getInfo().getStalePolicyDetails().getContext();
    }

    public boolean getParseSsi()
    {
        return context.getParseSsi();
    }

    public String getParseSsiContext()
    {
        return context.getInfo().getParseSsiDetails().getContext();
    }

    public boolean getIgnoreCacheControlHeaders()
    {
        return context.getIgnoreCacheControlHeaders();
    }

    public String getIgnoreCacheControlHeadersContext()
    {
        return context.getInfo().getIgnoreCacheControlHeadersDetails().getContext();
    }

    public Map<DependencyName,DependencySet<DependencyName>> getDependencySets()
    {
        return context.getDependencySets();
    }
    
    public Date getStartTime()
    {
        return context.getStartTime();
    }
}
