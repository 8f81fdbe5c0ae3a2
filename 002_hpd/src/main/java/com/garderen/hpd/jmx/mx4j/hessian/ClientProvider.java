/*
 * Creates JMX connectors for service URLs whose protocol is "hessian", passing the URL and
 * environment map unchanged to HpdHTTPConnector. Any other protocol is refused with
 * MalformedURLException before a connector is built.
 */
package com.garderen.hpd.jmx.mx4j.hessian;

import com.garderen.hpd.jmx.mx4j.HpdHTTPConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class ClientProvider implements JMXConnectorProvider{
	
	private static final Logger log = Logger.getLogger(ClientProvider.class);

	public JMXConnector newJMXConnector(JMXServiceURL url, Map environment)throws IOException
	{
		if (log.isTraceEnabled()){
			log.trace("newJMXConnector("+url +")");
		}
		
		String protocol = url.getProtocol();
		// Only the exact string "hessian" passes, so a "hessian+ssl" URL is rejected here; the ssl
		// provider accepts that one instead.
		if (!"hessian".equals(protocol)){
			throw new MalformedURLException("Wrong protocol " + protocol + " for provider " + this);
		}
		
		return new HpdHTTPConnector(url, environment);
	}
}
