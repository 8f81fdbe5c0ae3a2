package com.garderen.hpd.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.log4j.Logger;

/**
 * The tag extra info for the tag with a default cachingContext.
 */
public class DefaultTEI extends TagExtraInfo
{
    private static final Logger LOG = Logger.getLogger(DefaultTEI.class);

    /** Returns a new variable info for a caching context variable */
    protected static VariableInfo newCachingContextVar(String name)
    {
        // true declares a new variable. AT_END makes it visible after the end tag. Its type
        // matches the view stored by TagCachingContextSupport.
        return new VariableInfo(name, CachingContextPropertyView.class.getName(), true,
                VariableInfo.AT_END);
    }

    /**
     * Used when the tag has no "name" attribute, so the variable takes the default request
     * attribute name.
     */
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return new VariableInfo[] {
                newCachingContextVar(TagCachingContextSupport.DEFAULT_CACHING_CONTEXT_VAR) };
    }
}
