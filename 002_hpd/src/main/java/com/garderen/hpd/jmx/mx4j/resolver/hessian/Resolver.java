package com.garderen.hpd.jmx.mx4j.resolver.hessian;

import com.garderen.hpd.jmx.mx4j.HpdHessianServlet;

/**
 * Resolves hessian <code>JMXServiceURL</code>s, served by the program's own Hessian servlet.
 */
public class Resolver extends mx4j.tools.remote.resolver.hessian.Resolver
{
    protected String getServletClassName()
    {
        return HpdHessianServlet.class.getName();
    }
}
