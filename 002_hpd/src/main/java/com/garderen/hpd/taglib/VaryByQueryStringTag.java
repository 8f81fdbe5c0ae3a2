package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

/**
 * The VaryByQueryStringTag defines that a page should vary
 * by the contents of the query string.
 */
public class VaryByQueryStringTag extends TagCachingContextSupport
{
    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(VaryByQueryStringTag.class);

    /**
     * Only marks the caching context. Without one the tag does nothing, and its body is always
     * skipped.
     */
    public int doStartTag() throws JspException
    {
        super.doStartTag();

        final CachingContext cc = getCachingContext();
        if (cc != null)
        {
            cc.varyByQueryString();
        }

        return Tag.SKIP_BODY;
    }
}
