package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.config.SmallTimeIntervalEditor;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

/**
 * The TimeToLiveTag defines the time to live for a specific context.
 */
public class TimeToLiveTag extends TagContextArgSupport
{
    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(TimeToLiveTag.class);

    /**
     * The string representation of the time to live none indicator.
     */
    private static final String TTL_NONE_STRING = Long.toString(CachingContext.TTL_NONE);

    /**
     * The string representation of the time to live unlimited indicator.
     */
    private static final String TTL_UNLIMITED_STRING = Long.toString(CachingContext.TTL_UNLIMITED);

    /**
     * Holds the time to live.
     */
    private long value;

    /**
     * Assign a value to value. a value of 0, "TTL_NONE", or "NONE"
     * indicates that we don't want to cache and -1, "TTL_UNLIMITED", or 
     * "UNLIMITED" indicates no time limit. Anything else should be a time interval
     * string recognizable by SmallTimeIntervalEditor.
     */
    public void setValue(final String val)
    {
        // TTL_NONE_STRING is "0" and TTL_UNLIMITED_STRING is "-1", so those literal numbers are
        // matched here, case-insensitively, before the interval editor sees them.
        if (TTL_NONE_STRING.equalsIgnoreCase(val) || "TTL_NONE".equalsIgnoreCase(val) || "NONE".equalsIgnoreCase(val))
        {
            value = CachingContext.TTL_NONE;
        }
        else if (TTL_UNLIMITED_STRING.equalsIgnoreCase(val) || "TTL_UNLIMITED".equalsIgnoreCase(val) || "UNLIMITED".equalsIgnoreCase(val))
        {
            value = CachingContext.TTL_UNLIMITED;
        }
        else
        {
            // Any other text, null included, goes to the interval editor, whose result is read as
            // a Number and narrowed to long.
            final SmallTimeIntervalEditor editor = new SmallTimeIntervalEditor(Long.class);
            editor.setAsText(val);
            value = ((Number)editor.getValue()).longValue();
        }
    }

    /**
     * The time to live is applied only when a caching context exists, and the body is always
     * skipped.
     */
    public int doStartTag() throws JspException
    {
        super.doStartTag();

        final CachingContext cc = getCachingContext();
        if (cc != null)
        {
            final String context = getContext();
            cc.setTimeToLive(value, context);
        }

        return Tag.SKIP_BODY;
    }
}
