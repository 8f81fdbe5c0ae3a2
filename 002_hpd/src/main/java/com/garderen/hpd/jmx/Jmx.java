package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.ConfigMBean;
import com.garderen.hpd.config.Configurable;

import java.util.List;

import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Interface for remote and embedded JMX MBean servers
 * 
 * @see JmxClient
 * @see JmxFactory
 */
public interface Jmx {

	/**
	 * Default host if not found in the configuration file
	 */
	public static final String defaultHost = "JMXServer-host-port-defined-in-config-file";

	/**
	 * Default TCP/IP port for JMX if not found in the configuration file
	 */
	public static final int defaultPort = 9999;

	/**
	 * Initialize MBean server
	 */
	void init ();

	/**
	 * Shutdown this MBeanServer
	 */
	void shutdown ();

	/**
	 * Get the runtime MBean server (possibly a remote proxy)
	 * @return MBeanServer
	 * @throws HPDException
	 * @see JmxServer#getRuntimeServer()
	 * @see JmxClient#getRuntimeServer()
	 */
	MBeanServer getRuntimeServer ()
	throws HPDException;

	/**
	 * Get the configuration MBeanServer connection - may be local or remote
	 * @return MBeanServerConnection
	 * @throws HPDException 
	 */
	MBeanServerConnection getConfigServer ()
	throws HPDException;

	/**
	 * Get an ObjectName from the class name and component name
	 * @param className
	 * @param name
	 * @return ObjectName
	 */
	ObjectName getObjectName (String className, String name)
	throws HPDException;

	/**
	 * Get an ObjectName from the class name, component name, and cluster node
	 * @param className
	 * @param name
	 * @param node
	 * @return ObjectName
	 */
	ObjectName getObjectName (String className, String name, String node)
	throws HPDException;

	/**
	 * Get the ObjectName for the config server
	 * @return ObjectName
	 */
	ObjectName getConfigServerObjectName ()
	throws HPDException;

	/**
	 * Get the name of the object from the ObjectName
	 * @param objectName
	 * @return String
	 * @throws HPDException 
	 */
	String getName (ObjectName objectName)
	throws HPDException;

	/**
	 * Get the class name of a component
	 * @param objectName
	 * @return String
	 * @throws HPDException 
	 */
	String getClassName (ObjectName objectName)
	throws HPDException;

	/**
	 * Enumerated status values for HPD.MBeanServer
	 */
	public enum Status { UNKNOWN, STOPPED, STANDBY, RUNNING }

	/**
	 * Reconfigure metadata constants
	 */
	public static class Reconfigure {
		/**
		 * Reconfigure Type
		 */
		public static final String TYPE = "Reconfigure";
		/**
		 * Reconfigure Name
		 */
		public static final String NAME = "Reconfigure";
		/**
		 * Reconfigure method name
		 */
		public static final String METHOD_NAME = "reconfigure";
		/**
		 * Reconfigure method description
		 */
		public static final String METHOD_DESCRIPTION = "Reconfigure Operation";
		/**
		 * Reconfigure method signature
		 */
		public static final MBeanOperationInfo OPERATION = new MBeanOperationInfo (METHOD_NAME, METHOD_DESCRIPTION, null,
			"void", MBeanOperationInfo.ACTION);
	}

	/**
	 * Get configuration status for HPD.MBeanServer
	 * @return Status
	 */
	Status getConfigServerStatus ();

	/**
	 * Get the ConfigMBean associated with a Configurable.
	 * @return ConfigMBean
	 * @throws HPDException 
	 */
	ConfigMBean getInstance (Configurable configurable)
	throws HPDException;

	/**
	 * Get the ConfigMBean associated with an ObjectName
	 * @param objectName
	 * @return ConfigMBean
	 * @throws HPDException
	 */
	ConfigMBean getConfigMBean (ObjectName objectName)
	throws HPDException;

	/**
	 * Get the ConfigMBean associated with a component name
	 * @param name Component name
	 * @return ConfigMBean
	 * @throws HPDException
	 */
	ConfigMBean getConfigMBean (String name)
	throws HPDException;

	/**
	 * Get all registered ConfigMBean instances
	 * @return List of MBeans
	 * @throws HPDException
	 */
	List<ConfigMBean> getConfigMBeans ()
	throws HPDException;

	/**
	 * Create and register a JMX ConnectorServer programmatically, allowing remote clients to connect.
	 * 
	 * Note: may throw HPDConfigException if ConnectorServer cannot be created
	 */
	void createConnectorServer (String serviceUrl)
	throws HPDException;

}
