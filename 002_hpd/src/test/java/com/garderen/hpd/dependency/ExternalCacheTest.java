/*
 * Starts a JDK HttpServer on a loopback ephemeral port that exports two Fragments objects as
 * ExternalCache services. Their addresses go into the starting configuration, and the database is
 * seeded with 100001 orphaned sets of one scope, one second apart in access time. After start, a
 * heartbeat must carry the MRU list f0 to f2 into the access times. Eviction must then delete the
 * 100 oldest of the rest and report the same names to both caches.
 */
package com.garderen.hpd.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.StartingDatabase;
import com.garderen.hpd.api.ExternalCache;
import com.sun.net.httpserver.HttpServer;

/**
 * Two external caches exported over Spring's HTTP invoker on loopback and named in the
 * dependency manager's configuration (dependencyManager/externalCaches).
 */
public class ExternalCacheTest
{
    private static final String SCOPE = "externalCache";
    /** One more orphaned set of the external caches' scope than the eviction manager keeps. */
    private static final int SETS = 100001;

    /** Holds the sets f0 ... f100000, of which f0, f1 and f2 are its most recently used. */
    public static class Fragments implements ExternalCache
    {
        /**
         * Filled by remote calls on the server's threads and read by the test thread, so both go
         * through the object's lock. expired() hands out a copy.
         */
        final Set<Object> expired = new HashSet<Object>();

        public Collection getMRUList(int count)
        {
            // The count is ignored; every call returns the same three names.
            return Arrays.asList("f0", "f1", "f2");
        }

        public synchronized void expireFromCache(Collection items)
        {
            expired.addAll(items);
        }

        synchronized Set<Object> expired()
        {
            return new HashSet<Object>(expired);
        }
    }

    @Test
    public void dependencyManagerPullsTheMruListAndExpiresEvictedSets() throws Exception
    {
        Fragments fragments = new Fragments();
        Fragments others = new Fragments();
        // Port 0 takes a free port; externalCache reads the real one back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/fragments", exporter(fragments));
        server.createContext("/others", exporter(others));
        server.start();

        // Heartbeat one second and eviction every four. Without the MRU update first, f0 to f2,
        // the oldest seeded sets, would be evicted first.
        System.setProperty("hpd.eviction.timerInterval", "4000");
        HpdWebApp app = new HpdWebApp();
        // A one-element array, so the lambda below can store the scope id it looks up.
        int[] scopeId = new int[1];
        // The configuration is edited by exact string replacement. The second replacement reopens
        // the self-closed dependencyManager element to insert externalCaches, and only takes
        // effect if the text contains it verbatim.
        StartingDatabase.write(app, xml -> xml
            .replace("heartbeatInterval=\"10sec\"", "heartbeatInterval=\"1sec\"")
            .replace("invalidationSeqRevalidationInterval=\"500ms\"/>", "invalidationSeqRevalidationInterval=\"500ms\">"
                + "<externalCaches>" + externalCache(server, "fragments") + externalCache(server, "others")
                + "</externalCaches></dependencyManager>"),
            db -> {
                // the sets, no longer used by any page, least recently used first
                db.update("INSERT INTO vgn_context (name) VALUES (?)", SCOPE);
                scopeId[0] = db.queryForObject("SELECT id FROM vgn_context WHERE name = ?", Integer.class, SCOPE);
                // f0 gets now minus 200002 seconds and each fi one second more, so order by access
                // time equals index order. The newest, f100000, is still about 100002 seconds old.
                long oldest = System.currentTimeMillis() - 1000L * 2 * SETS;
                db.batchUpdate("INSERT INTO vgn_set_sig (setName, lastAccessTime) VALUES (?, ?)", new BatchPreparedStatementSetter() {
                    public void setValues(PreparedStatement ps, int i) throws SQLException {
                        // Set names are the scope id, "#", "f" and the index, as in "7#f3" for
                        // scope 7.
                        ps.setString(1, scopeId[0] + "#f" + i);
                        ps.setTimestamp(2, new Timestamp(oldest + 1000L * i));
                    }
                    public int getBatchSize() { return SETS; }
                });
            });
        // One minute back leaves room for clock skew: a refreshed time passes it, while no seeded
        // time is anywhere near it.
        long started = System.currentTimeMillis() - 60000;
        app.start();
        try {
            // a heartbeat takes the external cache's MRU list into the sets' access times
            JdbcTemplate db = new JdbcTemplate(HPD.getDataSource());
            // f2 stands for the MRU list; its access time passing started shows that a heartbeat
            // ran.
            await(() -> db.queryForObject("SELECT lastAccessTime FROM vgn_set_sig WHERE setName = ?",
                Timestamp.class, scopeId[0] + "#f2").getTime() > started);

            // eviction removes the 100 least recently used sets and tells each external cache
            Set<Object> evicted = new HashSet<Object>();
            // With f0 to f2 now the newest, f3 to f102 are the hundred oldest sets.
            for (int i = 3; i < 103; i++) evicted.add("f" + i);
            // Waits until both caches have been told something; then each must hold exactly those
            // hundred names, without the scope prefix.
            await(() -> !fragments.expired().isEmpty() && !others.expired().isEmpty());
            assertEquals(evicted, fragments.expired());
            assertEquals(evicted, others.expired());
            // 100001 seeded rows less the 100 evicted.
            assertEquals(SETS - 100, db.queryForInt("SELECT COUNT(*) FROM vgn_set_sig"));
        } finally {
            app.stop();
            server.stop(0);
        }
    }

    private static SimpleHttpInvokerServiceExporter exporter(Fragments fragments)
    {
        // No Spring container manages the exporter, so afterPropertiesSet is called by hand. The
        // exporter is itself the HttpServer handler.
        SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
        exporter.setService(fragments);
        exporter.setServiceInterface(ExternalCache.class);
        exporter.afterPropertiesSet();
        return exporter;
    }

    private static String externalCache(HttpServer server, String name)
    {
        // Builds one externalCache element whose context path is the name, matching the contexts
        // created above.
        return "<externalCache name=\"" + name + "\"><address host=\"localhost\" port=\""
            + server.getAddress().getPort() + "\" webAppContext=\"/" + name + "\"/></externalCache>";
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Up to 200 polls 100 ms apart, about 20 seconds. The final call turns a timeout into an
        // assertion failure.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}
