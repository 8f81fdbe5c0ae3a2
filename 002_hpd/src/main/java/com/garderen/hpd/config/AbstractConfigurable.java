package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.jmx.JmxClient;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Base implementation for {@link Configurable} classes. It
 * centralizes logic for reconfiguration and gives reflective
 * access to the properties described by its {@link Metadata}.
 */
public abstract class AbstractConfigurable implements Configurable {
   
   
   // -----------------------------------------------------------------------
   // Constants
   // -----------------------------------------------------------------------
   
   private static final Logger log = Logger.getLogger(AbstractConfigurable.class);
   
   
   // -----------------------------------------------------------------------
   // Fields
   // -----------------------------------------------------------------------
   
   private JmxClient jmx;
   
   /**
    * Injected through setConfig. getConfig refuses to hand out a null, so the config must be set
    * before subscribing or before any lookup through it.
    */
   private Config config;
   
   
   // -----------------------------------------------------------------------
   // Configurable methods
   // -----------------------------------------------------------------------
   
   /**
    * Sets JMX implementation
    */
   public void setJmx(JmxClient jmx) {
      this.jmx = jmx;
   }
   
   /**
    *
    * HPD uses JMX as a common client interface to management
    * capabilities.
    *
    */
   protected JmxClient getJmx() {
      // Checked by Util.notNull on every call, so setJmx must already have been given a non-null
      // client before a subclass asks for it.
      return Util.notNull("jmx", jmx);
   }
        
   /**
    * {@inheritDoc}
    *
    * Manages all configuration resoruces that an object needs such as tuning
    * settings.
    */
   public Config getConfig() {
      return Util.notNull("config", config);
   }
   
   /**
    * Sets configuration.
    * @see #getConfig()
    *
    */
   public void setConfig(Config config) {
      this.config = config;
   }
   
   /**
    * {@inheritDoc}
    *
    * The default implementation logs the name of this reconfiguration
    * and exits. If you're not adding
    * any new properties, then this is sufficient.
    *
    */
   public void reconfigure(ConfigMBean mBean) 
   throws HPDException {
      // Only logs. Subclasses that add properties call this first and then copy each key the bean
      // carries.
      log.info(mBean.getString("name") + ".reconfigure()");
   }
   
   
   /**
    * {@inheritDoc}
    *
    */
   public Metadata getMetadata() {
      // A new Metadata is built on every call. getProperty and setProperty call this each time, so
      // subclasses that add attributes pay that cost on every property access.
      return new Metadata(this);
   }
   
      
   // -----------------------------------------------------------------------
   // Object
   // -----------------------------------------------------------------------
   
   /**
    * String-ifies this
    */
   public String toString() {
      StringBuilder buffer = new StringBuilder();
      // A subclass instance whose getName() returns "main" renders as its short class name
      // followed by "(main)".
      buffer.append(Util.getUnqualifiedClassName(getClass().getName()));
      buffer.append("(").append(getName()).append(")");
      return buffer.toString();
   }
   
   
   // -----------------------------------------------------------------------
   // Java Bean-like access to underlying properties
   // -----------------------------------------------------------------------
   
   /**
    * Logs a property assignment when debugging is enabled.
    */
   protected void logSet(String property, Object value) {
      if (log.isDebugEnabled()) {
         String stringValue = (null != value) ? value.toString() : null;
         log.debug(getName() + "." + property + "=" + stringValue);
      }
   }
   
   /*--------------------------------------------------------------*/
   /**
    *
    * This method is used to filter child objects from parent objects.
    * One common question is how to keep HPD simple without overwhelming
    * users by presenting them with too many options. Sure, HPD can
    * model almost anything, but the configuration gets too unwieldy.
    *
    * @return true if this a class that we care about modeling.
    *
    */
   public static boolean isConfigurable(String className) {
      // Both tests must hold. "com.garderen.hpd.config.CacheConfigInfo" qualifies;
      // "com.garderen.hpd.config.AbstractConfigurable" does not. The prefix test also admits
      // classes in subpackages.
      if (null == className) return false;
      String PACKAGE_PREFIX = "com.garderen.hpd.config.";
      String CONFIGINFO_SUFFIX = "ConfigInfo";
      return 
      className.startsWith(PACKAGE_PREFIX)
      &&
      className.endsWith(CONFIGINFO_SUFFIX);
   }
  
   
   
   // -----------------------------------------------------------------------
   // Properties
   // -----------------------------------------------------------------------
   
   /*--------------------------------------------------------------*/
   /**
    * {@inheritDoc}
    *
    * <p>Using introspection, this method gets a property's value.
    * The name of this method is derived from the property's name. 
    * e.g. A property called "http" would expect an "isHttp()" method
    * if its attribute in the associated {@link Metadata} is an "is" attribute.
    *
    * @see #setProperty(String,Object)
    *
    */
   public Object getProperty(String property) {
      Util.notNull("property", property);
      String op = getName() + ".getProperty(" + property + ")";
      
      Object value = null;
      // Only properties declared in the metadata can be read. An unknown name fails the notNull
      // check below before any reflection happens.
      Metadata.Attribute attdef = getMetadata().getAttribute(property);
      Util.notNull(getName() + "." + property + " metadata", attdef);
      
      // "maxBytes" gives getMaxBytes and getRawMaxBytes. An "is" attribute "http" gives isHttp and
      // isRawHttp.
      String prefix = (attdef.isIs() ? "is" : "get");
      String root = Character.toUpperCase(property.charAt(0)) + property.substring(1);
      String methodName = prefix + root;
      String rawMethodName = prefix + "Raw" + root;
      
      // Lookup order: raw getter on this, getter on the dao, getter on this
      Object object = null;
      Method method = null;
      try {
         // A public raw getter on this object wins over everything else, so a subclass can expose
         // the unconverted stored value.
         object = this;
         method = object.getClass().getMethod(rawMethodName, (Class[])null); 
      }
      catch (Exception ignore) { /* Ignore exception */ }
      if (method == null) {
         try { 
            // The DAO getter is tried before this object's own getter. For CacheConfigInfo, a
            // property such as maxBytes is therefore read from the CacheDao, not through the
            // editor-converting getMaxBytes. getDao may build the DAO lazily here; a failure while
            // doing so is swallowed and the lookup falls through.
            object = getDao();
            method = object.getClass().getMethod(methodName, (Class[])null); 
         }
         catch (Exception ignore) { /* Ignore exception */ }
      }
      if (method == null) {
         try { 
            // Last resort. getMethod finds public methods only, including inherited ones.
            object = this;
            method = object.getClass().getMethod(methodName, (Class[])null); 
         }
         catch (Exception ignore) { /* Ignore exception */ }
      }
      if (method == null) {
         String error = "reflect " + methodName + "()";
          throw new HPDConfigException(op + " : " + error);
      }
      try {
         value = method.invoke(object, (Object[])null);
      }
      catch (InvocationTargetException e) {
         if (log.isDebugEnabled() 
             && e.getCause() != null 
             && e.getCause() instanceof HPDUninitializedException) {
            log.debug("getProperty("+ getName() + "." + property + ") " + 
                     e.getCause().getMessage());
         }
      }
      catch (Exception e) {
         String error = "invoke " + methodName + "()";
         throw new HPDConfigException(op + " : " + error, e);
      }
      
      if (log.isTraceEnabled()) {
         if (value != null) {
            log.trace(op + " returns " + value + " (" + value.getClass() + ")");
         }
         else {
            log.trace(op + " returns null");
         }
      }
      return value;
   }

   /*--------------------------------------------------------------*/
   /**
    * {@inheritDoc}
    *
    * <p>Using introspection, this method sets a property's value.
    * The name of this method is derived from the property's name. 
    * e.g. <pre>
    * " AbstractConfigurable.setProperty("myProperty", new Long(123456)) ;
    * </pre>
    * causes the HPD code to look for a <i>setMyProperty(long)</i>
    * method in the class.  If the method is found, it is invoked with
    * the value. 
    *
    * @see #getProperty(String)
    *
    */
   public void setProperty(String property, Object value) {
      Util.notNull("property", property);
      String op = getName() + ".setProperty(" + property + "," + value + ")";
      
      Metadata.Attribute attdef = getMetadata().getAttribute(property);
      Util.notNull("metadata for " + getName() + "." + property, attdef);
      
      // The value's runtime class must be assignable to the declared attribute type. A null value
      // skips this check and goes straight to the setter.
      Class assignedClass = Util.getClass(attdef.getType());
      if (value != null 
          && ! assignedClass.isAssignableFrom(value.getClass())) {
         String error = value.getClass().getName() 
            + " not assignable to " + assignedClass.getName();
         throw new HPDConfigException(op + " : " + error);
      }
      
      String prefix = "set";
      String methodName =  prefix + 
         Character.toUpperCase(property.charAt(0)) + 
         property.substring(1);
      // The lookup uses the unboxed type so a boxed value, such as a Long, can reach a setter
      // declared with a primitive parameter; Method.invoke unboxes it.
      Class cls = Util.getUnboxedClass(attdef.getType());
      Object object = null;
      Method method = null;
      try {
         // Unlike getProperty, there is no raw variant here. The DAO setter is tried first, then
         // this object's.
         object = getDao();
         method = object.getClass().getMethod(methodName, cls);
      }
      catch (Exception ignore) { /* Ignore exception */ }
      if (method == null) {
         try {
            object = this;
            method = object.getClass().getMethod(methodName, cls);
         }
         catch (Exception ignore) { /* Ignore exception */ }
      }
      if (method == null) {
         String error = "introspect " + methodName + "(" + cls.getName() + ")";
         throw new HPDConfigException(op + " : " + error);
      }
      try {
         method.invoke(object, value);
      }
      catch (Exception e) {
         // Every invoke failure is wrapped and rethrown, including an exception thrown by the
         // setter. Passing null to a primitive parameter ends up here as well.
         String error = "invoke " + object + "." + methodName 
            + "((" + cls.getName() + ")" + value + ")";
         throw new HPDConfigException(op + " : " + error, e);
      }
   }
   
   
   
   // -----------------------------------------------------------------------
   // HPD-specific properties
   // -----------------------------------------------------------------------
   
   /**
    * Subclasses with HPD options should evaluate, parse, and cache those
    * options.
    * 
    */
   public boolean hasHpdProperties() {
      // Callers should test this before calling getHpdProperties, whose default returns null.
      return false;
   }
   
   /*--------------------------------------------------------------*/
   /**
    * Subclasses with HPD option properties should evaluate, cache, and
    * return those options.
    */
   public Properties getHpdProperties() {
      return null;
   }
  
   
   
   private Dao dao = null;
   
   public void setDao(Dao dao) {
      this.dao = dao;
   }
   
   public Dao getDao() {
      // The DAO is created lazily on first access. After setDao(null), the next call builds a
      // fresh one through newDao.
      if (dao == null) {
         dao = newDao();
      }
      return dao;
   }
   
   /**
    * Supplies the DAO that backs the subclass's properties. getDao calls this only while no DAO is
    * held.
    */
   protected abstract Dao newDao();
 
}
