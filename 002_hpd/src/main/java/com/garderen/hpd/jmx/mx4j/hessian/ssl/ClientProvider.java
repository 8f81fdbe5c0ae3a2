/*
 * Creates JMX connectors for "hessian+ssl" service URLs. It builds the same HpdHTTPConnector from
 * the URL and environment as the plain hessian provider does. The only difference is the protocol
 * string it accepts, and any other protocol gets MalformedURLException.
 */
package com.garderen.hpd.jmx.mx4j.hessian.ssl;

import com.garderen.hpd.jmx.mx4j.HpdHTTPConnector;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * hessian+ssl JMXConnector Provider.
 */
public class ClientProvider implements JMXConnectorProvider
{
    private static final Logger log = Logger.getLogger(ClientProvider.class);

    public JMXConnector newJMXConnector(JMXServiceURL url, Map environment) throws IOException
    {
        if (log.isTraceEnabled())
        {
            log.trace("newJMXConnector(" + url + ")");
        }
        
        String protocol = url.getProtocol();
        // A plain "hessian" URL fails this check, so each of the two providers accepts only its
        // own protocol.
        if (!"hessian+ssl".equals(protocol))
            throw new MalformedURLException("Wrong protocol " + protocol + " for provider " + this);

        return new HpdHTTPConnector(url, environment);
    }
}
