/*
 * Plugs HpdCauchoService into mx4j's Hessian servlet, so every Hessian JMX request shares its
 * single connection and refuses notification calls.
 */
package com.garderen.hpd.jmx.mx4j;

import mx4j.tools.remote.caucho.CauchoService;
import mx4j.tools.remote.caucho.hessian.HessianServlet;

import org.apache.log4j.Logger;

public class HpdHessianServlet extends HessianServlet {
    private static final Logger log = Logger.getLogger(HpdHessianServlet.class);

    protected CauchoService createService() {
        return new HpdCauchoService("hessian");
    }
}
