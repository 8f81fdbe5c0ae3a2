package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.ConfigMBean;
import com.garderen.hpd.config.ConfigServerConfigInfo;
import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.Util;

import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.springframework.jmx.support.ConnectorServerFactoryBean;

/**
 * @see Jmx
 */
public abstract class AbstractJmx implements Jmx {

	/**
	 * log4j logger
	 */
	private static final Logger log = Logger.getLogger (AbstractJmx.class);

	/**
	 * Package portion of class name
	 */
	protected static final String PACKAGE_PREFIX = "com.garderen.hpd.config.";

	/**
	 * Suffix to remove or add to class name
	 */
	protected static final String CONFIGINFO_SUFFIX = "ConfigInfo";

	/**
	 * ObjectName for the connector server
	 */
 	private static final String CONNECTOR_SERVER_OBJ_NAME = "com.garderen.hpd:" + Constants.COMPONENT_TYPE_KEY + "=" +
 															Constants.COMPONENT_TYPE_CONNECTOR_SERVER;

	/**
	 * MBeanServer
	 */
	private MBeanServer server = JmxFactory.getMBeanServer ();

	/**
	 * Does nothing; the MBeanServer always comes from {@link JmxFactory}
	 */
	public void setServer (MBeanServer server) {
	}

	/**
	 * @see #setServer(MBeanServer)
	 * @return MBeanServer
	 */
	protected MBeanServer getServer () {
		// setServer never assigns this field, so it always holds the server JmxFactory had when
		// this instance was built.
		return Util.notNull ("MBeanServer", server);
	}

	/**
	 * @see Jmx#getRuntimeServer()
	 */
	public MBeanServer getRuntimeServer () throws HPDException {
		return getServer ();
	}

	/**
	 * Register an MBean with the runtime server, replacing any MBean already registered under the name
	 * @param mBean
	 * @param name
	 * @return boolean
	 */
	public boolean register (Object mBean, ObjectName name) {
		if (log.isDebugEnabled ()) {
			log.debug ("register(mBean=" + mBean + ",name=" + name + ")");
		}
		try {
			// Unregistering first makes this a replace: registerMBean would otherwise fail on a
			// name already in use.
			JmxUtil.unregisterIfRegistered (getRuntimeServer (), name);
			ObjectInstance oi = getRuntimeServer ().registerMBean (mBean, name);
			if (log.isDebugEnabled ()) {
				log.debug ("register(mBean=" + mBean + ",name=" + name + ") as " + oi.getObjectName ());
			}
			return true;
		}
		catch (Exception e) {
			log.error ("register exception", e);
			// Every failure, including a rejected or non-compliant MBean, is logged and reported
			// as false rather than thrown.
			return false;
		}
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getObjectName(String, String)
	 */
	public ObjectName getObjectName (String className, String name) {
		return getObjectName (className, name, null);
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getObjectName(String, String, String)
	 */
	public ObjectName getObjectName (String className, String name, String node) {
		StringBuilder buffer = new StringBuilder ();
		buffer.append (Constants.DEFAULT_DOMAIN_NAME).append (":");
		// Example: className "com.garderen.hpd.config.CacheConfigInfo" and name "c1" give
		// "com.garderen.hpd:componenttype=Cache,componentinstance=c1,resourcename=config".
		buffer.append (Constants.COMPONENT_TYPE_KEY).append ("=").append (getUnqualifiedClassName (className)).append (",");
		// Values are not quoted, so a name containing ',', '=', ':' or '"' makes the ObjectName
		// malformed and ends as HPDConfigException.
		buffer.append (Constants.COMPONENT_INSTANCE_KEY).append ("=").append (name).append (",");
		buffer.append (Constants.RESOURCE_NAME_KEY).append ("=").append (Constants.RESOURCE_NAME_CONFIG);
		// With node "n1", ",node=n1" is appended. Names with and without a node never compare
		// equal.
		if (node != null) {
			buffer.append (",").append (Constants.CLUSTER_NODE_KEY).append ("=").append (node);
		}
		try {
			return ObjectName.getInstance (buffer.toString ());
		}
		catch (MalformedObjectNameException e) {
			throw new HPDConfigException (e);
		}
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getConfigServerObjectName()
	 */
	public ObjectName getConfigServerObjectName () {
		return getObjectName (ConfigServerConfigInfo.class.getName (), "configServer");
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getName(ObjectName)
	 */
	public String getName (ObjectName objectName)
	throws HPDException {
		// Returns null when the ObjectName has no componentinstance key.
		return objectName.getKeyProperty (Constants.COMPONENT_INSTANCE_KEY);
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getClassName(ObjectName)
	 */
	public String getClassName (ObjectName objectName)
	throws HPDException {
		// This reverses getUnqualifiedClassName only for classes in the config package ending in
		// ConfigInfo. A missing componenttype key yields "com.garderen.hpd.config.nullConfigInfo".
		return PACKAGE_PREFIX + objectName.getKeyProperty (Constants.COMPONENT_TYPE_KEY) + CONFIGINFO_SUFFIX;
	}

	/**
	 * Utility function to get class name without TYPE or PACKAGE prefix/suffix. Both <code>prefix</code> and <code>suffix</code>
	 * are optional.
	 * @param className
	 * @return String
	 */
	protected String getUnqualifiedClassName (String className) {
		StringBuilder name = new StringBuilder (className);
		// The prefix and the suffix are each removed only if present.
		// "com.garderen.hpd.config.CacheConfigInfo" and "CacheConfigInfo" both become "Cache".
		if (className.startsWith (PACKAGE_PREFIX)) {
			name.delete (0, PACKAGE_PREFIX.length ());
		}
		if (className.endsWith (CONFIGINFO_SUFFIX)) {
			name.delete (name.length () - CONFIGINFO_SUFFIX.length (), name.length ());
		}
		return name.toString ();
	}

	/**
	 * @see com.garderen.hpd.jmx.JmxServer#reconfigure(ConfigMBean)
	 */
	public boolean reconfigure (ConfigMBean mBean)
	throws HPDException {
		Util.notNull ("mBean", mBean);
		try {
			ObjectName objectName = mBean.getObjectName ();
			// An MBean not registered on the config server is skipped and still reported as true.
			// Any failure of the invoke is logged and returns false.
			if (getConfigServer ().isRegistered (objectName)) {	// registered client
				getConfigServer ().invoke (objectName, Reconfigure.METHOD_NAME, null, null);
			}
			return true;
		}
		catch (Exception e) {
			log.error ("Reconfigure exception", e);
			return false;
		}
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#getConfigServerStatus()
	 */
	public Status getConfigServerStatus () {
		// Try to get MBeanServer connection, but knowing it may be null
		try {
			// An HPDException here is taken to mean there is no config server connection.
			getConfigServer ();
		}
		catch (HPDException e) {
			return Status.STOPPED;
		}
		// Now we know that connection is not null
		try {
			String className = ConfigServerConfigInfo.class.getName ();
			String name = "configServer";
			ObjectName objectName = getObjectName (className, name);
			ConfigMBean configServer = getConfigMBean (objectName);
			if (configServer == null) {
				return Status.UNKNOWN;
			}
			// We have a connection to HPD.MBeanServer - return HPD.MBeanServer status
			try {
				String statusString = configServer.getString ("status");
				// valueOf is case-sensitive and rejects anything but an exact constant name. Such
				// a value, or a null status, is logged and reported as UNKNOWN.
				return Status.valueOf (statusString);
			}
			catch (Exception e) {
				log.error ("getConfigServerStatus() exception", e);
				return Status.UNKNOWN;
			}
		}
		catch (Exception e) {
			// Other failures, such as the config server MBean not being reachable, are logged only
			// at debug level.
			if (log.isDebugEnabled ()) {
				log.debug ("getConfigServerStatus() exception", e);
			}
			return Status.UNKNOWN;
		}
	}

	/**
	 * @see com.garderen.hpd.jmx.Jmx#createConnectorServer(String)
	 */
	public void createConnectorServer (String serviceUrl) {
		if (log.isInfoEnabled ()) {
			log.info ("createConnectorServer(serviceUrl=" + serviceUrl + ")");
		}
		try {
			// Stopping and removing any connector already under this name lets the connector
			// registration below succeed, at the same address, when this method is called again.
			ObjectName connectorName = new ObjectName (CONNECTOR_SERVER_OBJ_NAME);
			if (getServer ().isRegistered (connectorName)) getServer ().invoke (connectorName, "stop", null, null);
			JmxUtil.unregisterIfRegistered (getServer (), connectorName);
			// This is a JVM-wide setting. JMX connector factories will look for protocol providers
			// under this package for every connector in the process.
			System.setProperty ("jmx.remote.protocol.provider.pkgs", "com.garderen.hpd.jmx");
			Properties props = new Properties ();
			props.setProperty ("jmx.remote.x.http.use.external.web.container", "true");
			ConnectorServerFactoryBean csfb = new ConnectorServerFactoryBean ();
			csfb.setObjectName (CONNECTOR_SERVER_OBJ_NAME);
			csfb.setServiceUrl (serviceUrl);
			csfb.setServer (getServer ());
			csfb.setEnvironment (props);
			// This creates, registers and starts the connector. Any failure, including a bad
			// service URL, surfaces as HPDConfigException.
			csfb.afterPropertiesSet ();
		}
		catch (Exception e) {
			throw new HPDConfigException (e);
		}
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString () {
		StringBuilder buffer = new StringBuilder (getClass ().getName ());
		try {
			buffer.append ("(");
			buffer.append ("configServer=").append (getConfigServer ());
			buffer.append ("runtimeServer=").append (getRuntimeServer ());
			buffer.append (")");
		}
		catch (HPDException e) {
			if (log.isDebugEnabled ()) {
				log.debug ("toString() exception", e);
			}
			// On failure only the exception message is returned, without the class name.
			return e.getMessage ();
		}
		return buffer.toString ();
	}

}
