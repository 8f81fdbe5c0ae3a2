package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.config.Config;

/**
 * Client interface for remote JMX MBean servers
 * 
 * @see Jmx
 * @see JmxFactory
 */
public interface JmxClient extends Jmx {

	/**
	 * Subscribe to a configuration server
	 * @param source
	 */
	public void subscribe (Config source)
	throws HPDException;

	/**
	 * Unsubscribe from a configuration server
	 * @param source
	 */
	public void unsubscribe (Config source)
	throws HPDException;

}
