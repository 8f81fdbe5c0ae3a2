package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

/**
 * The VaryByCookieTag defines the cookie information that a given page
 * should vary by.
 */
public class VaryByCookieTag extends TagCachingContextSupport
{
    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(VaryByCookieTag.class);

    /**
     * Holds the cookie name that the page should vary by.
     */
    private String name;

    /**
     * Holds the cookie default value that the page should vary by.
     */
    private String defaultValue;

    /**
     * Assign a value to name.
     */
    public void setName(final String val)
    {
        name = val;
    }

    /**
     * Assign a value to defaultValue.
     */
    public void setDefaultValue(final String val)
    {
        defaultValue = val;
    }

    /**
     * Name and default value are passed on as set, and are null if the attribute was omitted.
     * Nothing is recorded without a caching context.
     */
    public int doStartTag() throws JspException
    {
        super.doStartTag();

        final CachingContext cc = getCachingContext();
        if (cc != null)
        {
            cc.varyByCookie(name, defaultValue);
        }

        return Tag.SKIP_BODY;
    }
}
