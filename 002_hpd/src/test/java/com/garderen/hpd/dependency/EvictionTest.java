package com.garderen.hpd.dependency;

import static com.garderen.hpd.dependency.Pages.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.dependency.local.EvictionManager;

/**
 * Eviction: with a page threshold of 2, one page a round and the eviction timer every
 * second, the least recently used pages over the threshold leave the dependency database and the
 * cache, and orphaned sets are deleted once there are more than ten.
 */
public class EvictionTest
{
    @Test
    public void evictsLeastRecentlyUsedPagesOverThePageThreshold() throws Exception
    {
        System.setProperty("hpd.eviction.pageThreshold", "2");
        System.setProperty("hpd.eviction.timerInterval", "1000");
        System.setProperty("hpd.eviction.deleteSize", "1");
        HpdWebApp app = Pages.start();
        try {
            // each page has a set of its own, orphaned when the page is evicted
            String[] pages = new String[14];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = page(app, "e" + i, "set=E" + i + ":d" + i);
                Thread.sleep(5);
            }
            final EvictionManager eviction = (EvictionManager) bean("evictionManager");
            await(new Callable<Boolean>() {
                public Boolean call() { return eviction.getTotalEvictions() == 12; }
            });
            Thread.sleep(1500);
            assertEquals(12, eviction.getTotalEvictions());
            assertEquals(Arrays.asList("/page/e12", "/page/e13"),
                jdbc().queryForList("SELECT pageUri FROM vgn_set_sig WHERE pageUri IS NOT NULL ORDER BY pageUri", String.class));
            awaitUncached(Arrays.copyOf(pages, 12));
            assertEquals(2, jdbc().queryForInt("SELECT COUNT(*) FROM vgn_dependency WHERE setDep=0"));
            // eleven orphaned sets deleted in the twelfth round, the set of the last evicted page left
            assertEquals(3, jdbc().queryForInt("SELECT COUNT(*) FROM vgn_set_sig WHERE pageUri IS NULL"));
            assertEquals(1, jdbc().queryForInt(
                "SELECT COUNT(*) FROM vgn_set_sig WHERE pageUri IS NULL AND setName NOT IN (SELECT dep FROM vgn_dependency)"));
        } finally {
            app.stop();
        }
    }
}
