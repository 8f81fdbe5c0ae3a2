package com.garderen.hpd.taglib;

import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.api.InvalidatorUtil;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * Support class for tags that need an invalidator.
 */
public abstract class TagInvalidatorSupport extends TagDependencyNameSupport
{
    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(TagInvalidatorSupport.class);

    /**
     * Holds the Invalidator
     */
    private Invalidator invalidator;

    /**
     * Return the invalidator. if the invalidator has already been created
     * return it. Otherwise create it and store it for later reuse.
     */
    protected Invalidator getInvalidator()
    {
        // Fetched at most once per page context. The cached instance is dropped in setPageContext
        // and release, so a reused tag fetches it again.
        if (invalidator == null)
        {
            invalidator = InvalidatorUtil.getInvalidator();
        }
        return invalidator;
    }

    public void setPageContext(final PageContext val)
    {
        // clear the invalidator
        invalidator = null;

        super.setPageContext(val);
    }

    public void release()
    {
        invalidator = null;

        super.release();
    }
}
