package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.ConfigMBean;

/**
 * Server interface for remote and embedded JMX MBean servers
 * 
 * @see Jmx
 * @see JmxFactory
 */
public interface JmxServer extends JmxClient {

	/**
	 * Register this JavaBean as a JMX MBean
	 * @param mBean
	 * @return boolean
	 */
	boolean register (ConfigMBean mBean)
	throws HPDException;

	/**
	 * Invoke the reconfigure operation on a registered MBean
	 * @param mBean
	 * @return boolean
	 */
	boolean reconfigure (ConfigMBean mBean)
	throws HPDException;

}
