/*
 * Adapts the hessian resolver for SSL by overriding two hooks: the endpoint protocol becomes
 * "https" whatever the environment holds, and the servlet class name becomes that of
 * SSLHessianServlet; everything else is inherited.
 */
package com.garderen.hpd.jmx.mx4j.resolver.hessian.ssl;

import java.util.Map;

import mx4j.tools.remote.caucho.hessian.SSLHessianServlet;

/**
 * Resolves hessian/ssl <code>JMXServiceURL</code>s into hessian HTTPs URLs.
 */
public class Resolver extends com.garderen.hpd.jmx.mx4j.resolver.hessian.Resolver
{
    protected String getEndpointProtocol(Map environment)
    {
        return "https";
    }


    @Override
    protected String getServletClassName()
    {
        return SSLHessianServlet.class.getName();
    }
}
