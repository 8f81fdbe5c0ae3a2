package com.garderen.hpd.taglib;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Base class for tags that accept a context attribute.
 */
public abstract class TagContextArgSupport extends TagCachingContextSupport
{
    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(TagContextArgSupport.class);

    /**
     * Holds the context argument.
     */
    private String context;

    /**
     * Assign a value to context.
     */
    public void setContext(final String val)
    {
        context = val;
    }

    /**
     * Return context. if context is <code>null</code> and the current
     * request is an HttpServletRequest return the current request URI.
     * Otherwise return the default context which is the class name.
     */
    protected String getContext()
    {
        // The default is not stored back into the field, so each call reads the current request.
        String ctx = context;
        if (ctx == null)
        {
            // A non-HTTP request fails the cast, and the name of CacheableTag is used as the
            // context instead.
            try
            {
                // use the request uri as the default context
                HttpServletRequest hrequest = (HttpServletRequest)pageContext.getRequest();
                ctx = hrequest.getRequestURI();
            }
            catch (ClassCastException e)
            {
                // not a HTTP request, use default context
                ctx = CacheableTag.class.getName();
            }
        }
        return ctx;
    }
}
