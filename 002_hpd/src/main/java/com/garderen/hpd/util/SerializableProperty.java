package com.garderen.hpd.util;

/**
 * Specifies an object property that supports serialization by name. To be
 * serializable by name, an object property must be identified by an alias (name) and optional property args.
 */
public interface SerializableProperty
{
    /**
     * Return the property alias (name) for this property.
     *
     * @return the name of this property.
     */
    String propertyAlias();
    /**
     * Get the arguments for this property.
     *
     * @return an Object[] containing the arguments for the property or null if no arguments.
     */
    Object[] propertyArgs();
}
