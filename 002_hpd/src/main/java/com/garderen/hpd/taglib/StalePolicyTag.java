package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Marks the stalePolicy state on the contextual cachingContext.
 * If there is no caching context in effect, then the
 * state is not set.
 * <p>
 * Nested tags may override the caching context that
 * this tag operates on, whilst the invocation of this
 * tag may specify a contextArg.
 *
 * @tag stalePolicy
 * @bodycontent JSP
 */
public class StalePolicyTag extends TagContextArgSupport
{
    private static final Logger LOG = Logger.getLogger(StalePolicyTag.class);

    private boolean value;

    /**
     * @param value true to set stale policy, false to not.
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
        // super.doStartTag resolves and caches the caching context.
        super.doStartTag();
        CachingContext cc = getCachingContext();
        if (cc != null) {
            String context = getContext();
            // Both true and false are written, so false can override an earlier setting. The
            // context argument is recorded as the source.
            cc.setStalePolicy(value,context);
        }
        return SKIP_BODY;
    }
}
