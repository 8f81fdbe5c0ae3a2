/*
 * Starts the web application and opens a standard JMXConnectorFactory client on the hessian
 * connector. The connector is found through its provider package, at the service URL that
 * SimpleClusterService builds from the program's properties and the live port. Every test works
 * through the one shared MBeanServerConnection. Between them, the tests read and set config
 * MBeans, switch the capture filter and cache reader off and back on, and drive the cache
 * manager's statistics, entry clearing, status and manual recovery. They also invoke invalidations
 * checked in the event history table, call the program's own RuntimeJmxClient and RemoteJmx, and
 * test a refused file deletion. Switches and the revalidation interval are restored before a test
 * ends so later tests see the prior state.
 */
package com.garderen.hpd.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.cache.CacheMgrException;
import com.garderen.hpd.cluster.SimpleClusterService;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.HPDUninitializedException;
import com.garderen.hpd.jmx.util.JmxUtil;

/**
 * The program's MBeans managed through the hessian JMX connector of the running web
 * application, by a JMXConnectorFactory client as a person uses one.
 */
public class HessianConnectorTest
{
    /**
     * Operation signature for a single String parameter.
     */
    private static final String[] STRING = {String.class.getName()};
    private static HpdWebApp app;
    private static JMXConnector connector;
    private static MBeanServerConnection server;

    @BeforeClass
    public static void connect() throws Exception
    {
        app = new HpdWebApp().start();
        Map<String, Object> environment = new HashMap<String, Object>();
        // JMXConnectorFactory looks for a ClientProvider class under this package, in a subpackage
        // named after the service URL's protocol.
        environment.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "com.garderen.hpd.jmx.mx4j");
        connector = JMXConnectorFactory.connect(new JMXServiceURL(clusterService().getServiceUrl()), environment);
        server = connector.getMBeanServerConnection();
    }

    @AfterClass
    public static void disconnect() throws Exception
    {
        if (connector != null) connector.close();
        if (app != null) app.stop();
    }

    /** The connector's address as RemoteJmx builds it from hpd.properties, at this server's port. */
    private static SimpleClusterService clusterService() throws Exception
    {
        SimpleClusterService service = new SimpleClusterService();
        // The pattern property is required and the web app context optional. The address is fixed
        // to loopback and the port the app actually got.
        service.setServicePattern(HPD.getPropertyNotNull(HPD.JMX_SERVICE_PATTERN_PROPERTY));
        service.setWebAppContext(HPD.getProperty(HPD.WEBAPPCONTEXT_PROPERTY));
        service.setAddresses("127.0.0.1:" + port());
        return service;
    }

    private static int port() throws Exception
    {
        // The app's base URL gives the port the connector listens on.
        return new URL(app.url("/")).getPort();
    }

    private static ObjectName name(String type, String instance, String resource) throws Exception
    {
        // JmxUtil builds the string form from type, instance and resource; the tests address each
        // MBean this way.
        return new ObjectName(JmxUtil.getObjectName(type, instance, resource));
    }

    private static String[] attributeNames(ObjectName name) throws Exception
    {
        MBeanAttributeInfo[] infos = server.getMBeanInfo(name).getAttributes();
        String[] names = new String[infos.length];
        for (int i = 0; i < infos.length; i++) names[i] = infos[i].getName();
        return names;
    }

    /** Polls an attribute for up to 10 seconds until it reaches at least the given value. */
    private static long awaitAtLeast(ObjectName name, String attribute, long value) throws Exception
    {
        long current = 0;
        // The attribute is read on each round until it reaches the value or 100 rounds pass. The
        // last reading is returned, so it may be below the value on timeout, and callers assert.
        // The cast needs a Long attribute.
        for (int i = 0; i < 100 && (current = (Long) server.getAttribute(name, attribute)) < value; i++) {
            Thread.sleep(100);
        }
        return current;
    }

    private static int bodies(File dir)
    {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".body"));
        // A missing directory gives null, which counts as zero.
        return files == null ? 0 : files.length;
    }

    /** Requests a cacheable page; returns whether the capture filter captured it. */
    private static boolean captured(String path) throws Exception
    {
        HttpURLConnection conn = app.request("GET", path);
        String body = HpdWebApp.body(conn);
        assertEquals(200, conn.getResponseCode());
        // The body is read before the status is checked. A page counts as captured when it carries
        // the cache-address annotation and no reason header came back.
        return body.contains("<!-- cache address: ") && conn.getHeaderField("X-Vgn-Hpd-Reason") == null;
    }

    @Test
    public void configMBeansReadAndSetTheAttributesTheirMetadataDeclares() throws Exception
    {
        Set<String> types = new TreeSet<String>();
        for (ObjectName name : server.queryNames(new ObjectName("com.garderen.hpd:resourcename=config,*"), null)) {
            types.add(name.getKeyProperty("componenttype"));
            String[] attributes = attributeNames(name);
            // For each config MBean, getAttributes must return one value per attribute its
            // metadata lists, so every declared attribute is readable.
            assertEquals(name.toString(), attributes.length, server.getAttributes(name, attributes).size());
        }
        // Exactly these seven component types register a config MBean.
        assertEquals(new TreeSet<String>(Arrays.asList("Cache", "CacheManager", "CacheReader", "ConfigServer",
            "DependencyManager", "Host", "PageGen")), types);
        assertEquals("RUNNING", server.getAttribute(name("ConfigServer", "configServer", "config"), "status"));

        CacheConfigInfo cacheConfig = HPD.getConfig().getCaches().get(0);
        ObjectName cache = name("Cache", "cache", "config");
        // The Cache MBean exposes exactly the keys of the first cache config's metadata.
        assertEquals(cacheConfig.getMetadata().getAttributes().keySet(), new HashSet<String>(Arrays.asList(attributeNames(cache))));
        assertEquals("target/hpd-data/cache", server.getAttribute(cache, "cacheRoot"));

        // The attribute is set as a duration string; it reads back as that same string and as
        // 30000 ms on the config object.
        server.setAttribute(cache, new Attribute("mruUpdateInterval", "30sec"));
        assertEquals("30sec", server.getAttribute(cache, "mruUpdateInterval"));
        assertEquals(30000L, cacheConfig.getMruUpdateInterval());
        // the program's own client reads the interval as a ConfigMBean, over the connector too
        RemoteJmx remote = new RemoteJmx();
        remote.setClusterService(clusterService());
        try {
            assertEquals(30000L, remote.getConfigMBean("cache").getLongSTI("mruUpdateInterval"));
        } finally {
            remote.shutdown();
        }
        // The local instance gives the heartbeat interval in milliseconds.
        assertEquals(10000L, ((LocalJmx) HPD.getJmx()).getInstance(cacheConfig).getLongSTI("heartbeatInterval"));

        try {
            // A name the metadata lacks fails on the server, and the client sees a
            // RuntimeMBeanException.
            server.getAttribute(cache, "noSuchAttribute");
            fail("an attribute the metadata does not declare");
        } catch (RuntimeMBeanException e) {
            // hessian carries the message of the server's exception, not the exception it wraps
            assertTrue(e.getMessage(), e.getMessage().startsWith(HPDUninitializedException.class.getName()
                + ": Required value cache.noSuchAttribute metadata is not defined"));
        }
    }

    @Test
    public void captureFilterEnabledSwitchesCaptureOffAndOn() throws Exception
    {
        ObjectName capture = name("CaptureFilter", "CaptureFilter", "runtime");
        assertTrue(captured("/examples/news.jsp?day=capture-1"));
        // The try/finally turns the filter back on even when an assertion fails, so later tests
        // keep capturing. Each day value is a new page, so none of them comes from an earlier
        // request.
        server.setAttribute(capture, new Attribute("Enabled", false));
        try {
            assertEquals(false, server.getAttribute(capture, "Enabled"));
            HttpURLConnection conn = app.request("GET", "/examples/news.jsp?day=capture-2");
            assertFalse(HpdWebApp.body(conn).contains("cache address"));
            assertEquals("filter is disabled", conn.getHeaderField("X-Vgn-Hpd-Reason"));
        } finally {
            server.setAttribute(capture, new Attribute("Enabled", true));
        }
        assertTrue(captured("/examples/news.jsp?day=capture-3"));
    }

    @Test
    public void cacheReaderStatisticsMruAndSwitches() throws Exception
    {
        ObjectName reader = name("CacheReader", "cacheReader", "runtime");
        // other tests' regeneration requests may reach the reader meanwhile: counts only grow
        server.invoke(reader, "resetStats", null, null);
        // After the reset, misses are read rather than assumed to be zero, and the captured page
        // must add at least one.
        long misses = (Long) server.getAttribute(reader, "Misses");
        assertTrue(captured("/examples/news.jsp?day=reader-1"));
        assertTrue(awaitAtLeast(reader, "Misses", misses + 1) >= misses + 1);
        assertTrue((Long) server.getAttribute(reader, "Requests") >= misses + 1);
        // With argument 0 the operation still returns a String[][].
        assertTrue(server.invoke(reader, "getMruAddresses", new Object[] {0}, new String[] {"int"}) instanceof String[][]);

        boolean cached = false;
        // Polls up to 100 times for x-vgn-hpd-cached "true". The sleep is in the update clause, so
        // it runs once even after a first-try success.
        for (int i = 0; i < 100 && !cached; i++, Thread.sleep(200)) {
            cached = "true".equals(app.request("GET", "/examples/news.jsp?day=reader-1").getHeaderField("x-vgn-hpd-cached"));
        }
        assertTrue(cached);
        server.setAttribute(reader, new Attribute("Enabled", false));
        try {
            assertEquals(false, server.getAttribute(reader, "Enabled"));
            // With the reader off, three requests still get 200 but none is marked cached.
            for (int i = 0; i < 3; i++) {
                HttpURLConnection conn = app.request("GET", "/examples/news.jsp?day=reader-1");
                assertEquals(200, conn.getResponseCode());
                assertEquals(null, conn.getHeaderField("x-vgn-hpd-cached"));
            }
        } finally {
            server.setAttribute(reader, new Attribute("Enabled", true));
        }
        // The interval is set as an int, read back as an Integer equal to 2000, then restored to
        // the saved value.
        Object interval = server.getAttribute(reader, "RevalidationInterval");
        server.setAttribute(reader, new Attribute("RevalidationInterval", 2000));
        assertEquals(2000, server.getAttribute(reader, "RevalidationInterval"));
        server.setAttribute(reader, new Attribute("RevalidationInterval", interval));
    }

    @Test
    public void cacheManagerStatusCountersAndEntries() throws Exception
    {
        ObjectName manager = name("CacheManager", "cacheManager", "runtime");
        assertEquals("ONLINE", server.getAttribute(manager, "StatusString"));
        server.invoke(manager, "resetStats", null, null);
        assertTrue(captured("/examples/news.jsp?day=manager-1"));
        // Exactly one submission must occur between the reset and the poll, and the poll returns
        // as soon as it reaches 1.
        assertEquals(1L, awaitAtLeast(manager, "SubmittedCount", 1));
        server.invoke(manager, "resetStats", null, null);
        assertEquals(0L, server.getAttribute(manager, "SubmittedCount"));

        // the page leaves the cache
        String body = HpdWebApp.body(app.request("GET", "/examples/article.jsp?id=manager"));
        String address = HpdWebApp.address(body);
        File dir = app.entryDir(address);
        // Waits up to about 10 s for the one body file. clearEntryByAddress removes it before
        // returning, since the next line checks at once.
        for (int i = 0; i < 100 && bodies(dir) == 0; i++) Thread.sleep(100);
        assertEquals(1, bodies(dir));
        server.invoke(manager, "clearEntryByAddress", new Object[] {address}, STRING);
        assertEquals(0, bodies(dir));
        // Clears by URI with no check on the result.
        server.invoke(manager, "clearEntryByUri", new Object[] {"/examples/news.jsp"}, STRING);

        // Both calls return true, and StatusString follows each change.
        assertEquals(true, server.invoke(manager, "setOffline", null, null));
        assertEquals("OFFLINE", server.getAttribute(manager, "StatusString"));
        assertEquals(true, server.invoke(manager, "setOnline", null, null));
        assertEquals("ONLINE", server.getAttribute(manager, "StatusString"));

        // a manual recovery: offline with the recovery marker, finished through the connector
        assertEquals(true, server.invoke(manager, "setOffline", null, null));
        File marker = new File(new File(app.dataDir, "cache"), Location.RECOVERY_IN_PROGRESS_FILE_RELATIVE_PATH);
        // Needs the marker's parent directory to exist and the file to be newly created, not
        // already present.
        assertTrue(marker.getParentFile().isDirectory() && marker.createNewFile());
        // Finishing with true deletes the marker and brings the manager back to ONLINE.
        assertEquals(true, server.invoke(manager, "finishManualRecovery", new Object[] {true}, new String[] {"boolean"}));
        assertFalse(marker.exists());
        assertEquals("ONLINE", server.getAttribute(manager, "StatusString"));
    }

    @Test
    public void cacheStatisticsAndReset() throws Exception
    {
        ObjectName cache = name("Cache", "cache", "runtime");
        // The cache's runtime MBean may register after the connection was made, so this waits up
        // to 10 s for it.
        for (int i = 0; i < 100 && !server.isRegistered(cache); i++) Thread.sleep(100);
        assertTrue(captured("/examples/news.jsp?day=cache-1"));
        assertTrue(awaitAtLeast(cache, "SubmittedCount", 1) >= 1);
        String[] attributes = attributeNames(cache);
        // Every attribute the info lists is readable, and resetStats brings SubmittedCount to 0.
        assertEquals(attributes.length, server.getAttributes(cache, attributes).size());
        server.invoke(cache, "resetStats", null, null);
        assertEquals(0L, server.getAttribute(cache, "SubmittedCount"));
    }

    @Test
    public void dependencyManagerStatisticsAndInvalidations() throws Exception
    {
        ObjectName manager = name("DependencyManager", "dependencyManager", "runtime");
        assertTrue(captured("/examples/news.jsp?day=dependency-1"));
        assertTrue(awaitAtLeast(manager, "SessionsCreated", 1) >= 1);
        server.invoke(manager, "resetStatistics", null, null);
        // every request through the capture filter opens a session, this read's own too
        assertEquals(1L, server.getAttribute(manager, "SessionsCreated"));

        // The signature names DependencyName, so the argument itself travels over the connector.
        String type = DependencyName.class.getName();
        server.invoke(manager, "invalidateForUpdate", new Object[] {new DependencyName("jmx", "updated")}, new String[] {type});
        server.invoke(manager, "invalidateForDelete", new Object[] {new DependencyName("jmx", "deleted")}, new String[] {type});
        // each reached the dependency manager, which recorded it in its invalidation history
        JdbcTemplate db = new JdbcTemplate(HPD.getDataSource());
        String sql = "SELECT COUNT(*) FROM vgn_event_history WHERE subject LIKE ? AND type = ?";
        // The history is queried straight after invoke, with no wait, so each invalidation is
        // recorded before its call returns. Type 1 marks the update and 2 the delete, and a count
        // of exactly 1 needs names not used elsewhere in the run.
        assertEquals(1, db.queryForInt(sql, "%#updated", 1));
        assertEquals(1, db.queryForInt(sql, "%#deleted", 2));
    }

    @Test
    public void runtimeJmxClientReachesARuntimeMBeanByItsPartialName() throws Exception
    {
        Config config = HPD.getConfig();
        // as CacheMruMgrThread uses it: its own address is the page generator's, not this server's
        RuntimeJmxClient client = new RuntimeJmxClient(config.getPageGenerator().getListenAddresses().get(0), config);
        // Points the client at this server's loopback port over http.
        client.setJmxServerInfo("127.0.0.1", Integer.toString(port()), "http");
        // isMBeanReady is true for a registered instance and false for an unknown one.
        assertTrue(client.isMBeanReady("CacheReader", "cacheReader", "runtime"));
        assertFalse(client.isMBeanReady("CacheReader", "noSuchReader", "runtime"));
        Object mru = client.invokeMBeanOperation("CacheReader", "cacheReader", "runtime", "getMruAddresses",
            new Object[] {1}, new String[] {"int"});
        assertTrue(mru instanceof String[][]);
        // Attributes are read through the same partial-name lookup.
        assertEquals("ONLINE", client.getMBeanAttribute("CacheManager", "cacheManager", "runtime", "StatusString"));
    }

    @Test
    public void deleteFileOutsideTheCacheRootIsRefused() throws Exception
    {
        // The file sits in the data directory next to the cache directory, which is where
        // "../outside.txt" points when resolved from the cache root.
        File outside = new File(app.dataDir, "outside.txt");
        assertTrue(outside.createNewFile());
        try {
            server.invoke(name("CacheManager", "cacheManager", "runtime"), "deleteFile", new Object[] {"../outside.txt"}, STRING);
            fail("a path outside the cache root");
        } catch (MBeanException e) {
            // The refusal arrives as an MBeanException carrying the server exception's class and
            // text, and the file still exists afterwards.
            assertTrue(e.getMessage(), e.getMessage().startsWith(CacheMgrException.class.getName()
                + ": path ../outside.txt is outside of cache root"));
        }
        assertTrue(outside.exists());
    }
}
