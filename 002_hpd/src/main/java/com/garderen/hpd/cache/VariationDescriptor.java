package com.garderen.hpd.cache;

import java.io.Serializable;

import com.garderen.hpd.util.SerializableProperty;

/**
 * Names a piece of request data that a page's content varies by. Descriptors are ordered by name.
 */
public abstract class VariationDescriptor implements SerializableProperty, Serializable, Comparable<VariationDescriptor>
{
    private static final long serialVersionUID = 1L;

    protected String name;

    public VariationDescriptor()
    {
    }

    public VariationDescriptor(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public abstract String propertyAlias();

    public abstract Object[] propertyArgs();

    public int compareTo(VariationDescriptor other)
    {
        return name.compareTo(other.name);
    }
}
