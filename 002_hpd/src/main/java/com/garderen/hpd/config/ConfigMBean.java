package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * The management interface associated with a Configurable MBean.
 */

public interface ConfigMBean {
    /**
     * Identifies the registered MBean; ConfigServer logs it when registering.
     */
    public ObjectName getObjectName();
    public MBeanInfo getMBeanInfo();

    /**
     * These methods are used to retrieve property information 
     * and values associated with the JMX MBean Management interface.
     */ 

    public boolean has(String key) throws HPDException;
    /**
     * Callers in this package call has(key) first and read only when it is true, so a missing key
     * keeps the current setting.
     */
    public String getString(String key) throws HPDException;

    /**
     * Typed accessors for property values
     */

    public long getLong(String key) throws HPDException;

    public int getIntKMG(String key)  throws HPDException;
    public long getLongKMG(String key) throws HPDException;

    public int getInt(String key)  throws HPDException;

    public int getIntSTI(String key) throws HPDException;

    public long getLongSTI(String key) throws HPDException;

    public int getPercentage(String key) throws HPDException;
    
    public float getFloat(String key) throws HPDException;

    public boolean getBoolean(String key) throws HPDException;

    /**
     * Untyped fallback for values that have no typed accessor.
     */
    public Object getObject(String key) throws HPDException;
}
