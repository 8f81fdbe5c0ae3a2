package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Marks the regenPolicy state on the contextual cachingContext.
 * If there is no caching context in effect, then the
 * state is not set.
 * <p>
 * Nested tags may override the caching context that
 * this tag operates on, whilst the invocation of this
 * tag may specify a contextArg.
 *
 * @tag regenPolicy
 * @bodycontent JSP
 */
public class RegenPolicyTag extends TagContextArgSupport
{
    private static final Logger LOG = Logger.getLogger(RegenPolicyTag.class);

    /**
     * Defaults to 0, the same value as "never", when setValue is not called.
     */
    private int value;

    /**
     * @param value the regeneration policy name (always, auto, never, optionally
     * 		  prefixed with REGEN_) or a decimal integer. E.g.,
     *		  <ul>
     *			<li>always = -1</li>
     *			<li>never  = 0</li>
     *			<li>auto   = 1</li>
     *		  </ul>
     */
    public void setValue( String value )
    {
    	// Names match case-insensitively, with or without the REGEN_ prefix. For example, "auto"
    	// and "Regen_Auto" both give 1.
    	if ("REGEN_ALWAYS".equalsIgnoreCase(value) || "ALWAYS".equalsIgnoreCase(value)) {
    		this.value = CachingContext.REGEN_ALWAYS;
    	}
    	else if ("REGEN_AUTO".equalsIgnoreCase(value) || "AUTO".equalsIgnoreCase(value)) {
    		this.value = CachingContext.REGEN_AUTO;
    	}
    	else if ("REGEN_NEVER".equalsIgnoreCase(value) || "NEVER".equalsIgnoreCase(value)) {
    		this.value = CachingContext.REGEN_NEVER;
    	}
    	else {
    		// Anything else must be a plain decimal integer, for example "5" gives 5. Null, blanks
    		// or other text make the setter throw NumberFormatException.
    		this.value = Integer.parseInt(value);
    	}
    }


    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        super.doStartTag();
        CachingContext cc = getCachingContext();
        if (cc != null) {
            String context = getContext();
            cc.setRegenPolicy(value,context);
        }
        return SKIP_BODY;
    }
}
