/*
 * Static JMX helpers of two kinds. The first kind registers and unregisters MBeans on the local
 * server from JmxFactory, or on a given server, and logs failures instead of throwing them. The
 * second kind reads attributes and invokes operations over an MBeanServerConnection, and wraps
 * JMException and IOException in HPDException. Most lookups go through getRealObjectName, so a
 * caller can give a shorter name whose key properties are a subset of the registered one.
 * Attribute values can be flattened to comma-joined strings for display.
 */
package com.garderen.hpd.jmx.util;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.jmx.JmxFactory;
import com.garderen.hpd.util.Util;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class JmxUtil {
    
    private static final Logger log = Logger.getLogger(JmxUtil.class);
    
    /**
     * Callers check the result for null, so this may yield no server; in that case they only log
     * an error.
     */
    public static MBeanServer getMBeanServer() {
        return JmxFactory.getMBeanServer();
    }
    
    /**
     * Replaces any MBean already present under this name rather than failing. A malformed name
     * throws MalformedObjectNameException, which is a JMException and so is logged here like a
     * registration failure.
     */
    public static void registerMBean(Object object, String mbeanName){
        MBeanServer mbs = getMBeanServer();
        if (mbs != null) {
            try {
                ObjectName mbeanObjectName = new ObjectName(mbeanName);
                // Removal goes through getRealObjectName, so a registered MBean whose key
                // properties merely include all of these would also be removed. Without this step
                // a second registration under the same name would raise
                // InstanceAlreadyExistsException.
                unregisterIfRegistered(mbs, mbeanObjectName);           
                mbs.registerMBean(object,mbeanObjectName);
                if (log.isInfoEnabled())
                {
                    log.info("MBean: "+ mbeanName+ " registered to the MBean server.");
                }
            } catch (JMException e) {
                 log.error("cannot register MBean:" + mbeanName + ". Exception: " + Util.getStackTrace(e)); 
            }    
        } else {
            log.error("cannot obtain local MBeanServer"); 
        }
    }
    
    /**
     * Unlike registration, this checks only the exact name with isRegistered, so a longer name
     * that would match by key subset is left alone.
     */
    public static void unregisterMBean(String mbeanName){
        MBeanServer mbs = getMBeanServer();
        if (mbs != null) {
            try {
                ObjectName mbeanObjectName = new ObjectName(mbeanName);
                if (mbs.isRegistered(mbeanObjectName))
                {
                    mbs.unregisterMBean(mbeanObjectName);
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanName+ " unregistered from the MBean server.");
                    }
                }
                else
                {
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanName+ " does not exist in the MBean server.");
                    }                	
                }
            } catch (JMException e) {
                 log.error("cannot unregister MBean:" + mbeanName + ". Exception: " + Util.getStackTrace(e)); 
            }             	
        } else {
            log.error("cannot obtain local MBeanServer"); 
        }  
    }
    
    /**
     * Unlike the String variant, this keeps an MBean that already exists under the name and only
     * logs it, so the passed object is not registered in that case.
     */
    public static void registerMBean(MBeanServer mbeanserver, Object object, ObjectName mbeanObjectName)
    {
        if (mbeanserver != null) {
            try {
                if(!mbeanserver.isRegistered(mbeanObjectName))
                {
                    mbeanserver.registerMBean(object,mbeanObjectName);
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanObjectName.toString() + " registered to the MBean server.");
                    }                		
                }
                else
                {
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanObjectName.toString() + " already exists in the MBean server.");
                    }    
                }
            } catch (JMException e) {
                 log.error("cannot register MBean:" + mbeanObjectName.toString() + ". Exception: " + Util.getStackTrace(e)); 
            }    
        } else {
            log.error("null mbeanserver");
        }
    }
    
    /**
     * Only an exact name match is removed; a missing MBean is logged at info level, not treated as
     * an error.
     */
    public static void unregisterMBean(MBeanServer mbeanserver, ObjectName mbeanObjectName)
    {
        if (mbeanserver != null) {
            try {
                if (mbeanserver.isRegistered(mbeanObjectName))
                {
                    mbeanserver.unregisterMBean(mbeanObjectName);
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanObjectName.toString() + " unregistered from the MBean server.");
                    }                		
                }
                else
                {
                    if (log.isInfoEnabled())
                    {
                        log.info("MBean: "+ mbeanObjectName.toString() + " does not exist in the MBean server.");
                    }    
                }
            } catch (JMException e) {
                 log.error("cannot unregister MBean:" + mbeanObjectName.toString() + ". Exception: " + Util.getStackTrace(e)); 
            }    
        } else {
            log.error("null mbeanserver");
        }   	
    }
    
    /**
     * Any exception, including HPDException from a failed connection, is swallowed and reported as
     * false. So false means either that nothing matches or that the lookup could not be made.
     */
    public static boolean isMBeanReady(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName)
    {
    	boolean mbeanReady = false;
    	try
    	{
    		mbeanReady = (null != getRealObjectName(mBeanServerConnection, mBeanObjectName))?true:false;
    	}
    	catch (Exception ex)
    	{	
    	}
    	return mbeanReady;
    }
    
    /**
     * Resolves the name first so partial names work. An unmatched name throws HPDException, and so
     * does a failure inside the operation, since MBeanException is a JMException.
     */
    public static Object invokeMBeanOperation(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName,
            String operationName, Object[] params, String[] signature) throws HPDException {
        Object result = null;
        try
        {
            ObjectName realObjectName = getRealObjectName(mBeanServerConnection, mBeanObjectName);
            if (null == realObjectName)
            {
                throw new HPDException("ObjectName: " + mBeanObjectName + " not registered.");
            }
            
            result = mBeanServerConnection.invoke(realObjectName, operationName, params, signature);
        }
        catch (JMException ex)
        {
            throw new HPDException(ex);
        }
        catch (IOException ex)
        {
            throw new HPDException(ex);
        }
        return result;
    }
    
    /**
     * Same resolution and error wrapping as invokeMBeanOperation, applied to reading a single
     * attribute.
     */
    public static Object getMBeanAttribute(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName, String attribute) throws HPDException
    {
        Object result = null;
        try
        {
            ObjectName realObjectName = getRealObjectName(mBeanServerConnection, mBeanObjectName);
            if (null == realObjectName)
            {
                throw new HPDException("ObjectName: " + mBeanObjectName + " not registered.");
            }
            
            result = mBeanServerConnection.getAttribute(realObjectName, attribute);
        }
        catch (JMException ex)
        {
            throw new HPDException(ex);
        }
        catch (IOException ex)
        {
            throw new HPDException(ex);
        }
        return result;
    }   
    
    public static Map getMBeanAttributes(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName) throws HPDException
    {
        return getMBeanAttributes(mBeanServerConnection, mBeanObjectName, false);
    } 
    
    public static Map getMBeanAttributesAsStrings(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName) throws HPDException
    {
        return getMBeanAttributes(mBeanServerConnection, mBeanObjectName, true);
    }
    
    /**
     * The TreeMap keeps entries sorted by attribute name. Each attribute is fetched with its own
     * getAttribute call, so one unreadable attribute aborts the whole call with HPDException and
     * no partial map is returned.
     */
    public static Map getMBeanAttributes(MBeanServerConnection mBeanServerConnection, ObjectName mBeanObjectName, boolean asStrings) throws HPDException
    {   
        Map result = new TreeMap();
        try
        {
            ObjectName realObjectName = getRealObjectName(mBeanServerConnection, mBeanObjectName);
            if (null == realObjectName)
            {
                throw new HPDException("ObjectName: " + mBeanObjectName + " not registered.");
            }
            
            MBeanInfo info = mBeanServerConnection.getMBeanInfo(realObjectName);
            MBeanAttributeInfo[] attributes = info.getAttributes();
            if (null != attributes)
            {
                for (int i = 0; i < attributes.length; i++) 
                {
                    String attributeName = attributes[i].getName();
                    Object attributeValue = mBeanServerConnection.getAttribute(realObjectName, attributeName);
                    if (asStrings)
                    {
                        // Example with asStrings set: Integer[]{1,null,3} becomes "1,3", a List of
                        // "a","b" becomes "a,b", and a null value becomes the four-letter text
                        // "null".
                        String attributeValueStr = "null";
                        if (null != attributeValue)
                        {
                            if (attributeValue.getClass().isArray())
                            {
                                attributeValueStr = getArrayElements(attributeValue);
                            }
                            else if (attributeValue instanceof Collection) 
                            {
                                attributeValueStr = getCollectionElements((Collection)attributeValue);
                            }
                            else
                                attributeValueStr = attributeValue.toString();
                        }
                        // Replacing the value here means the map and the debug log below both hold
                        // the string form.
                        attributeValue = attributeValueStr;
                    }
                    result.put(attributeName, attributeValue);
                    if (log.isDebugEnabled()) {
                        log.debug("attribute " + attributeName + " value:" + attributeValue );
                    }
                }
            }
        }
        catch (JMException ex)
        {
            throw new HPDException(ex);
        }
        catch (IOException ex)
        {
            throw new HPDException(ex);
        }
        return result; 
    }
    
    /**
     * Example: ("cache", "1", "pool") gives
     * "com.garderen.hpd:componenttype=cache,componentinstance=1,resourcename=pool". Values are not
     * quoted, so arguments must not contain ',', '=', ':' or other characters that alter
     * ObjectName parsing.
     */
    public static String getObjectName(String componentType, String componentId, String resourceName) {
        
        //follow the Hpd JMX Objectname pattern
        StringBuilder strBld = new StringBuilder(128);
        strBld
          .append("com.garderen.hpd")
          .append(':')
          .append("componenttype").append('=').append(componentType)
          .append(',')
          .append("componentinstance").append('=').append(componentId)
          .append(',')
          .append("resourcename").append('=').append(resourceName);

        return strBld.toString();
    }
    
    /**
     * java.lang.reflect.Array is used so that primitive arrays such as int[] work as well as
     * object arrays. The counter j counts only appended elements, so {null,"a","b"} gives "a,b"
     * with no leading comma. An empty array gives an empty string.
     */
    private static String getArrayElements(Object arrayObj)
    {
        StringBuilder result = new StringBuilder();
        int length = Array.getLength(arrayObj);
        int j = 0;
        for (int i = 0; i < length; i++) 
        {
            Object element = Array.get(arrayObj, i);
            if (null == element)
            {
                continue;
            }
            if (j++ != 0)
            {
                result.append(",");
            }
            // Null elements are skipped, as for collections.
            // Primitive elements arrive boxed.
            result.append(element.toString());
        }
        return result.toString();
    }
    
    /**
     * Same joining rule as for arrays, in the collection's own iteration order; nulls neither
     * produce text nor a separator.
     */
    private static String getCollectionElements(Collection collection)
    {
        StringBuilder result = new StringBuilder();
        Iterator i = collection.iterator();
        Object obj;
        int j = 0;
        while( i.hasNext() ) 
        {
            obj = i.next();
            if (null !=obj)
            {
                if (j != 0)
                {
                    result.append(",");
                }
                result.append(obj.toString());
                j++;
            }
        }
        return result.toString();
    }
    
    /**
     * Returns the given name if it is registered as is. Otherwise it scans every MBean in the same
     * domain and returns the first one whose key properties contain each of the given key/value
     * pairs; the candidate may carry extra keys. Returns null when nothing matches. When several
     * MBeans match, the winner depends on the iteration order of the set returned by queryMBeans.
     */
    public static ObjectName getRealObjectName(MBeanServerConnection mbsc, ObjectName userDefinedObjectName) throws HPDException
    {
        if (log.isDebugEnabled()) 
        {
            log.debug("user defined objectName: " + userDefinedObjectName + ". Check for app server specific object name....");
        }  
        ObjectName realMBeanObjectName = null;
        try
        {
            if (mbsc.isRegistered(userDefinedObjectName))
            {
                return userDefinedObjectName;
            }
            String domain = userDefinedObjectName.getDomain();
    
    
            Hashtable userDefinedKeyPropertyList = userDefinedObjectName.getKeyPropertyList();
            // Example: "com.garderen.hpd:componenttype=x" matches
            // "com.garderen.hpd:componenttype=x,server=s1".
            Set objectInstances = mbsc.queryMBeans(ObjectName.getInstance(domain+":*"), null);
            Iterator it = objectInstances.iterator();
            // Stops at the first candidate that matches every key.
            while(it.hasNext() && realMBeanObjectName == null)
            {
                ObjectName appServerDefinedObjectName = ((ObjectInstance)it.next()).getObjectName();
                
                Set userDefinedKeywords = userDefinedKeyPropertyList.keySet();
                Iterator keySetIt = userDefinedKeywords.iterator();
                boolean containsAllKeys = true;
                // The inner loop ends at the first key that differs, so a candidate is rejected as
                // soon as one value fails to match.
                while(keySetIt.hasNext() && containsAllKeys)
                {
                    String key = (String)keySetIt.next(); 
                    // getKeyProperty returns null for a key the candidate lacks, so equals fails
                    // and such a candidate is rejected.
                    if(!((String)userDefinedKeyPropertyList.get(key)).equals(appServerDefinedObjectName.getKeyProperty(key))) 
                    {
                        containsAllKeys = false;
                    }              
                }
                
                if(containsAllKeys)
                {
                    realMBeanObjectName = appServerDefinedObjectName;
                }
                
            }
        }
        catch (JMException ex)
        {
            throw new HPDException(ex);
        }
        catch (IOException ex)
        {
            throw new HPDException(ex);
        }   
        if (log.isTraceEnabled()) 
        {
            log.trace("Real object name:" + realMBeanObjectName);
        }  
        return realMBeanObjectName;
    } 
    
    /**
     * Every exception, including HPDException from the lookup, is logged and not rethrown. So
     * registerMBean still attempts registration after a failed removal, and any resulting clash is
     * then logged there.
     */
    public static void unregisterIfRegistered(MBeanServerConnection mbsc, ObjectName userDefinedObjectName) {
        try {
            ObjectName realObjectName = getRealObjectName(mbsc, userDefinedObjectName);
            if(realObjectName != null) {
                log.info("MBean: "+ userDefinedObjectName+ " already exists in the MBean server. Unregistering the MBean." );
                mbsc.unregisterMBean(realObjectName);
            }   
        } catch (Exception e) {
            log.error("Check registeration of MBean:" + userDefinedObjectName + ". Exception: " + Util.getStackTrace(e)); 
        }
        
    }    
}
