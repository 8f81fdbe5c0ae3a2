/*
 * Implements an empty-bodied tag that asks the invalidator from TagInvalidatorSupport to
 * invalidate the page at the tag's cache address for an update. Any HPDException is rethrown
 * wrapped in a JspException.
 */
package com.garderen.hpd.taglib;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.Invalidator;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * The class for the InvalidatePageForUpdate tag.
 *
 * @tag invalidatePageForUpdate
 * @bodycontent empty
 */
public class InvalidatePageForUpdateTag extends TagCacheAddressSupport
{
	private static final Logger LOG = Logger.getLogger(InvalidatePageForUpdateTag.class);

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        try
        {
            Invalidator invalidator = getInvalidator();
            if (invalidator != null) {
                // The address is passed exactly as the attribute set it, including null when it
                // was never set.
                invalidator.invalidatePageForUpdate(getAddress());
            }
            return SKIP_BODY;
        }
        catch (HPDException exception)
        {
            throw new JspException(exception);
        }
    }
}
