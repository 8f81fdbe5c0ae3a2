/*
 * Runs a two-node cluster for the tests. start launches the second node as its own process on port
 * 8081 before the first node starts in this JVM, so it can record whether that node was alive but
 * silent while no config server existed. The tests drive the first node's pages and the second
 * node's invalidate page. They poll through cachedBody, awaitGone and the Pages helpers instead of
 * expecting results at once. All tests share the static app and node2, and
 * pageGeneratorCarriesOnWithoutTheSecondNode swaps node2 for a fresh process.
 */
package com.garderen.hpd.cluster;

import static com.garderen.hpd.HpdWebApp.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.remoting.RemoteAccessException;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.cache.CacheManagerProxy;
import com.garderen.hpd.cache.CacheManagerProxyFactory;
import com.garderen.hpd.config.ConfigClient;
import com.garderen.hpd.config.Configurable;
import com.garderen.hpd.config.PageGenConfigInfo;
import com.garderen.hpd.dependency.InvalidatorFactory;
import com.garderen.hpd.dependency.Pages;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.jmx.RemoteJmx;

/**
 * The pair of nodes of hpd-pair.sql on this machine. The first node (this JVM,
 * localhost:8080) runs the config server, dependency manager and page generator; the second
 * (a process, localhost:8081) the cache manager, reached over HTTP invoker, with its
 * configuration from the config server and a remote invalidator.
 */
public class ClusterTest
{
    /**
     * Base URL of the second node, used both for the start-up probe and for its invalidate page.
     */
    private static final String NODE2 = "http://localhost:8081";
    private static HpdWebApp app;
    private static Process node2;
    /**
     * Set once in start, before the first node exists; only
     * secondNodeWaitsForTheConfigServerAndReadsItsValues reads it.
     */
    private static boolean node2WaitedForConfigServer;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set in this JVM only: Node2.start is called without system properties, so the child
        // process does not get it as a -D argument.
        System.setProperty("hpd.pair", "true");
        node2 = Node2.start(8081);
        // After three seconds the second node must be running yet not answer 200 on its root page.
        // A dead process or a 200 both make the flag false.
        Thread.sleep(3000);
        node2WaitedForConfigServer = node2.isAlive() && !answers(NODE2 + "/");
        // The first node, and with it the config server, starts only after the probe, so the probe
        // sees the second node without one.
        app = new HpdWebApp().start();
        // Waits up to a minute for the second node to answer 200 now that the config server is up.
        Node2.await(node2, NODE2 + "/");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // The finally makes the first node stop even if stopping the second throws. Either may be
        // null when start failed before creating it.
        try {
            if (node2 != null) Node2.stop(node2);
        } finally {
            if (app != null) app.stop();
        }
    }

    private static boolean answers(String url)
    {
        try {
            // Any status other than 200, or an IOException such as a refused connection, counts as
            // not answering.
            return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode() == 200;
        } catch (IOException e) {
            return false;
        }
    }

    static HttpURLConnection get(String url) throws IOException
    {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /** Requests the page of the first node until the cache serves it. */
    static String cachedBody(String url) throws Exception
    {
        // At most 150 tries 200 ms apart, about 30 seconds. A path starting with "/" is resolved
        // against the first node through app.url; a full URL is used as is.
        for (int i = 0; i < 150; i++) {
            HttpURLConnection conn = get(url.startsWith("/") ? app.url(url) : url);
            String body = HpdWebApp.body(conn);
            // Returns the body of the response that carried the cached header, so callers compare
            // exactly what the cache served.
            if ("true".equals(conn.getHeaderField("x-vgn-hpd-cached"))) return body;
            Thread.sleep(200);
        }
        throw new AssertionError(url + " was never served from the cache");
    }

    private static boolean stored(String address)
    {
        return Pages.cached(address);
    }

    private static void awaitGone(final String address) throws Exception
    {
        // Polls through Pages.await until the page at that address is no longer stored.
        Pages.await(() -> !stored(address));
    }

    private static CacheManagerProxy cacheManager()
    {
        // The cache manager proxy that the first node's proxy factory holds under the name
        // cacheManager.
        return ((CacheManagerProxyFactory) Pages.bean("cacheManagerProxyFactory")).getProxy("cacheManager");
    }

    @Test
    public void pagesGoToTheSecondNodesCacheManager() throws Exception
    {
        CacheManagerProxy cacheManager = cacheManager();
        // Counters are read before the request, so the assertions measure this test's growth
        // whatever earlier tests did in the shared cluster.
        long submitted = cacheManager.getSubmittedCount();
        String address = address(cachedBody("/examples/article.jsp?id=1"));
        assertTrue(stored(address));
        assertTrue(cacheManager.getSubmittedCount() > submitted);
        assertTrue(cacheManager.getFinalizedCount() > 0);

        long deleted = cacheManager.getInvalidatedForDeleteCount();
        // A delete sent to the first node must take the page out of the cache and raise the delete
        // count.
        HpdWebApp.body(app.request("GET", "/examples/invalidate.jsp?op=delete&scope=article&id=1"));
        awaitGone(address);
        assertTrue(cacheManager.getInvalidatedForDeleteCount() > deleted);
    }

    @Test
    public void secondNodeInvalidatesThroughTheFirstNodesDependencyManager() throws Exception
    {
        String deleted = address(cachedBody("/examples/article.jsp?id=2"));
        // This time the delete goes to the second node's invalidate page, and the first node's
        // copy of article 2 must still disappear.
        assertEquals(200, get(NODE2 + "/examples/invalidate.jsp?op=delete&scope=article&id=2").getResponseCode());
        awaitGone(deleted);

        String updated = cachedBody("/examples/article.jsp?id=3");
        assertEquals(200, get(NODE2 + "/examples/invalidate.jsp?op=update&scope=article&id=3").getResponseCode());
        // After the update the old body may still be served for a while. The loop polls up to 100
        // times, 200 ms apart plus cachedBody's own waiting, until a different cached body
        // appears.
        for (int i = 0; i < 100 && updated.equals(cachedBody("/examples/article.jsp?id=3")); i++) Thread.sleep(200);
        assertNotEquals(updated, cachedBody("/examples/article.jsp?id=3"));
    }

    /** A value of a component's attribute as text; a component by its name. */
    private static String value(Configurable component, String attribute)
    {
        try {
            Object value = component.getProperty(attribute);
            // A referenced component is reduced to its name, because the client's objects are
            // other instances than the config server's. A getter that throws yields its exception
            // text instead of failing the test.
            return value instanceof Configurable ? ((Configurable) value).getName() : String.valueOf(value);
        } catch (RuntimeException e) {
            return e.toString();
        }
    }

    @Test
    public void secondNodeWaitsForTheConfigServerAndReadsItsValues() throws Exception
    {
        assertTrue(node2WaitedForConfigServer);
        // read as the second node reads it
        ConfigClient client = new ConfigClient(new RemoteJmx());
        client.init();
        try {
            List<String> differences = new ArrayList<String>();
            for (Configurable component : HPD.getConfig().findByClass(Configurable.class)) {
                Configurable read = client.findByName(component.getName());
                for (Metadata.Attribute attribute : component.getMetadata().getAttributes().values()) {
                    String expected = value(component, attribute.getName()), actual = value(read, attribute.getName());
                    // Only persisted attributes are compared, and each mismatch is collected so
                    // one failure lists them all.
                    if (attribute.isPersisted() && !expected.equals(actual)) {
                        differences.add(component.getName() + "." + attribute.getName() + ": " + expected + " read as " + actual);
                    }
                }
            }
            // Comparing with "[]" puts every difference into the failure message.
            assertEquals("[]", differences.toString());
            assertEquals("localhost", client.getPageGenerator().getLocalHost().getHostName());
        } finally {
            client.shutdown();
        }
    }

    /** CacheOperation's rules for a manager that is down: pages are served, not cached, until it returns. */
    @Test
    public void pageGeneratorCarriesOnWithoutTheSecondNode() throws Exception
    {
        // Stops the shared second node. The end of the test starts a new one so later tests find
        // it again.
        Node2.stop(node2);
        for (int i = 0; i < 3; i++) {
            HttpURLConnection conn = app.request("GET", "/examples/article.jsp?id=4");
            assertTrue(HpdWebApp.body(conn).contains("Article 4"));
            // On each of three requests the page is generated and served, but no cached header is
            // present at all.
            assertEquals(null, conn.getHeaderField("x-vgn-hpd-cached"));
        }
        node2 = Node2.start(8081);
        Node2.await(node2, NODE2 + "/");
        // Once the new process answers, the same page is cached again.
        assertTrue(stored(address(cachedBody("/examples/article.jsp?id=4"))));
    }

    /** The remote invalidator's failover: a dead address is dropped, all dead fails the call. */
    @Test
    public void remoteInvalidatorFailsOver() throws Exception
    {
        int dead;
        // Binds an ephemeral port and closes it at once, leaving a port number with nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            dead = socket.getLocalPort();
        }
        PageGenConfigInfo pageGenerator = HPD.getConfig().getPageGenerator();
        // Ten invalidators over the dead address and the first node. Because each draws its first
        // address at random, ten of them make it likely that some start at the dead one.
        pageGenerator.setDmcAliasPairs("localhost:" + dead + ",localhost:8080");
        List<Invalidator> oneDead = new ArrayList<Invalidator>();
        for (int i = 0; i < 10; i++) oneDead.add(InvalidatorFactory.createRemoteInvalidator(HPD.getConfig()));
        pageGenerator.setDmcAliasPairs("localhost:" + dead);
        Invalidator allDead = InvalidatorFactory.createRemoteInvalidator(HPD.getConfig());
        // The aliases are cleared only after all eleven invalidators are built; the assertions
        // below rely on each having taken its addresses at creation.
        pageGenerator.setDmcAliases(null);
        // each draws its first address at random
        for (Invalidator invalidator : oneDead) {
            // Asked twice, so an invalidator that first hit the dead address is checked again once
            // it has dropped it. Both answers must equal the local dependency manager's scopes.
            assertEquals(HPD.getDependencyMgr().getScopes(), invalidator.getScopes());
            assertEquals(HPD.getDependencyMgr().getScopes(), invalidator.getScopes());
        }
        try {
            // With no live address the call must fail, as a RemoteAccessException whose cause is
            // HPDClusterException.
            allDead.getScopes();
            fail();
        } catch (RemoteAccessException expected) {
            assertTrue(expected.getCause() instanceof HPDClusterException);
        }
    }
}
