package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.CachingContextUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * An abstract tag lib support class which automatically resolves
 * the contextual caching context and allows it to be
 * accessed by the doStartTag() or overriden doEndTag() method.
 * <p>
 * This tag by default places a property view for the
 * caching context in the request scoped context for
 * use by subsequent tag invocations or by nesting tags.
 * 
 */
public abstract class TagCachingContextSupport extends BodyTagSupport
{
	private static final Logger LOG = Logger.getLogger(TagCachingContextSupport.class);

	/**
	 * Serves as both the request attribute name and the default scripting variable.
	 * CachingContextTag and DefaultTEI use the same name.
	 */
	public static final String DEFAULT_CACHING_CONTEXT_VAR = "cachingContext";
    
    /**
     * Cached for one tag use. Cleared in setPageContext and release so a reused instance resolves
     * the context again.
     */
    private CachingContext cachingContext;
    
    /** 
     * Determines the caching context 
     * @param attr the name of the request scope attribute to use.
     */
    protected CachingContext getCachingContext(String attr) throws JspException
    {
        // The first tag in a request to ask for a given attribute creates the view. Later tags in
        // the same request reuse it and share one context.
        try
        {
            // initialize the caching context to the request scoped variable
            CachingContextPropertyView view = 
                (CachingContextPropertyView)pageContext.getAttribute(attr,PageContext.REQUEST_SCOPE);
            if (view == null) {
                HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
                CachingContext context = CachingContextUtil.getCachingContext(req);
                // The view is stored even when the resolved context is null. Later lookups then
                // return null without resolving again.
                view = new CachingContextPropertyView(context);
                pageContext.setAttribute(attr,view,PageContext.REQUEST_SCOPE);
            }
            else
            {
                if (LOG.isTraceEnabled())
                    LOG.trace("PageContext already has a value for attribute \""+attr+"\"");
            }

            return view.getContext();
        }
        catch(Throwable throwable)
        {
            // Every Throwable, including runtime exceptions and Errors, surfaces as a
            // JspException.
            throw new JspException(throwable);
        }
    }

    /**
     * Obtains the caching context, resolving it once per tag use.
     * @return the caching context.
     * @throws JspException if the caching context could not be obtained.
     */
    protected CachingContext getCachingContext() throws JspException
    {
    	// A null result is not cached, so the next call looks it up again through the request
    	// attribute.
    	if (cachingContext == null)
    		cachingContext = getCachingContext(DEFAULT_CACHING_CONTEXT_VAR);
    	return cachingContext;
    }

	/* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException
    {
    	// The context is resolved before super, so subclasses that call super first can use it
    	// within their own doStartTag.
    	getCachingContext();
        return super.doStartTag();
    }

	/* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#setPageContext(javax.servlet.jsp.PageContext)
     */
    @Override
    public void setPageContext(PageContext pageContext)
    {
    	cachingContext = null;
        super.setPageContext(pageContext);
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#release()
     */
    @Override
    public void release()
    {
        cachingContext = null;
        super.release();
    }
}
