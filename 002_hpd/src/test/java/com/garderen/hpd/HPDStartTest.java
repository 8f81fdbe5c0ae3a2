/*
 * Starts the web application in embedded Jetty and checks that the program is up: the
 * configuration server is running, the first cache is named cache, the config and runtime MBeans
 * are registered and the root page answers 200. It then stops and restarts the web application
 * alone, checking that the configuration server stops and then runs again on a different
 * configuration object.
 */
package com.garderen.hpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.garderen.hpd.config.Config;
import com.garderen.hpd.jmx.Jmx;

/**
 * The web application brings the program up, and undeploying it shuts the program down.
 */
public class HPDStartTest
{
    @Test
    public void startsServesAndShutsDownWithTheWebApplication() throws Exception
    {
        HpdWebApp app = new HpdWebApp().start();
        try {
            Config config = HPD.getConfig();
            assertEquals(Jmx.Status.RUNNING, config.getConfigServer().getStatus());
            assertEquals("cache", config.getCaches().get(0).getName());

            MBeanServer server = HPD.getJmx().getRuntimeServer();
            assertFalse(server.queryNames(new ObjectName("*:resourcename=config,*"), null).isEmpty());
            assertFalse(server.queryNames(new ObjectName("*:componenttype=CacheManager,resourcename=runtime,*"), null).isEmpty());
            assertFalse(server.queryNames(new ObjectName("*:componenttype=DependencyManager,resourcename=runtime,*"), null).isEmpty());
            assertEquals(200, app.request("GET", "/").getResponseCode());

            // Stopping the context rather than the server acts as an undeploy, and config still
            // holds the old configuration for the checks below.
            app.stopWebApp();
            assertEquals(Jmx.Status.STOPPED, config.getConfigServer().getStatus());

            app.startWebApp();
            Config again = HPD.getConfig();
            assertNotSame(config, again);
            assertEquals(Jmx.Status.RUNNING, again.getConfigServer().getStatus());
            assertTrue(app.request("GET", "/").getResponseCode() == 200);
        } finally {
            // Stops the server and deletes the data directory even after a failed assertion.
            app.stop();
        }
    }
}
