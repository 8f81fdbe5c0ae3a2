package com.garderen.hpd.filters;

import static com.garderen.hpd.HpdWebApp.address;
import static com.garderen.hpd.HpdWebApp.cached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.dependency.Pages;

/**
 * Pages of the example web application requested over HTTP, captured,
 * served from the cache and invalidated through the tags.
 */
public class PagePathTest
{
    /**
     * Logger names of every audit event since start(); it is static and shared across the tests of
     * the class.
     */
    private static final Set<String> auditCategories = new HashSet<String>();
    private static HpdWebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        // Attached to the parent logger, the appender also receives events from child loggers such
        // as ...audit.capture through log4j additivity. It is added before start() so that startup
        // events count.
        Logger.getLogger("com.garderen.hpd.audit").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event) { auditCategories.add(event.getLoggerName()); }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });
        app = new HpdWebApp().addServlet(Pages.PageServlet.class, "/page/*").start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    private static HttpURLConnection get(String path, String... headers) throws Exception
    {
        HttpURLConnection conn = app.request("GET", path);
        // Headers come as name, value pairs, and an odd count throws on the last name.
        // HttpURLConnection refuses setRequestProperty once connected, so headers must be set
        // before anything reads the response.
        for (int i = 0; i < headers.length; i += 2) conn.setRequestProperty(headers[i], headers[i + 1]);
        return conn;
    }

    private static File[] entryFiles(String address)
    {
        // Unlike Pages.cached, the file name only has to start with the address, with no dot
        // required. A missing directory gives null, which becomes an empty array.
        File[] files = app.entryDir(address).listFiles((d, name) -> name.startsWith(address) && name.endsWith(".body"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void captureStoresThePageAndItsDependencies() throws Exception
    {
        HttpURLConnection conn = get("/examples/article.jsp?id=1");
        assertEquals(200, conn.getResponseCode());
        assertNotNull(conn.getHeaderField("ETag"));
        assertNotNull(conn.getHeaderField("Last-Modified"));
        // The address is parsed from the page text of this first, generating request.
        String address = address(HpdWebApp.body(conn));
        app.awaitCached("/examples/article.jsp?id=1");
        // Once the cache serves the page, exactly one body file holds it, and the dependency table
        // has rows.
        assertEquals(1, entryFiles(address).length);
        JdbcTemplate db = new JdbcTemplate(HPD.getDataSource());
        assertTrue(db.queryForInt("SELECT COUNT(*) FROM vgn_dependency") > 0);
    }

    @Test
    public void resetTakesBackTheOutputBeforeIt() throws Exception
    {
        for (String reset : new String[] { "buffer", "all" }) {
            // Each reset mode gets its own path, so the two runs produce separate cache entries.
            String path = "/page/reset-" + reset + "?reset=" + reset;
            assertFalse(HpdWebApp.body(get(path)).contains("discarded"));
            assertFalse(app.awaitCached(path).contains("discarded"));
        }
        // a reset takes back the headers too
        HttpURLConnection conn = get("/page/reset-all?reset=all");
        // The header check is made on a copy served from the cache, so it tests the stored headers
        // rather than the live response.
        assertTrue(cached(conn));
        assertNull(conn.getHeaderField("X-Discarded"));
    }

    @Test
    public void cacheAnswersReadsAndConditionalRequests() throws Exception
    {
        String body = app.awaitCached("/examples/article.jsp?id=2");
        // Two cache reads give the same body, and the ETag taken next belongs to that cached copy.
        assertEquals(body, app.awaitCached("/examples/article.jsp?id=2"));
        String etag = get("/examples/article.jsp?id=2").getHeaderField("ETag");
        // A matching If-None-Match gives 304. If-Match with a foreign tag gives 412, and with the
        // page's own tag gives 200.
        assertEquals(304, get("/examples/article.jsp?id=2", "If-None-Match", etag).getResponseCode());
        assertEquals(412, get("/examples/article.jsp?id=2", "If-Match", "\"other\"").getResponseCode());
        assertEquals(200, get("/examples/article.jsp?id=2", "If-Match", etag).getResponseCode());
        assertTrue(cached(app.request("HEAD", "/examples/article.jsp?id=2")));
        // HEAD is answered from the cache, but POST bypasses it and produces a body that differs
        // from the cached one.
        HttpURLConnection post = app.request("POST", "/examples/article.jsp?id=2");
        assertFalse(cached(post));
        assertNotEquals(body, HpdWebApp.body(post));
    }

    @Test
    public void expiredPageIsNotServedAsFresh() throws Exception
    {
        String body = app.awaitCached("/examples/article.jsp?id=3&ttl=1sec");
        // Waiting 1.5 s takes the entry past its one-second ttl, so the next GET is not a cached
        // answer.
        Thread.sleep(1500);
        HttpURLConnection conn = get("/examples/article.jsp?id=3&ttl=1sec");
        assertFalse(cached(conn));
        assertNotEquals(body, HpdWebApp.body(conn));
    }

    @Test
    public void tagsAndDefaultsSetThePolicy() throws Exception
    {
        HttpURLConnection index = get("/");
        // Both requests go uncached, and the first response carries a reason header.
        assertFalse(cached(index));
        assertNotNull(index.getHeaderField("X-Vgn-Hpd-Reason"));
        assertFalse(cached(get("/")));

        String a = address(app.awaitCached("/examples/vary.jsp?q=a"));
        String b = address(app.awaitCached("/examples/vary.jsp?q=b"));
        // The address changes with the query and with the lang cookie's value.
        String fr = address(app.awaitCached("/examples/vary.jsp?q=a", "Cookie", "lang=fr"));
        String en = address(app.awaitCached("/examples/vary.jsp?q=a", "Cookie", "lang=en"));
        assertNotEquals(a, b);
        assertNotEquals(en, fr);
        // a missing lang cookie takes its default, with or without other cookies
        assertEquals(en, a);
        assertEquals(en, address(app.awaitCached("/examples/vary.jsp?q=a", "Cookie", "other=1")));

        // This page has no ttl parameter, yet after the same 1.5 s that expired id=3 it is still
        // served from the cache.
        assertTrue(app.awaitCached("/examples/news.jsp?day=1").contains("News of 1"));
        // the defaults file's time to live keeps it for minutes
        Thread.sleep(1500);
        assertTrue(cached(get("/examples/news.jsp?day=1")));
    }

    @Test
    public void invalidationTagsRemoveOrRegenerateDependentPages() throws Exception
    {
        // The invalidator the tags reach is the dependency manager itself.
        assertSame(HPD.getDependencyMgr(), CachingContextUtil.getInvalidator());

        String deleted = app.awaitCached("/examples/article.jsp?id=4");
        // A delete removes the body file first; only then does a new request regenerate a
        // different body.
        assertEquals(200, get("/examples/invalidate.jsp?op=delete&scope=article&id=4").getResponseCode());
        awaitGone(address(deleted));
        assertNotEquals(deleted, awaitNew("/examples/article.jsp?id=4", deleted));

        String updated = app.awaitCached("/examples/article.jsp?id=5");
        // An update keeps serving the old copy until regeneration replaces it, which awaitNew
        // waits out.
        HpdWebApp.body(get("/examples/invalidate.jsp?op=update&scope=article&id=5"));
        assertNotEquals(updated, awaitNew("/examples/article.jsp?id=5", updated));

        // An empty id is still answered with 200.
        assertEquals(200, get("/examples/invalidate.jsp?op=delete&scope=article&id=").getResponseCode());
    }

    @Test
    public void pageInvalidationActsOnOneAddress() throws Exception
    {
        String one = app.awaitCached("/examples/article.jsp?id=6");
        String other = app.awaitCached("/examples/article.jsp?id=7");
        HpdWebApp.body(get("/examples/invalidatePage.jsp?op=delete&address=" + address(one)));
        awaitGone(address(one));
        // Deleting one address leaves the other page's single body file in place.
        assertEquals(1, entryFiles(address(other)).length);

        HpdWebApp.body(get("/examples/invalidatePage.jsp?op=update&address=" + address(other)));
        assertNotEquals(other, awaitNew("/examples/article.jsp?id=7", other));
    }

    @Test
    public void queuingSubscriberGetsItsEventsOnceItsCacheIsOnline() throws Exception
    {
        String page = app.awaitCached("/examples/article.jsp?id=9");
        JdbcTemplate db = new JdbcTemplate(HPD.getDataSource());
        // the state the dependency manager leaves a subscriber in while its cache is offline
        db.update("UPDATE vgn_topic_reg SET status = 1");
        HpdWebApp.body(get("/examples/invalidate.jsp?op=delete&scope=article&id=9"));
        // Waits up to 30 s (150 × 200 ms) for every row's status to come back to 0, without
        // asserting it; awaitGone makes the actual check.
        for (int i = 0; i < 150 && db.queryForInt("SELECT MAX(status) FROM vgn_topic_reg") != 0; i++) Thread.sleep(200);
        awaitGone(address(page));
    }

    @Test
    public void annotationAndAuditRecords() throws Exception
    {
        assertNotNull(address(app.awaitCached("/examples/article.jsp?id=8")));
        // Asks for no cached header, and for no cache-address annotation, on the invalidation page
        // itself.
        assertNull(get("/examples/invalidate.jsp?op=update&scope=article&id=8").getHeaderField("x-vgn-hpd-cached"));
        assertFalse(HpdWebApp.body(get("/examples/invalidate.jsp?op=update&scope=article&id=8")).contains("cache address"));
        // Each of the four audit categories must have logged at least once during this class's
        // run, not only during this test.
        for (String category : new String[] { "reader", "capture", "cachemgrop", "dependency" }) {
            assertTrue(auditCategories.toString(), auditCategories.contains("com.garderen.hpd.audit." + category));
        }
    }

    private static void awaitGone(String address) throws Exception
    {
        // Up to 100 checks 100 ms apart, about 10 s, before the assertion.
        for (int i = 0; i < 100 && entryFiles(address).length > 0; i++) Thread.sleep(100);
        assertEquals(0, entryFiles(address).length);
    }

    /** Requests the page until the cache serves other content than the given body. */
    private static String awaitNew(String path, String old) throws Exception
    {
        // Up to 150 rounds 200 ms apart, each round also waiting inside awaitCached, so the call
        // can take well over 30 s.
        for (int i = 0; i < 150; i++) {
            String body = app.awaitCached(path);
            if (!body.equals(old)) return body;
            Thread.sleep(200);
        }
        throw new AssertionError(path + " was never regenerated");
    }
}
