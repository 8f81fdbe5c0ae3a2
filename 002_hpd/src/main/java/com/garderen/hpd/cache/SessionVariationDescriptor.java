package com.garderen.hpd.cache;

/**
 * Content variations can depend on information stored in an HttpSession. A SessionVariationDescriptor contains the
 * information necessary to access this session data. The session data is associated with a variation key, so that the
 * cache can be targeted.
 */
public class SessionVariationDescriptor extends VariationDescriptor
{
    /** The serialVersionUID */
    private static final long serialVersionUID = 20080808L;
    /** The property alias setting for the variation descriptor type. */
    public static final String PROPERTY_ALIAS = "sessionDescriptor";


    public SessionVariationDescriptor()
    {
    }


    public SessionVariationDescriptor(String name)
    {
        super(name);
    }


    @Override
    public String propertyAlias()
    {
        // Same text as PROPERTY_ALIAS; if either is renamed, the other must change with it.
        return "sessionDescriptor";
    }


    @Override
    public Object[] propertyArgs()
    {
        // The only argument is the name, matching the one-argument constructor.
        return new Object[]{name};
    }
}
