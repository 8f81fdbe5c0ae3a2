package com.garderen.hpd.jmx;

import java.util.Iterator;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

import org.apache.log4j.Logger;

/**
 * HPD MBeanServer factory
 * 
 * @see Jmx
 */
public class JmxFactory {

	/**
	 * log4j logger
	 */ 
	private static final Logger log = Logger.getLogger (JmxFactory.class);

	/**
	 * HPD MBeanServer
	 */
	private static MBeanServer mbeanserver;

	/**
	 * HPD domain name
	 */
	private static final String HPD_DOMAIN_NAME = "com.garderen.hpd";

	/**
	 * Static initializer
	 */
	static {
		// Runs once per loading of this class. Every AbstractJmx then shares this server.
		mbeanserver = findOrCreateHPDMBeanServer();
	}

	/**
	 * Find or create the HPD MBeanServer (which is not necessarily the same as the platform MBeanServer)
	 * 
	 * @return the MBeanServer whose default domain is the HPD domain
	 */
	private static synchronized MBeanServer findOrCreateHPDMBeanServer () {
		List servers = MBeanServerFactory.findMBeanServer (null);
		MBeanServer server = null;
		boolean found = false;
		// The loop stops at the first server whose default domain is the HPD domain. Without a
		// match, server holds the last one examined until it is replaced below.
		for (Iterator it = servers.iterator (); it.hasNext () && (!found);) {
			server = (MBeanServer)it.next ();
			if (log.isDebugEnabled ()) {
				log.debug ("server defaultDomain:" + server.getDefaultDomain ());
			}
			if (HPD_DOMAIN_NAME.equals (server.getDefaultDomain ())) {
				found = true;
			}
		}
		if (!found) {
			// createMBeanServer keeps a reference to the new server, so later calls to
			// findMBeanServer return it and it is reused.
			server = MBeanServerFactory.createMBeanServer (HPD_DOMAIN_NAME);
			log.info ("New " + HPD_DOMAIN_NAME + " MBeanServer created.");
		}
		else {
			log.info ("Existing " + HPD_DOMAIN_NAME + " MBeanServer retrieved.");
		}
		return server;
	}

	/**
	 * Get HPD MBeanServer
	 */
	public static MBeanServer getMBeanServer () {
		return mbeanserver;
	}

}
