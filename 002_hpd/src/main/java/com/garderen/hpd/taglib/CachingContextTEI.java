/*
 * Declares the page variable that a caching-context tag exports, named by its "name" attribute.
 */
package com.garderen.hpd.taglib;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.VariableInfo;

import org.apache.log4j.Logger;

/**
 * The tag extra info for the tag with a named cachingContext.
 */
public class CachingContextTEI extends DefaultTEI
{
    private static final Logger LOG = Logger.getLogger(CachingContextTEI.class);

    @Override
    public VariableInfo[] getVariableInfo(TagData data)
    {
        String name = data.getAttributeString("name");
        // Without a "name" attribute, DefaultTEI declares the default "cachingContext" variable.
        if (name == null) {
            return super.getVariableInfo(data);
        }

        return new VariableInfo[] { newCachingContextVar(name) };
    }
}
