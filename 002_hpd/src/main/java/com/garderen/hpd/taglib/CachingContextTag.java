package com.garderen.hpd.taglib;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

/**
 * Provides access to the tag's caching context.
 * By default it retrieves the caching context
 * from the servlet request object and places it
 * into a request scoped attribute with the name
 * 'cachingContext', which is also exported to
 * enclosing and following tags.
 * <p>
 * If more than one instance of this tag is used
 * within a page, the "name" attribute should be
 * set to something other than the default value
 * to avoid overwriting the interaction with other
 * tags.
 *
 * @tag cachingContext
 * @bodycontent JSP
 * 
 * @tei com.garderen.hpd.taglib.CachingContextTEI
 */
public class CachingContextTag extends TagCachingContextSupport
{
    /**
     * The "name" attribute must agree with what CachingContextTEI reads, so the request attribute
     * and the exported variable share one name.
     */
    private static final Logger LOG = Logger.getLogger(CachingContextTag.class);

    /** The name of the property view */
    private String name = "cachingContext";

    /**
     * Sets the name of the property view to export.
     * @param name non-null name.
     */
    public void setName(String name)
    {
        // If an attribute with this name already holds a view, it is reused, not replaced.
        this.name = name;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        // The caching context logic will place the property
        // view for the caching context into the appr. attr.
        getCachingContext(name);
        // The call is made only to store the view in request scope. This tag does not call
        // super.doStartTag, and the body is never evaluated.
        return SKIP_BODY;
    }
}
