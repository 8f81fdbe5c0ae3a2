/*
 * Shares one running program across the tests, started with a large-results threshold of 4 and a
 * session recovery time of 1500 ms. It exercises set-level queries and finalization, a delete big
 * enough for the batch path, recovery of sessions left by a stopped instance, and the rule that
 * only another owner's locks are taken over. Results are checked by polling the cache, the
 * program's statistics and the invalidation and history tables. Each test uses its own page and
 * dependency names, because the program and its database carry over between tests.
 */
package com.garderen.hpd.dependency;

import static com.garderen.hpd.dependency.Pages.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.api.Invalidator;
import com.garderen.hpd.dependency.local.DbInvalidationSessionStore;
import com.garderen.hpd.dependency.local.SetBasedDBStore;
import com.garderen.hpd.util.UUIDGenerator;

/**
 * Large invalidations, set-level invalidation and session recovery through the
 * Invalidator api of the running program, on pages generated behind its capture filter, with a
 * batch threshold of 4 dependents and a session recovery time of 1.5 seconds.
 */
public class InvalidatorTest
{
    private static HpdWebApp app;

    @BeforeClass
    public static void start() throws Exception
    {
        // Set before Pages.start so the program starts with them.
        System.setProperty("hpd.dependency.largeResultsThreshold", "4");
        System.setProperty("hpd.invalidation.sessionRecoveryTime", "1500");
        app = Pages.start();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void setLevelInvalidation() throws Exception
    {
        String inSet = page(app, "s1", "set=S1:a,b");
        String otherSet = page(app, "s2", "set=S2:c");
        String direct = page(app, "s3", "dep=a");
        // Statistics are read as starting values, because earlier tests in the shared program
        // count too.
        long updates = stat("InvalidateUpdateEvents");
        Invalidator invalidator = CachingContextUtil.getInvalidator();
        assertTrue(invalidator.getScopes().contains(SCOPE));

        // Only set S1 holds a, so S1 is reported. Finalizing returns 2, matching the pages s1
        // (through S1) and s3 (direct), while s2 in S2 stays cached.
        String id = invalidator.querySetLevelInvalidations(SCOPE, Collections.singleton("a"), null);
        assertEquals(Collections.singleton("S1"), invalidator.retrieveSetsInvalidated(id));
        assertEquals(2, invalidator.finalizeSetLevelInvalidation(id));
        awaitUncached(inSet, direct);
        assertTrue(cached(otherSet));
        assertEquals(updates + 2, stat("InvalidateUpdateEvents"));
        // The finished session leaves no registration row.
        assertEquals(0, jdbc().queryForInt("SELECT COUNT(*) FROM vgn_invalidation_reg WHERE session_id=?", id));
    }

    @Test
    public void largeInvalidationInBatches() throws Exception
    {
        // Final because the anonymous Callable reads closed.
        final long created = stat("SessionsCreated"), closed = stat("SessionsClosed");
        long registered = stat("SessionsRegistered"), deletes = stat("InvalidateDeleteEvents");
        // Three pages depend on big directly and one through set L, four in all, which meets the
        // threshold of 4. l5 depends only on small.
        String[] pages = { page(app, "l1", "dep=big"), page(app, "l2", "dep=big"), page(app, "l3", "dep=big"),
            page(app, "l4", "set=L:big"), page(app, "l5", "dep=small") };
        // The five page generations must show as five created and five closed sessions, none of
        // them registered.
        await(new Callable<Boolean>() {
            public Boolean call() throws Exception { return stat("SessionsClosed") == closed + 5; }
        });
        assertEquals(created + 5, stat("SessionsCreated"));
        assertEquals(registered, stat("SessionsRegistered"));
        // the batch path records an invalidation of everything in the history
        int wholeInvalidations = jdbc().queryForInt("SELECT COUNT(*) FROM vgn_event_history WHERE type=3");

        // Four delete events, one per dependent page. The batch path adds exactly one type-3
        // history entry and must leave the invalidation queue empty.
        CachingContextUtil.getInvalidator().invalidateForDelete(name("big"));
        assertEquals(deletes + 4, stat("InvalidateDeleteEvents"));
        awaitUncached(pages[0], pages[1], pages[2], pages[3]);
        assertTrue(cached(pages[4]));
        assertEquals(wholeInvalidations + 1, jdbc().queryForInt("SELECT COUNT(*) FROM vgn_event_history WHERE type=3"));
        assertEquals(0, jdbc().queryForInt("SELECT COUNT(*) FROM vgn_invalidation_queue"));
    }

    @Test
    public void stoppedOwnersSessionIsRecovered() throws Exception
    {
        String[] pages = { page(app, "r1", "dep=lost"), page(app, "r2", "set=R:lost") };
        // An update session for lost that its owner left at state 2. The running program must
        // finish it after the recovery time and uncache both pages.
        String id = stoppedSession(1, "lost");
        awaitFinished(id);
        awaitUncached(pages);
    }

    @Test
    public void stoppedOwnersSetLevelQueryIsRecomputed() throws Exception
    {
        String inSet = page(app, "q1", "set=Q:qa");
        // The stopped owner's set-level query must be recomputed: set Q is reported for qa, and
        // finalizing invalidates its one page.
        String id = stoppedSession(2, "qa");
        Invalidator invalidator = CachingContextUtil.getInvalidator();
        assertEquals(Collections.singleton("Q"), invalidator.retrieveSetsInvalidated(id));
        assertEquals(1, invalidator.finalizeSetLevelInvalidation(id));
        awaitUncached(inSet);
    }

    @Test
    public void batchThresholdCountsPagesThroughSets() throws Exception
    {
        SetBasedDBStore store = (SetBasedDBStore) bean("dependencyStore");
        // Three direct dependents stay below the threshold of 4. The fourth page crosses it,
        // though it depends on edge only through set T.
        page(app, "t1", "dep=edge");
        page(app, "t2", "dep=edge");
        page(app, "t3", "dep=edge");
        assertFalse(store.isLargeDependentSet(name("edge")));
        page(app, "t4", "set=T:edge");
        assertTrue(store.isLargeDependentSet(name("edge")));
    }

    @Test
    public void onlyOtherOwnersLocksAreTakenOverAfterTheRecoveryTime() throws Exception
    {
        // theirs is registered through a separate session store, ours through the program's own
        // bean.
        String theirs = stoppedSession(1, "none"), ours = UUIDGenerator.getUUID();
        DbInvalidationSessionStore own = (DbInvalidationSessionStore) bean("invalidationSessionStore");
        own.registerNewSession(ours, 1, ((SetBasedDBStore) bean("dependencyStore")).getCurrentGeneration());
        // Each registration's locked_by is read before any waiting.
        String theirOwner = lockedBy(theirs), ourOwner = lockedBy(ours);

        // At one second, still under the 1.5 s recovery time, the stopped owner keeps its lock.
        Thread.sleep(1000);
        assertEquals(theirOwner, lockedBy(theirs));
        // Past the recovery time the program takes the session over and finishes it, removing its
        // rows.
        awaitFinished(theirs);
        // Another 1.6 s, past the recovery time again, and the program's own session is still
        // locked by its first owner.
        Thread.sleep(1600);
        assertEquals(ourOwner, lockedBy(ours));
        // Cleared by hand, since this session is not finished by the test otherwise.
        own.clearSession(ours);
    }

    /**
     * What an instance that stopped leaves of an invalidation (type 1 for update, 2 for a set-level
     * query) of one dependency: registered through its own session store, state 2, never renewed.
     */
    private static String stoppedSession(int type, String dependency) throws Exception
    {
        SetBasedDBStore store = (SetBasedDBStore) bean("dependencyStore");
        // A fresh session store on the same data source stands for the stopped instance; it is
        // neither renewed nor closed afterwards.
        DbInvalidationSessionStore stopped = new DbInvalidationSessionStore();
        stopped.setDatasource(HPD.getDataSource());
        String id = UUIDGenerator.getUUID();
        stopped.registerNewSession(id, type, store.getCurrentGeneration());
        // The dependency is stored in its internal fully qualified form from NameUtils, under the
        // store's current generation.
        stopped.addDependenciesToSession(id, Collections.singleton(NameUtils.getInternalFQN(name(dependency), store)), false);
        stopped.setSessionState(id, 2);
        return id;
    }

    private static void awaitFinished(final String sessionId) throws Exception
    {
        await(new Callable<Boolean>() {
            // Finished once no registration row of the session remains.
            public Boolean call() { return jdbc().queryForInt("SELECT COUNT(*) FROM vgn_invalidation_reg WHERE session_id=?", sessionId) == 0; }
        });
    }

    private static String lockedBy(String sessionId)
    {
        // queryForObject needs exactly one row, so reading a finished session's lock throws.
        return jdbc().queryForObject("SELECT locked_by FROM vgn_invalidation_reg WHERE session_id=?", String.class, sessionId);
    }
}
