/*
 * Starts the program once for the class and drives its daemons through HTTP requests, JMX counters
 * and operations, the shared database and the cache files on disk. Audit log events are collected
 * in a shared list so that a test can check which thread logged what. Because the daemons act in
 * the background, most checks poll with await or awaitCached. One test checks heartbeat timing on
 * a standalone stethoscope over a temporary folder, and the offline and regeneration tests put
 * back what they change in finally blocks.
 */
package com.garderen.hpd.cache;

import static com.garderen.hpd.HpdWebApp.address;
import static com.garderen.hpd.HpdWebApp.cached;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.dao.ConfigInfoDao;

/**
 * The cache manager's daemons in the running program (heartbeat, MRU manager and agent,
 * regeneration pool, status), then the rules they rest on. The configuration is stored before
 * the start with a one-second heartbeat and MRU interval, which the program reads only there.
 */
public class CacheDaemonsTest
{
    /**
     * Gives the stethoscope test a cache root of its own, apart from the running program.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Events are appended on the program's threads and read on the test thread, so both sides lock
     * the list itself.
     */
    private static final List<LoggingEvent> audit = new ArrayList<LoggingEvent>();
    private static HpdWebApp app;
    private static MBeanServer server;
    private static ObjectName cacheManager;

    @BeforeClass
    public static void start() throws Exception
    {
        Logger.getLogger("com.garderen.hpd.audit").addAppender(new AppenderSkeleton() {
            protected void append(LoggingEvent event)
            {
                // audited matches thread prefixes such as HPDRegenTr, and log4j fills in the name
                // lazily from whichever thread asks.
                event.getThreadName(); // taken now, on the logging thread
                synchronized (audit) { audit.add(event); }
            }
            public void close() {}
            public boolean requiresLayout() { return false; }
        });
        app = new HpdWebApp();
        // With shutdown=true HSQLDB closes the database along with its last connection, which
        // releases the files before the program opens them.
        DriverManagerDataSource db = new DriverManagerDataSource("jdbc:hsqldb:file:" + app.dataDir + "/db/hpd;shutdown=true", "sa", "");
        ResourceDatabasePopulator schema = new ResourceDatabasePopulator();
        schema.addScript(new ClassPathResource("hpd-schema.sql"));
        DatabasePopulatorUtils.execute(schema, db);
        ConfigInfoDao row = ConfigInfoDao.find(db);
        row.setDataSource(db);
        // This is a literal replacement, so if the stored XML lacks exactly
        // heartbeatInterval="10sec" the intervals stay as stored.
        row.setXml(row.getXml().replace("heartbeatInterval=\"10sec\"", "heartbeatInterval=\"1sec\" mruUpdateInterval=\"1sec\""));
        row.commit();
        app.start();
        server = HPD.getJmx().getRuntimeServer();
        cacheManager = new ObjectName("com.garderen.hpd:componenttype=CacheManager,componentinstance=cacheManager,resourcename=runtime");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void readerServesEntriesOnlyWhilePingsBeatTheHeart() throws Exception
    {
        final File heartbeat = new File(app.dataDir, "cache/" + Location.L2_HEARTBEAT_FILE_RELATIVE_PATH);
        final String path = "/examples/article.jsp?id=heartbeat";
        String served = app.awaitCached(path);
        final long beat = heartbeat.lastModified();
        // Waiting for the time to move proves that heartbeats are being written before they are
        // stopped.
        await(() -> heartbeat.lastModified() > beat);

        // The dependency manager's heartbeat timer, shared through the database, is not due for ten
        // seconds: no pings meanwhile. The reader notices within two beats and a check.
        new JdbcTemplate(HPD.getDataSource()).update("UPDATE vgn_timer SET expires_time = ? WHERE subject = ?",
            new Timestamp(System.currentTimeMillis() + 10000), "HEARTBEAT_TIMER");
        String body = null;
        // Up to 90 requests 100 ms apart take about nine seconds, inside the ten-second delay, and
        // the first uncached response ends the loop.
        for (int i = 0; i < 90 && body == null; i++) {
            HttpURLConnection conn = app.request("GET", path);
            if (!cached(conn)) body = HpdWebApp.body(conn);
            Thread.sleep(100);
        }
        assertTrue("served from the cache without a heartbeat", body != null);
        assertNotEquals(served, body);
        final long stale = heartbeat.lastModified();
        // The file had gone more than a second without a beat, so a stall is what turned serving
        // off.
        assertTrue(System.currentTimeMillis() - stale > 1000);
        // When the timer comes due the pings resume, and awaitCached allows about 20 seconds for
        // serving to return with a newer file.
        app.awaitCached(path);
        assertTrue(heartbeat.lastModified() > stale);
    }

    @Test
    public void heartbeatIsSeenUntilItsFileIsOlderThanTheMissableBeats() throws Exception
    {
        File root = folder.getRoot();
        new File(root, Location.RESERVED_DIR).mkdirs();
        File heartbeat = new File(root, Location.L2_HEARTBEAT_FILE_RELATIVE_PATH);
        StandardStethoscope stethoscope = new StandardStethoscope(root, 1, 10000);
        // No file at the start: checked again half the configured interval later.
        long t = stethoscope.getNextCheck().getTime();
        assertFalse(stethoscope.isHeartBeating(new Date(t - 1)));
        Files.write(heartbeat.toPath(), "1000\n".getBytes("UTF-8"));
        heartbeat.setLastModified(t - 60000);
        assertFalse("not looked at before the check is due", stethoscope.isHeartBeating(new Date(t - 1)));
        assertTrue("a changed file beats, whatever its age", stethoscope.isHeartBeating(new Date(t)));
        // The file's interval of 1000 ms and one missable beat: checked again 2 * 1000 + 999 ms on.
        assertTrue(stethoscope.isHeartBeating(new Date(t + 2998)));
        // t + 2999 is the first instant the check is due, and the time is still t - 60000, so the
        // heart reads as stopped.
        assertFalse("unchanged when due", stethoscope.isHeartBeating(new Date(t + 2999)));
        // Only the modification time moves, to t - 59000, and that counts as a change even though
        // the file stays about a minute old.
        heartbeat.setLastModified(t - 59000);
        assertFalse("checked again half the file's interval later", stethoscope.isHeartBeating(new Date(t + 3498)));
        // 2999 + 500 = 3499: after a miss the next check comes half of the file's 1000 ms later,
        // and it sees the change.
        assertTrue(stethoscope.isHeartBeating(new Date(t + 3499)));
    }

    @Test
    public void mruOfTheReaderReachesTheDependencyManager() throws Exception
    {
        final String address = address(app.awaitCached("/examples/article.jsp?id=mru"));
        long used = -1;
        ObjectName reader = new ObjectName("com.garderen.hpd:componenttype=CacheReader,componentinstance=cacheReader,resourcename=runtime");
        // Each row pairs an address with its last use in milliseconds, and only this page's row is
        // kept.
        for (String[] row : (String[][]) server.invoke(reader, "getMruAddresses", new Object[] { 100 }, new String[] { "int" })) {
            if (row[0].equals(address)) used = Long.parseLong(row[1]);
        }
        assertTrue(used > 0);
        final long lastUsed = used;
        final JdbcTemplate db = new JdbcTemplate(HPD.getDataSource());
        // The wait ends once the signature row whose set name ends in # and the address carries
        // the reader's access time.
        await(() -> db.queryForObject("SELECT lastAccessTime FROM vgn_set_sig WHERE setName LIKE ?",
            Timestamp.class, "%#" + address).getTime() == lastUsed);
    }

    @Test
    public void updateOfAnArticleRegeneratesItsPageOnTheRegenerationPool() throws Exception
    {
        String address = address(app.awaitCached("/examples/article.jsp?id=regen"));
        String before = bodyOnDisk(address);
        // Clearing the list first leaves the audit checks below with only this update's events.
        synchronized (audit) { audit.clear(); }
        final long regenerated = count("RegeneratedCount");
        final long updated = count("InvalidatedForUpdateCount");
        HpdWebApp.body(app.request("GET", "/examples/invalidate.jsp?op=update&scope=article&id=regen"));

        // The page itself is not requested: the new body comes from the regeneration request.
        await(() -> { String now = bodyOnDisk(address); return now != null && !now.equals(before); });
        // Each counter must rise by exactly one from its value before the request.
        await(() -> count("InvalidatedForUpdateCount") == updated + 1 && count("RegeneratedCount") == regenerated + 1);
        // Queued on the pool; the page generator's answer to its request carries the regeneration
        // headers back to the submit.
        assertTrue(audited("cachemgr", "HPDRegenTr", "CacheWriterImpl\\.regenerateCache;"));
        assertTrue(audited("cachemgr", "HPDSubmitTr", "CacheWriterImpl\\.submit;.* regenRequestTime=\\[\\d+\\]"));
    }

    @Test
    public void offlineManagerTurnsSubmitsAwayUntilItIsOnlineAgain() throws Exception
    {
        String path = "/examples/article.jsp?id=offline";
        final long submitted = count("SubmittedCount");
        final long finalized = count("FinalizedCount");
        synchronized (audit) { audit.clear(); }
        assertEquals(true, server.invoke(cacheManager, "setOffline", null, null));
        try {
            assertEquals("OFFLINE", server.getAttribute(cacheManager, "StatusString"));
            // The page is still served while offline, with its address annotation, but its capture
            // is refused at submit.
            String address = address(HpdWebApp.body(app.request("GET", path)));
            await(() -> audited("cachemgrop", "HPDSubmitTr", "SubmitThread\\.call;.* FAILED;"));
            // No body was written for the refused capture, and the submit counter did not move.
            assertNull(bodyOnDisk(address));
            assertEquals(submitted, count("SubmittedCount"));
        } finally {
            // This runs in finally so that a failed assertion does not leave the manager offline
            // for the other tests.
            assertEquals(true, server.invoke(cacheManager, "setOnline", null, null));
        }
        assertEquals("ONLINE", server.getAttribute(cacheManager, "StatusString"));
        final String address = address(app.awaitCached(path));
        await(() -> count("SubmittedCount") > submitted && count("FinalizedCount") > finalized);

        final long deleted = count("InvalidatedForDeleteCount");
        HpdWebApp.body(app.request("GET", "/examples/invalidate.jsp?op=delete&scope=article&id=offline"));
        // Deleting the article removes the body from disk and counts one invalidation for delete.
        await(() -> bodyOnDisk(address) == null && count("InvalidatedForDeleteCount") == deleted + 1);
    }

    @Test
    public void regenerationFollowsThePolicyTheSampleAndTheMark() throws Exception
    {
        CacheConfigInfo cache = HPD.getConfig().getCaches().get(0);
        assertNull("never: removed", regenerated("never", false));
        assertNotNull("auto, sample smaller than its size: regenerated", regenerated("auto", false));
        try {
            // A sample of one entry, taken at the cache file manager's next run (every heartbeat
            // interval); the page's parameters are older than every sampled access.
            cache.setCacheFileMgrDaemonSampleSize(1);
            cache.setCacheFileMgrDaemonSamplingFrequency(1);
            // At a one-second heartbeat the file manager runs at least twice in 2.5 seconds, which
            // takes the one-entry sample.
            Thread.sleep(2500);
            assertNull("auto, full sample, older parameters: removed", regenerated("auto", true));
            cache.setAutoGenerationMark(0);
            assertNull("always, mark 0: removed", regenerated("always", false));
        } finally {
            // The settings are reset even on failure, because every test in the class shares this
            // configuration object.
            cache.setCacheFileMgrDaemonSampleSize(400);
            cache.setCacheFileMgrDaemonSamplingFrequency(3600000);
            cache.setAutoGenerationMark(25);
        }
    }

    /**
     * Updates the article of a page with the given policy and returns its regenerated body, or
     * null when the update removed the entry.
     */
    private static String regenerated(String regen, boolean oldParams) throws Exception
    {
        // The policy and flag in the id give each call its own article and entry, for example
        // choice-autotrue.
        String id = "choice-" + regen + oldParams;
        String address = address(app.awaitCached("/examples/article.jsp?id=" + id + "&regen=" + regen));
        String before = bodyOnDisk(address);
        if (oldParams) {
            // Only this entry's parameter files are set an hour back, found by address in its
            // folder.
            for (File f : entryFiles(address, ".params")) f.setLastModified(System.currentTimeMillis() - 3600000);
        }
        HpdWebApp.body(app.request("GET", "/examples/invalidate.jsp?op=update&scope=article&id=" + id));
        // A removed entry gives null, which also differs from before, so removal ends the wait as
        // well.
        await(() -> !before.equals(bodyOnDisk(address)));
        return bodyOnDisk(address);
    }

    private static long count(String counter) throws Exception
    {
        // JMX attributes are read as Long, so a counter of another type would fail this cast.
        return (Long) server.getAttribute(cacheManager, counter);
    }

    private static boolean audited(String category, String threadPrefix, String regex)
    {
        synchronized (audit) {
            for (LoggingEvent event : audit) {
                // The logger name must end in a dot and the category, so cachemgr does not match
                // .cachemgrop; the thread is matched by prefix and the regex anywhere in the
                // message.
                if (event.getLoggerName().endsWith("." + category) && event.getThreadName().startsWith(threadPrefix)
                    && Pattern.compile(regex).matcher(String.valueOf(event.getMessage())).find()) return true;
            }
        }
        return false;
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        // Up to 100 checks 100 ms apart take about ten seconds, and one more call is then
        // asserted, so a late success still passes.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    private static File[] entryFiles(String address, String suffix)
    {
        // Picks the files in the entry's two-level folder that start with the address and end with
        // the suffix, and a missing folder gives none.
        File[] files = app.entryDir(address).listFiles((d, name) -> name.startsWith(address) && name.endsWith(suffix));
        return files == null ? new File[0] : files;
    }

    /** The entry's body as the cache holds it on disk, or null without one. */
    private static String bodyOnDisk(String address) throws Exception
    {
        File[] bodies = entryFiles(address, ".body");
        try {
            // Only the first body file is read, and listFiles promises no order.
            return bodies.length == 0 ? null : new String(Files.readAllBytes(bodies[0].toPath()), "UTF-8");
        } catch (NoSuchFileException e) {
            return null; // an older version, removed meanwhile
        }
    }
}
