package com.garderen.hpd.cache;

/**
 * Content variations can depend on a cookie. The default value stands for the cookie when a
 * request does not send it.
 */
public class CookieVariationDescriptor extends VariationDescriptor
{
    private static final long serialVersionUID = 1L;

    private String defaultValue;

    public CookieVariationDescriptor()
    {
    }

    public CookieVariationDescriptor(String name)
    {
        super(name);
    }

    public CookieVariationDescriptor(String name, String defaultValue)
    {
        super(name);
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String propertyAlias()
    {
        // StandardRequestSignature maps this alias when it reads variation files back.
        return "cookieDescriptor";
    }

    public Object[] propertyArgs()
    {
        return new Object[]{name, defaultValue};
    }
}
