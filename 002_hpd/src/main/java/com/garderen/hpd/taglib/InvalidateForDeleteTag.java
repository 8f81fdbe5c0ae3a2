package com.garderen.hpd.taglib;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.api.Invalidator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * The class for the InvalidateForDelete tag.
 *
 * @tag invalidateForDelete
 * @bodycontent empty
 */
public class InvalidateForDeleteTag extends TagInvalidatorSupport
{
	private static final Logger LOG = Logger.getLogger(InvalidateForDeleteTag.class);

    private boolean critical;

    /**
     * Sets whether the invalidation datum is critical.
     * @param critical
     */
    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        // With no invalidator available, nothing happens and no error is raised.
        try
        {
            Invalidator invalidator = getInvalidator();
            if (invalidator != null) {
                // The critical flag is passed as set. It is false unless the attribute was given
                // for this use.
                invalidator.invalidateForDelete(getDependencyName(),critical);
            }
            return SKIP_BODY;
        }
        catch (HPDException exception)
        {
            // HPDException is wrapped so the page's JSP error handling sees it.
            throw new JspException(exception);
        }
    }
    
    // Note: setCritical, setPageContext and release are all tightly
    //       coupled and must clean up anything that is allocated.
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#setPageContext(javax.servlet.jsp.PageContext)
     */
    @Override
    public void setPageContext(PageContext pageContext)
    {
        // Resets critical so a reused tag instance does not keep the attribute value from an
        // earlier use.
        critical = false;
        super.setPageContext(pageContext);
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#release()
     */
    @Override
    public void release()
    {
        critical = false;
        super.release();
    }
}
