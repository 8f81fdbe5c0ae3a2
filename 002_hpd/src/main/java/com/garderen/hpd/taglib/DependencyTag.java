package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.api.HPDException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * Establishes a dependency with the contextual cachingContext.
 * <p>
 * If the "critical" attribute is set, then the dependency
 * added is a critical dependency.
 * <p>
 * If this tag is nested within a dependencySet tag
 * then the dependency will be established on that dependencySet.
 *
 * @tag dependency
 * @bodycontent JSP
 */
public class DependencyTag extends TagDependencyNameSupport
{
    private boolean critical;

	private static final Logger LOG = Logger.getLogger(DependencyTag.class);
	
    /**
     * @param critical true to set a critical dependency, false if not.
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
        // This tag does not call super.doStartTag. Without a caching context nothing is recorded,
        // even inside a dependencySet.
        CachingContext context = getCachingContext();
        if (context != null) {
        	try {
        	    DependencyName dep = getDependencyName();
        	    DependencySetTag dependencySetTag = 
        	        (DependencySetTag)findAncestorWithClass(this,DependencySetTag.class);
        	    // Inside a dependencySet, the dependency goes into that set rather than into the
        	    // context. The set reaches the context only in its own doAfterBody.
        	    if (dependencySetTag != null) {
        	        DependencySet<DependencyName> dependencies = dependencySetTag.getDependencies();
                    dependencies.add(dep);
                    // The dependency is added to the set first, then marked critical there.
                    if (critical) {
                        dependencies.makeCritical(dep);
                    }
        	    } else {
        	        // Outside a set, a critical dependency is passed only to makeCritical, and
        	        // addDependency is not called for it.
        	        if (critical)
        	            context.makeCritical(dep);
        	        else
        	            context.addDependency(dep);
        	    }
        	} catch (HPDException e) {
        		throw new JspException(e);
        	}
        }
        return SKIP_BODY;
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
        setCritical(false);
        super.setPageContext(pageContext);
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#release()
     */
    @Override
    public void release()
    {
        setCritical(false);
        super.release();
    }
}
