/*
 * Serves configuration values as dynamic MBeans from the local MBean server. getInstance wraps a
 * Configurable in an inner agent named from the configurable's class and name, and register only
 * accepts such agents. The agent reads each property from the Configurable and converts it to an
 * open type through the configurable's Metadata attribute definition. It then parses that value
 * into numbers, booleans or editor-backed values for ConfigMBean callers, while JMX attribute
 * writes go straight to setProperty. reconfigure, the one operation invoke accepts, is handled by
 * the config server's own mbean and forwarded there by every other agent.
 */
package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.ConfigMBean;
import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.config.KiloMegaGigaNumberEditor;
import com.garderen.hpd.config.PercentageEditor;
import com.garderen.hpd.config.SmallTimeIntervalEditor;
import com.garderen.hpd.util.Util;

import java.beans.PropertyEditorSupport;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * A local jmx implementation using Mbeans to expose Configuration values.
 */
public class LocalJmx extends RemoteJmx implements JmxServer {

  // ------------------------------------------------------------------------
  // Class Constants
  // ------------------------------------------------------------------------
  
  private static final Logger log = Logger.getLogger(LocalJmx.class);
  
  // ------------------------------------------------------------------------
  // Injected Properties
  // ------------------------------------------------------------------------

  private DataSource dataSource;
  
  /**
   * Must be injected before getInstance is called, because getDataSource passes the field through
   * Util.notNull for each new agent.
   */
  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }
  
  protected DataSource getDataSource() {
    return Util.notNull("dataSource", dataSource);
  }

  // ------------------------------------------------------------------------
  // AbstractJmx Implementation
  // ------------------------------------------------------------------------
  
  @Override
  public void init() {
  }

  /**
   * Empty override: unlike RemoteJmx.shutdown it closes no cluster connection, since the
   * getConfigServer override here never creates one.
   */
  @Override
  public void shutdown() {
    
  }
  
  // ------------------------------------------------------------------------
  // JmxServer Implementation
  // ------------------------------------------------------------------------
  
  public MBeanServerConnection getConfigServer() throws HPDException {
    // Overrides the cluster connection of RemoteJmx with the local server from getServer, so
    // inherited lookups such as getConfigMBeans and the agents' reconfigure forwarding all use
    // this server.
    return getServer();
  }

  /**
   * Builds the agent but does not register it; callers pass the result to register. The null check
   * on config sits outside the try, while any later failure (object name, missing data source) is
   * logged and rethrown as HPDConfigException.
   */
  public ConfigMBean getInstance(Configurable config) throws HPDException {
    Util.notNull("config", config);
    try {
      if (log.isDebugEnabled()) {
        log.debug("getInstance(config=" + config.getName() + ")");
      }
      // define default mbean properties
      ObjectName objectName = getObjectName(
          config.getClass().getName(), 
          config.getName());

      // construct new mbean
      return new ConfigMBeanAgent(getDataSource(), objectName, config);

    } catch (Exception e) {
      log.error("getInstance() exception", e);
      throw new HPDConfigException(e);
    }
  }

  public boolean register(ConfigMBean mBean) throws HPDException {
    Util.notNull("mBean", mBean);
    // The instanceof test runs first and short-circuits, so a RemoteJmx proxy or any other
    // ConfigMBean yields false without reaching the server.
    return (mBean instanceof ConfigMBeanAgent) && 
      super.register(mBean, mBean.getObjectName());
  }

  // ------------------------------------------------------------------------
  // Twixt Jmx and Config layer
  // ------------------------------------------------------------------------
  
  private class ConfigMBeanAgent implements ConfigMBean, DynamicMBean {
    
    private DataSource dataSource;
    
    /**
     * Name the agent is registered under; reconfigure compares it with the config server's object
     * name to decide whether to forward.
     */
    private ObjectName objectName;
    
    /**
     * Source of both the property values and the attribute Metadata used for conversion and
     * MBeanInfo.
     */
    private Configurable config;

    /**
     * Filled lazily by getMBeanInfo and then reused for the agent's lifetime.
     */
    private MBeanInfo mBeanInfo;
    
    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    
    /** Constructs a new configuration mbean. */
    public ConfigMBeanAgent(DataSource dataSource, 
        ObjectName objectName, 
        Configurable config) {
      
      // Values are stored without checks; the data source is only checked when read through
      // getDataSource.
      setDataSource(dataSource);
      setObjectName(objectName);
      setConfig(config);
    }
    
    // ------------------------------------------------------------------------
    // Dependencies
    // ------------------------------------------------------------------------

    public void setDataSource(DataSource dataSource) {
      this.dataSource = dataSource;
    }
    
    protected DataSource getDataSource() {
      return Util.notNull("dataSource", dataSource);
    }
    
    public ObjectName getObjectName() {
      return this.objectName;
    }

    private void setObjectName(ObjectName name) {
      this.objectName = name;
    }

    private void setConfig(Configurable config) {
      this.config = config;
    }

    private Configurable getConfig() {
      return this.config;
    }
    
    /**
     * Every read, from JMX or the typed getters, goes through here: the raw property is passed to
     * the attribute definition's toOpenType, so a Configurable value becomes its name and an enum
     * constant its toString, while other values pass unchanged.
     */
    private Object get(String name) {
      Util.notNull("name", name);
      Object value = getConfig().getProperty(name);
      Metadata.Attribute attdef = getConfig().getMetadata().getAttribute(name);
      value = attdef.toOpenType(value);
      if (log.isTraceEnabled()) {
        if (value!=null) {
          log.trace("get(" + name + ") returns " + value + " (" + 
            value.getClass() + ")");
        } else {
          log.trace("get(" + name + ") returns null");
        }
      }
      if (log.isTraceEnabled()) {
        log.trace("get(" + name + ") returns " + value);
      }
      return value;
    }
      
    /**
     * The value is written as received, with no conversion back from its open type; interpreting
     * it is left to Configurable.setProperty.
     */
    private void set(String name, Object value) {
      Util.notNull("name", name);
      getConfig().setProperty(name, value);
    }
    
    /**
     * Typed getters use this so a missing value reaches Util.notNull labelled with the property
     * name before any parsing is attempted.
     */
    private Object getNotNull(String name) {
      return Util.notNull(name, get(name));
    }
    
    // ------------------------------------------------------------------------
    // Object Implementation
    // ------------------------------------------------------------------------

    @Override
    public String toString() {
      return getObjectName().toString();
    }
    
    // ------------------------------------------------------------------------
    // ConfigMBean Implementation
    // ------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    public boolean has(String name) throws HPDException {
      // True only when the converted value is non-null, so a property holding null counts as
      // absent.
      return get(name)!=null;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getString(String name) throws HPDException {
      Object value = get(name);
      return value!=null ? value.toString() : null;
    }
    
    /**
     * {@inheritDoc}
     */
    public long getLong(String name) throws HPDException {
      // Parses the value's string form, so an Integer 5 and a String "5" both give 5L; text such
      // as "1.5" throws NumberFormatException.
      return Long.parseLong(getNotNull(name).toString());
    }

    /**
     * {@inheritDoc}
     */
    public int getIntKMG(String name) throws HPDException {
      // A new editor is made per call with the target class; the cast requires the editor to yield
      // an Integer for the given text.
      PropertyEditorSupport editor = new KiloMegaGigaNumberEditor(Integer.class);
      editor.setAsText(getNotNull(name).toString());
      return (Integer)editor.getValue();
    }
      
    /**
     * {@inheritDoc}
     */
    public long getLongKMG(String name) throws HPDException {
      PropertyEditorSupport editor = new KiloMegaGigaNumberEditor(Long.class);
      editor.setAsText(getNotNull(name).toString());
      return (Long)editor.getValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getInt(String name) throws HPDException {
      // Parses the string form; non-integer text throws NumberFormatException, and the boxed
      // result is unboxed on return.
      return new Integer(getNotNull(name).toString());
    }

    /**
     * {@inheritDoc}
     */
    public int getIntSTI(String name) throws HPDException {
      // Same editor pattern as getIntKMG, using the small time interval editor with Integer as
      // target.
      PropertyEditorSupport editor = new SmallTimeIntervalEditor(Integer.class);
      editor.setAsText(getNotNull(name).toString());
      return (Integer)editor.getValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public long getLongSTI(String name) throws HPDException {
      PropertyEditorSupport editor = new SmallTimeIntervalEditor(Long.class);
      editor.setAsText(getNotNull(name).toString());
      return (Long)editor.getValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public int getPercentage(String name) throws HPDException {
      // The percentage editor is built with no target class and its value is cast to Integer.
      PropertyEditorSupport editor = new PercentageEditor();
      editor.setAsText(getNotNull(name).toString());
      return (Integer)editor.getValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public float getFloat(String name) throws HPDException {
      // Example: a stored "1.5" or Double 1.5 both give 1.5f through the string form.
      return new Float(getNotNull(name).toString());
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean getBoolean(String name) throws HPDException {
      // Boolean.valueOf(String) is true only for "true" in any case; "yes" or "1" give false
      // rather than an error.
      return Boolean.valueOf(getNotNull(name).toString());
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getObject(String name) throws HPDException {
      return get(name);
    }

    // ------------------------------------------------------------------------
    // DynamicMBean Implementation
    // ------------------------------------------------------------------------
    
    private String getName() {
      // Default target of reconfigure when invoke gets no single String parameter.
      return this.getConfig().getName();
    }
    
    /**
     * {@inheritDoc}
     */
    public MBeanInfo getMBeanInfo() {
      // Cached after the first call, so attributes added to the metadata later are not reported by
      // this agent.
      if (mBeanInfo==null) {
        mBeanInfo = getConfig().getMetadata().getMBeanInfo();
      }
      return mBeanInfo;
    }
    
    // ------------------------------------------------------------------------
    // DynamicMBean Implementation: Attributes
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public Object getAttribute(String attribute) throws AttributeNotFoundException, 
        MBeanException, 
        ReflectionException {
      // Uses the same open-type conversion as the typed getters, so a JMX client sees names
      // instead of Configurable objects.
      return get(attribute);
    }

    /**
     * {@inheritDoc}
     */
    public AttributeList getAttributes(String[] attributes) {
      // Sized to the request; each name is added in request order, with null values kept.
      AttributeList list = new AttributeList(attributes.length);
      for (String attribute : attributes) {
        list.add(new javax.management.Attribute(attribute, 
          get(attribute)));
      }
      return list;
    }
    
    /**
     * {@inheritDoc}
     */
    public void setAttribute(javax.management.Attribute attribute) 
        throws AttributeNotFoundException, 
        InvalidAttributeValueException, 
        MBeanException, 
        ReflectionException {
      set(attribute.getName(), attribute.getValue());
    }
    
    /**
     * {@inheritDoc}
     */
    public AttributeList setAttributes(AttributeList attributes) {
      // Each element is cast to javax.management.Attribute, and the whole input list is returned
      // as the set of applied attributes.
      for (Object object : attributes) {
        javax.management.Attribute attribute = (javax.management.Attribute)object;
        set(attribute.getName(), attribute.getValue());
      }
      return attributes;
    }
    
    // ------------------------------------------------------------------------
    // DynamicMBean Implementation: Operations
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public Object invoke(String actionName, Object[] params, String[] signature) 
        throws MBeanException, 
        ReflectionException {
      // Any failure here, including an unknown action name, reaches the caller wrapped in
      // MBeanException.
      try {
        if (!actionName.equals("reconfigure")) {
          throw new HPDException("Invalid operation=" + actionName);
        }
        String name = getName();
        // Example: invoke("reconfigure", new Object[]{"cache"}, null) uses "cache"; null, empty or
        // non-String params keep the configurable's own name.
        if (params!=null && params.length == 1 && params[0] instanceof String) {
          name = (String)params[0];
        }
        reconfigure(name);
      } catch (Exception e) {
        throw new MBeanException(e);
      }
      return null;
    }
    
    /**
     * name is used only in the log messages; the forwarded call always carries this agent's own
     * configurable name.
     */
    private void reconfigure(String name) throws Exception {
      // only the config server mbean handles reconfigure itself,
      // every other mbean forwards the request to it
      if (getObjectName().equals(getConfigServerObjectName())) {
        if (log.isDebugEnabled()) {
          log.debug("notify reconfigure(" + name + ")");
        }
      } else {
        if (log.isDebugEnabled()) {
          log.debug("redirect reconfigure(" + name + ")");
        }
        // Calls the config server's invoke with one String parameter, which that agent's invoke
        // accepts as the name before taking the local branch.
        getConfigServer().invoke(getConfigServerObjectName(), 
            "reconfigure", 
            new Object[]{getName()}, null);
      }
    }
    
  } // ConfigMBeanAgent

} // LocalJmx
