package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Marks the cacheable state on the contextual cachingContext.
 * If there is no caching context in effect, then the
 * cacheable state is not set.
 * <p>
 * Nested tags may override the caching context that
 * this tag operates on, whilst the invocation of this
 * tag may specify a contextArg.
 *
 * @tag cacheable
 * @bodycontent JSP
 */
public class CacheableTag extends TagContextArgSupport
{
    private static final Logger LOG = Logger.getLogger(CacheableTag.class);

    private boolean value;

    /**
     * @param value true to set cacheable, false to set non-cacheable.
     */
    public void setValue( boolean value )
    {
        this.value = value;
    }


    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        // super.doStartTag resolves and caches the caching context that getCachingContext returns
        // below.
        super.doStartTag();
        CachingContext cc = getCachingContext();
        if (cc != null) {
            // Both true and false are written, so false can override an earlier cacheable setting.
            // getContext() is passed along with the setting.
            if (value)
                cc.setCacheable(getContext());
            else 
                cc.setNonCacheable(getContext());
            if (LOG.isTraceEnabled()) {
                LOG.trace("Cacheable: "+cc.isCacheable()+
                          " [from "+cc.getInfo().getCacheableDetails().getContext()+"]");
            }
        }
        // The body is never evaluated, despite the JSP body content.
        return SKIP_BODY;
    }
}
