/*
 * Implements an empty-bodied tag that reports an update of its dependency name to the invalidator
 * from TagInvalidatorSupport. Any HPDException raised is rethrown wrapped in a JspException.
 */
package com.garderen.hpd.taglib;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.Invalidator;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * The class for the InvalidateForUpdate tag.
 *
 * @tag invalidateForUpdate
 * @bodycontent empty
 */
public class InvalidateForUpdateTag extends TagInvalidatorSupport
{
	private static final Logger LOG = Logger.getLogger(InvalidateForUpdateTag.class);

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        try
        {
            Invalidator invalidator = getInvalidator();
            // With no invalidator available, the tag does nothing and still returns SKIP_BODY.
            if (invalidator != null) {
                invalidator.invalidateForUpdate(getDependencyName());
            }
            return SKIP_BODY;
        }
        catch (HPDException exception)
        {
            throw new JspException(exception);
        }
    }
}
