/*
 * Starts a PluginAdminEndpoint, rewrites the starting configuration so the cache reader is a
 * REMOTE plugin reader pointing at it with one-second intervals, and starts the web application.
 * All checks go through the runtime MBean server: the written plugin configuration, attributes set
 * on the CacheReaderPlugin MBean showing on both the endpoint and the CacheReader MBean, request
 * statistics, access times pulled from the plugin, and re-enabling after a disable. The endpoint
 * is stopped after the application, in a finally block.
 */
package com.garderen.hpd.cache.wsplugins;

import static com.garderen.hpd.HpdWebApp.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.StartingDatabase;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.standin.PluginAdminEndpoint;

/**
 * A web-server plugin cache reader (REMOTE), managed over HTTP at its admin URL, here the
 * stand-in PluginAdminEndpoint on loopback.
 */
public class PluginReaderTest
{
    @Test
    public void cacheManagerManagesThePluginOverItsAdminUrl() throws Exception
    {
        // The second argument is the monitor URI the configuration below names; the port is read
        // back with getPort.
        PluginAdminEndpoint plugin = new PluginAdminEndpoint(0, "vgnhpd-monitor");
        plugin.start();
        HpdWebApp app = new HpdWebApp();
        // Plain text replacement: if the configuration does not contain these exact strings,
        // nothing changes. The one-second intervals let the awaits below finish in time.
        StartingDatabase.write(app, xml -> xml
            .replace("heartbeatInterval=\"10sec\"",
                "heartbeatInterval=\"1sec\" mruUpdateInterval=\"1sec\" pluginRevalidationInterval=\"1sec\"")
            .replace("<cacheReader id=\"cacheReader\" type=\"LOCAL\" cache=\"cache\"/>",
                "<cacheReader id=\"plugin\" type=\"REMOTE\" cache=\"cache\" host=\"localhost\" port=\""
                + plugin.getPort() + "\" monitorUri=\"vgnhpd-monitor\" sharedMemDir=\"shm\" logDir=\"log\"/>"),
            db -> {});
        app.start();
        try {
            // at start the cache manager writes the plugin's configuration and enables it
            File props = new File(app.dataDir, "cache/RESERVED/PLUGIN_CONFIG/plugin.properties");
            await(() -> plugin.isEnabled() && props.isFile());
            assertTrue(new String(Files.readAllBytes(props.toPath()), "UTF-8").contains("monitorUri"));

            MBeanServer server = HPD.getJmx().getRuntimeServer();
            // Two MBeans for the reader: statistics under CacheReaderPlugin and the reader itself
            // under CacheReader.
            ObjectName stats = new ObjectName(JmxUtil.getObjectName("CacheReaderPlugin", "plugin", "runtime"));
            ObjectName proxy = new ObjectName(JmxUtil.getObjectName("CacheReader", "plugin", "runtime"));
            await(() -> server.isRegistered(stats));
            assertEquals(true, server.getAttribute(proxy, "Running"));
            assertEquals(PluginAdminEndpoint.VERSION, server.getAttribute(proxy, "Version"));

            // The value set on the statistics MBean has to reach the endpoint and show on the
            // other MBean too.
            server.setAttribute(stats, new Attribute("RevalidationInterval", 1234));
            assertEquals(1234, plugin.getRevalidationInterval());
            assertEquals(1234, server.getAttribute(proxy, "RevalidationInterval"));

            // a page the cache manager stored, then served by the plugin from disk and from memory
            String address = address(HpdWebApp.body(app.request("GET", "/examples/article.jsp?id=1")));
            File dir = app.entryDir(address);
            File access = new File(dir, address + ".access");
            await(access::isFile);
            // One miss, one disk hit and one memory hit: three requests, one of them from memory.
            plugin.miss();
            plugin.hit(address, false);
            // The time this hit returns is the access time the MRU manager should copy to the
            // entry.
            long served = plugin.hit(address, true);
            assertEquals(3L, server.getAttribute(stats, "Requests"));
            assertEquals(1L, server.getAttribute(stats, "MemoryHits"));
            server.invoke(stats, "resetStats", null, null);
            assertEquals(0L, server.getAttribute(stats, "Hits"));

            // the MRU manager pulls the plugin's list into the entry's access time
            await(() -> access.lastModified() == served);

            // a plugin found disabled is enabled again by an EnablePluginThread
            server.setAttribute(stats, new Attribute("Enabled", false));
            assertFalse(plugin.isEnabled());
            await(plugin::isEnabled);
        } finally {
            app.stop();
            plugin.stop();
        }
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Polls for up to about 15 seconds, then asserts once more so a timeout fails the test.
        for (int i = 0; i < 150 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}
