package com.garderen.hpd.taglib;

import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.HPDException;

import javax.servlet.jsp.PageContext;

import org.apache.log4j.Logger;

/**
 * Support class for tags that specify the scope and id attributes.
 */
public abstract class TagDependencyNameSupport extends TagCachingContextSupport
{
    /**
     * Holds the scope argument.
     */
    private String scope;

    /**
     * Holds the id argument.
     */
    private String id;

    /**
     * Holds dependency name
     */
    private DependencyName dependencyName;

    /**
     * Logger for this class.
     */
    private static final Logger LOG = Logger.getLogger(TagDependencyNameSupport.class);

    /**
     * Assign a value to scope.
     */
    public void setScope(final String val)
    {
        scope = val;
    }

    /**
     * Assign a value to id.
     */
    public void setId(final String val)
    {
        id = val;
    }

    /**
     * Return the dependency name. if the dependency has already been created
     * return it. Otherwise create it, check for validity and store it.
     */
    protected DependencyName getDependencyName() throws HPDException
    {
        // The name is stored only after validate succeeds. If validate throws, the field stays
        // null and the next call builds and validates again.
        if (dependencyName == null)
        {
            final DependencyName dep = new DependencyName(scope, id);
            dep.validate();
            dependencyName = dep;
        }
        return dependencyName;
    }

    /**
     * Cleared on each new page context so a reused tag instance rebuilds the name from its current
     * scope and id.
     */
    public void setPageContext(final PageContext val)
    {
        // clear the dependencyName
        dependencyName = null;

        super.setPageContext(val);
    }

    /**
     * Dropped on release for the same reason.
     */
    public void release()
    {
        dependencyName = null;

        super.release();
    }
}
