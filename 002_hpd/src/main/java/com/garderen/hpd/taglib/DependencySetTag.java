package com.garderen.hpd.taglib;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.api.HPDException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * Creates a new dependency set and associates it with a dependency name.
 * A dependency name is required. Any nested dependency tags add their
 * dependencies to this enclosed dependency set.
 * <p/>
 * Upon exiting the dependency set tag it is added to the current caching
 * context instance. Thus, a tag which nests this tag will not receive
 * the specified dependency set.
 * <p/>
 * Use {@link #getDependencies()} to access the underlying dependency set and
 * add dependencies to it.
 * 
 * @tag dependencySet
 * @bodycontent JSP
 */
public class DependencySetTag extends TagDependencyNameSupport
{
	private static final Logger LOG = Logger.getLogger(DependencySetTag.class);
	
    /**
     * Created lazily, once per tag use. Cleared in setPageContext and release so a reused tag
     * instance never carries a set over from an earlier use.
     */
    private DependencySet<DependencyName> dependencies;

    /**
     * Returns the dependency set associated with this tag.
     * If no dependency set was yet created, it will attempt
     * to create one.
     * @return the dependency set, or null if there is no caching context.
     * @throws JspException if the caching context could not be obtained.
     */
    DependencySet<DependencyName> getDependencies() throws JspException
	{
		// The set stays null while there is no caching context, so each later call tries again.
		if (dependencies == null) {
			CachingContext context = getCachingContext();
			if (context != null) {
				dependencies = context.newDependencySet();
			}
		}
		return dependencies;
	}

	/**
     * @return EVAL_BODY_INCLUDE to evaluate this tag's body.
     */
    @Override
    public int doStartTag() throws JspException
	{
		super.doStartTag();
		// The set must exist before the body runs, so nested dependency tags find it through
		// findAncestorWithClass.
		getDependencies();
		return EVAL_BODY_INCLUDE;
	}

	/**
     * Adds the dependency set to the caching context.
     * @return the result of the superclass's doAfterBody().
     */
    @Override
	public int doAfterBody() throws JspException
	{
        try {
    		CachingContext context = getCachingContext();
    		if (context != null) {
    			// The set is added after the body, once nested dependency tags have filled it.
    			// BodyTagSupport.doAfterBody returns SKIP_BODY, so the body runs once and the set
    			// is added once.
    			context.addDependencySet(getDependencyName(),getDependencies());
    		}
        } catch (HPDException e) {
            throw new JspException(e);
        }
		return super.doAfterBody();
	}

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTagSupport#release()
     */
    @Override
    public void release()
    {
        dependencies = null;
        super.release();
    }

	/* (non-Javadoc)
	 * @see javax.servlet.jsp.tagext.BodyTagSupport#setPageContext(javax.servlet.jsp.PageContext)
	 */
	@Override
    public void setPageContext(PageContext pageContext)
    {
        dependencies = null;
        super.setPageContext(pageContext);
    }
}
