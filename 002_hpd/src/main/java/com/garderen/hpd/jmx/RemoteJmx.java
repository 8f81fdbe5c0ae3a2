/*
 * JMX client that reaches configuration mbeans through a ClusterMBeanServerConnection built lazily
 * from a SimpleClusterService. The service pattern, web app context and listen addresses come from
 * HPD properties, with logged defaults. Lookups build ObjectNames or query patterns in the
 * com.garderen.hpd domain with resourcename=config, and each match is wrapped in ConfigMBeanProxy.
 * The proxy fetches every attribute remotely on each call and parses its string form. getInstance
 * and getConfigMBean(ObjectName) return null on any failure, while the name and list queries throw
 * HPDException. Proxies call getConfigServer virtually, so a subclass that overrides it redirects
 * them.
 */
package com.garderen.hpd.jmx;

import com.garderen.hpd.HPD;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cluster.ClusterMBeanServerConnection;
import com.garderen.hpd.cluster.ClusterService;
import com.garderen.hpd.cluster.SimpleClusterService;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.ConfigMBean;
import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.config.KiloMegaGigaNumberEditor;
import com.garderen.hpd.config.PercentageEditor;
import com.garderen.hpd.config.SmallTimeIntervalEditor;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.Util;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * JMX client accessing the configuration mbeans through a cluster
 * MBeanServerConnection.
 */
public class RemoteJmx extends AbstractJmx implements JmxClient {

  // ------------------------------------------------------------------------
  // Class Constants
  // ------------------------------------------------------------------------
  
  private static final Logger log = Logger.getLogger(RemoteJmx.class);

  // ------------------------------------------------------------------------
  // Service properties 
  // ------------------------------------------------------------------------
  
  private ClusterService clusterService;
  
  /**
   * Created on the first getConfigServer call and reused afterwards; shutdown closes it.
   */
  private ClusterMBeanServerConnection cmbsc;
  
  // ------------------------------------------------------------------------
  // AbstractJmx Impelementation
  // ------------------------------------------------------------------------
  
  /**
   * {@inheritDoc}
   */
  public void init() {
    
  }
  
  /**
   * {@inheritDoc}
   */
  public void shutdown() {
    // Any failure is swallowed, including shutdown before getConfigServer while cmbsc is still
    // null.
    try {
      cmbsc.close();
    } catch (Exception ignore) {
      /*
       * ignore
       */
    }
  }
  
  // ------------------------------------------------------------------------
  // JmxClient Implementation 
  // ------------------------------------------------------------------------
  
  protected void setClusterService(ClusterService clusterService) {
    // Only has effect when set before the first getConfigServer call; the connection is built once
    // from whatever service is present then.
    this.clusterService = clusterService;
  }
  
  /**
   * Built once on first use; the three properties are read only at that time, so later property
   * changes do not reach the service.
   */
  private ClusterService getClusterService() {
    if (clusterService==null) {
      SimpleClusterService cs = new SimpleClusterService();
      cs.setServicePattern(getJmxServicePattern());
      cs.setWebAppContext(getWebAppContext());
      cs.setAddresses(getListenAddressPairs());
      clusterService = cs;
    }
    return clusterService;
  }

  /**
   * The default keeps its ${host}, ${port} and ${webAppContext} placeholders as literal text and
   * passes them on to the cluster service.
   */
  private String getJmxServicePattern() {
    String jmxServicePattern;
    try {
      jmxServicePattern = HPD.getPropertyNotNull("jmxServicePattern");
    } catch (HPDConfigException e) {
      jmxServicePattern = "service:jmx:hessian://${host}:${port}/${webAppContext}/hessian";
      log.warn("Property jmxServicePattern undefined, defaulting " + jmxServicePattern);
    }
    return jmxServicePattern;
  }

  /**
   * A missing property is replaced by the default, with a warning logged each time this runs.
   */
  private String getWebAppContext() {
    String webAppContext;
    try {
      webAppContext = HPD.getPropertyNotNull("webAppContext");
    } catch (HPDConfigException e) {
      webAppContext = "vgnhpdadmin";
      log.warn("Property webAppContext undefined, defaulting " + webAppContext);
    }
    return webAppContext;
  }

  /**
   * Defaults to a single host:port pair when the property is undefined.
   */
  private String getListenAddressPairs() {
    String listenAddressPairs;
    try {
      listenAddressPairs = HPD.getPropertyNotNull("listenAddressPairs");
    } catch (HPDConfigException e) {
      listenAddressPairs = "localhost:8080";
      log.warn("Property listenAddressPairs undefined, defaulting " + listenAddressPairs);
    }
    return listenAddressPairs;
  }

  /**
   * Lazily creates the cluster connection once; later calls return the same instance.
   */
  public MBeanServerConnection getConfigServer() throws HPDException {
    if (cmbsc==null) {
      cmbsc = new ClusterMBeanServerConnection(getClusterService());
    }
    return cmbsc;
  }

  /**
   * {@inheritDoc}
   */
  public void subscribe(Config config) throws HPDException {
  }

  /**
   * {@inheritDoc}
   */
  public void unsubscribe(Config config) throws HPDException {
  }

  /**
   * {@inheritDoc}
   */
  public ConfigMBean getInstance(Configurable config) throws HPDException {
    // The null check is outside the try; everything inside that fails is logged at debug level
    // only and turns into a null return.
    Util.notNull("config", config);
    try {
      if (log.isTraceEnabled()) {
        log.trace("getInstance(info=" + config.getName() + ")");
      }
      // get remote mbean object name
      MBeanServerConnection mbsc = getConfigServer();
      // The object name is built from the configurable's class and name; a null result from
      // JmxUtil.getRealObjectName means no such mbean and gives null.
      ObjectName configMBeanObjectName = JmxUtil.getRealObjectName(mbsc,
          getObjectName(
              config.getClass().getName(), 
              config.getName()));
      if (configMBeanObjectName==null) {
        return null;
      }
      return new ConfigMBeanProxy(configMBeanObjectName);
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("getInstance(" + config.getName() + ") exception", e);
      }
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public ConfigMBean getConfigMBean(ObjectName objectName) throws HPDException {
    // Same contract as getInstance, but starting from a ready ObjectName: failures and unresolved
    // names both give null.
    Util.notNull("objectName", objectName);
    try {
      if (log.isTraceEnabled()) {
        log.trace("getInstance(objectName=" + objectName + ")");
      }
      // get remote mbean object name
      final MBeanServerConnection mbsc = getConfigServer();
      ObjectName configMBeanObjectName = JmxUtil.getRealObjectName(mbsc, objectName);
      if (configMBeanObjectName==null) {
        return null;
      }
      return new ConfigMBeanProxy(configMBeanObjectName);
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug("getConfigMBean(" + objectName + ") exception", e);
      }
      return null;
    }
  }

  /**
   * {@inheritDoc}
   */
  public ConfigMBean getConfigMBean(String name) throws HPDException {
    // Unlike the ObjectName lookups, failures here are rethrown as HPDException; only an empty
    // query result gives null.
    Util.notNull("name", name);
    try {
      if (log.isTraceEnabled()) {
        log.trace("getInstance(name=" + name + ")");
      }
      // The name goes into the pattern unquoted, so it must not contain ',', '=', ':' or '*'. For
      // example, "cache" gives "com.garderen.hpd:resourcename=config,componentinstance=cache,*".
      StringBuilder buffer = new StringBuilder();
      buffer.append("com.garderen.hpd").append(":");
      buffer.append("resourcename").append("=").append("config").append(",");
      buffer.append("componentinstance").append("=").append(name).append(",");
      buffer.append("*");
      String pattern = buffer.toString();
      // The trailing * makes this a property-list pattern, so mbeans with extra keys beyond
      // resourcename and componentinstance still match.
      final Set set = getConfigServer().queryNames(ObjectName.getInstance(pattern), null);
      if (set.isEmpty()) {
        return null;
      }
      // When several mbeans match, the first one from the Set's iterator is used; the Set gives no
      // ordering.
      ObjectName objectName = (ObjectName)set.iterator().next();
      return new ConfigMBeanProxy(objectName);
    } catch (Exception e) {
      throw new HPDException(
          "getConfigMBean(" + name + ") exception", e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public List<ConfigMBean> getConfigMBeans() throws HPDException {
    // Returns an empty list when nothing matches; any query or name failure is rethrown as
    // HPDException.
    List<ConfigMBean> mBeans = new ArrayList<ConfigMBean>();
    try {
      // The pattern is "com.garderen.hpd:resourcename=config,*", which matches every configuration
      // mbean whatever its other keys.
      StringBuilder buffer = new StringBuilder();
      buffer.append("com.garderen.hpd").append(":");
      buffer.append("resourcename=config").append(",");
      buffer.append("*");
      String pattern = buffer.toString();
      final Set<ObjectName> set = getConfigServer().queryNames(ObjectName.getInstance(pattern), null);
      if (log.isDebugEnabled()) {
        log.debug("query objectName=" + pattern + " returns size=" + set.size());
      }
      // Each proxy holds only the name; no attributes are fetched until a getter is called.
      for (Object member : set) {
        ObjectName objectName = (ObjectName)member;
        ConfigMBean mBean = new ConfigMBeanProxy(objectName);
        mBeans.add(mBean);
      }
      return mBeans;
    } catch (Exception e) {
      throw new HPDException(
          "getConfigMBeans() exception", e);
    }
  }
  
  // ------------------------------------------------------------------------
  // ConfigMBeanProxy
  // ------------------------------------------------------------------------
  
  private class ConfigMBeanProxy implements ConfigMBean {

    /**
     * The only state of a proxy; values are never cached, so each getter makes one remote
     * getAttribute call.
     */
    private ObjectName proxy;

    /**
     * Gets the mbean proxy object name.
     * 
     */
    private ObjectName getProxy() {
      return this.proxy;
    }

    /**
     * Sets the mbean proxy object name. 
     * 
     * @param proxy the mbean proxy object name
     */
    private void setProxy(ObjectName proxy) {
      this.proxy = proxy;
    }

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    /** Constructs a new mbean proxy for the given object name. */
    public ConfigMBeanProxy(ObjectName proxy) {
      setProxy(proxy);
    }
    
    // ------------------------------------------------------------------------
    // MBean info
    // ------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    public MBeanInfo getMBeanInfo() {
      // Fetched remotely on every call; failures are wrapped in HPDConfigException because the
      // method declares no checked exceptions.
      try {
        return RemoteJmx.this.getConfigServer().getMBeanInfo(
            getProxy());
      } catch (Exception e) {
        throw new HPDConfigException(e);
      }
    }
    
    /**
     * Both this and toString return the proxied name, which is also the message of HPDExceptions
     * raised by get.
     */
    public ObjectName getObjectName() {
      return getProxy();
    }
      
    // ------------------------------------------------------------------------
    // Attribute access
    // ------------------------------------------------------------------------

    private Object get(String name) throws HPDException {
      // Returns the server's attribute value as received; any remote failure becomes HPDException
      // with this proxy's name as message.
      Util.notNull("name", name);
      try {
        Object value = RemoteJmx.this.getConfigServer().getAttribute(
            getProxy(), name);
        if (log.isTraceEnabled()) {
          log.trace(getProxy() + ".get(" + name + ")=" + value);
        }
        return value;
      } catch (Exception e) {
        throw new HPDException(toString(), e);
      }
    }

    private Object getNotNull(String name) throws HPDException {
      return Util.notNull(name, get(name));
    }
    
    /**
     * {@inheritDoc}
     */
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
      // Remote errors propagate as HPDException rather than giving false.
      return get(name)!=null;
    }
    
    /**
     * {@inheritDoc}
     */
    public String getString(String name) throws HPDException {
      // return value as string
      Object o = get(name);
      return o!=null ? o.toString() : null;
    }
    
    /**
     * {@inheritDoc}
     */
    public long getLong(String name) throws HPDException {
      // Parses the string form of the remote value, so Integer 5 and "5" both give 5L.
      return Long.parseLong(getNotNull(name).toString());
    }

    /**
     * {@inheritDoc}
     */
    public int getIntKMG(String name) throws HPDException {
      // The editor converts the remote value's text, so the server may send either a string or a
      // number.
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
      // Integer.parseInt gives the same result as the agent's new Integer(String); "1.5" throws
      // NumberFormatException.
      return Integer.parseInt(getNotNull(name).toString());
    }

    /**
     * {@inheritDoc}
     */
    public int getIntSTI(String name) throws HPDException {
      // Same pattern for the small time interval editor with an Integer target.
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
      // The percentage editor takes no target class; its value is cast to Integer.
      PropertyEditorSupport editor = new PercentageEditor();
      editor.setAsText(getNotNull(name).toString());
      return (Integer)editor.getValue();
    }
    
    /**
     * {@inheritDoc}
     */
    public float getFloat(String name) throws HPDException {
      // Example: a remote "0.25" gives 0.25f.
      return Float.parseFloat(getNotNull(name).toString());
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean getBoolean(String name) throws HPDException {
      // Boolean.parseBoolean is true only for "true" in any case; any other text gives false.
      return Boolean.parseBoolean(getNotNull(name).toString());
    }

    /**
     * {@inheritDoc}
     */
    public Object getObject(String name) throws HPDException {
      // Returns the remote value unparsed, possibly null.
      return get(name);
    }
    
  } // ConfigMBeanProxy

} // RemoteJmx
