/*
 * Builds the cache and cache manager configuration from dao objects, opens a CacheWriterDBStore on
 * the embedded database under a temporary cache root, and runs CacheFileMgrThread synchronously
 * with run() so each test sees its effects at once. Entries are written straight to disk with
 * chosen last-access times. The tests check how partial counts and operation counts are merged
 * into the shared store, the order of the sample, and removal of the oldest entries once the limit
 * is passed. All tests share the static dao, store and semaphore, and each starts from a cache
 * that clearCache has emptied.
 */
package com.garderen.hpd.cache.writer.local.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garderen.hpd.cache.FileFamily;
import com.garderen.hpd.cache.StandardCacheAddress;
import com.garderen.hpd.cache.StandardCacheControlParams;
import com.garderen.hpd.cache.writer.local.CacheWriterDBStore;
import com.garderen.hpd.cache.writer.local.CacheWriterDataSource;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.config.AbstractConfig;
import com.garderen.hpd.config.CacheConfigInfo;
import com.garderen.hpd.config.CacheManagerConfigInfo;
import com.garderen.hpd.dao.CacheDao;
import com.garderen.hpd.dao.CacheManagerDao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.dao.ProxyType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * Runs the cache file manager thread against a CacheWriterDBStore and the real embedded databases.
 * The stores create their tables once per class loader, so all tests share one cache root.
 */
public class CacheFileMgrThreadTest
{
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static File cacheRoot;
    private static CacheDao cacheDao;
    private static CacheManagerConfigInfo cacheMgrInfo;
    private static CacheWriterDataSource datasource;
    private static CacheWriterDBStore dbStore;
    /**
     * One permit: runThread takes it before each run and expects the thread to have given it back
     * by the end.
     */
    private static final Semaphore semaphore = new Semaphore(1);

    @BeforeClass
    public static void setUpStore() throws Exception
    {
        cacheRoot = folder.newFolder("cache");
        // The embedded database's directory is made before the datasource is initialised.
        new File(cacheRoot, Location.EMBEDDED_DB_RELATIVE_PATH).mkdirs();

        // Config objects are built the way the configuration loader builds them: from dao objects.
        cacheDao = (CacheDao)new ObjectFactory().createCache();
        cacheDao.setId("c");
        cacheDao.setCacheRoot(cacheRoot.getAbsolutePath());
        final CacheManagerDao cacheMgrDao = (CacheManagerDao)new ObjectFactory().createCacheManager();
        cacheMgrDao.setId("cm1");
        cacheMgrDao.setCache(cacheDao);
        cacheMgrDao.setType(ProxyType.LOCAL);
        cacheMgrInfo = new CacheManagerConfigInfo();
        cacheMgrInfo.setDao(cacheMgrDao);

        // Only caches and cache managers are set on this configuration; getFactory returns null.
        final AbstractConfig config = new AbstractConfig()
        {
            @Override
            protected ListableBeanFactory getFactory()
            {
                return null;
            }
        };
        // The tests change cacheDao's settings after setup and expect the thread to follow them.
        config.setCaches(Collections.singletonList(new CacheConfigInfo(cacheDao)));
        config.setCacheManagers(Collections.singletonList(cacheMgrInfo));

        datasource = new CacheWriterDataSource();
        datasource.setConfig(config);
        // The datasource is initialised before the store is given it; installDb is then called on
        // the store.
        datasource.init();
        dbStore = new CacheWriterDBStore();
        dbStore.setDatasource(datasource);
        dbStore.setConfig(config);
        dbStore.installDb();
    }

    @AfterClass
    public static void tearDownStore() throws Exception
    {
        // The store is closed before its datasource.
        dbStore.close();
        datasource.close();
    }

    @Before
    public void clearCache()
    {
        for (File f : cacheRoot.listFiles())
        {
            // The reserved directory is kept; everything else, including entries from earlier
            // tests, is deleted.
            if (!f.getName().equals(Location.RESERVED_DIR))
            {
                delete(f);
            }
        }
        cacheDao.setMaxEntries(null);
        // With "1ms" each run takes a new sample; countsReachSharedStoreAndBack sets "1hr" to
        // prevent that.
        cacheDao.setCacheFileMgrDaemonSamplingFrequency("1ms");
        // One run on the empty cache, so the store starts each test from no entries.
        runThread();
    }

    @Test
    public void countsReachSharedStoreAndBack() throws Exception
    {
        // No new sample in this test, so the counts can only come from the partial counts.
        cacheDao.setCacheFileMgrDaemonSamplingFrequency("1hr");
        dbStore.resetOpCounts();
        runThread();

        int totalKb = 0;
        for (int i = 0; i < 3; i++)
        {
            final int sizeInKb = writeEntry(i, System.currentTimeMillis()).sizeInKb(false);
            // The size is reported as a partial count, as a writer would, and the thread has to
            // merge it.
            dbStore.addPartialL2CacheCount(1, sizeInKb);
            dbStore.addSubmitOpCount();
            totalKb += sizeInKb;
        }
        runThread();

        // After the run the partial counts are in the total and the partial count is back to 0
        // entries and 0 KB.
        assertEquals(new L2CacheRepositoryInfo(3, totalKb), dbStore.getL2CacheCount());
        assertEquals(new L2CacheRepositoryInfo(0, 0), dbStore.getPartialL2CacheCount());
        assertEquals(3, dbStore.getOpCounts(L2CacheOpCountInfo.OP.SUBMIT));
        // A separate store for the same cache manager must see the same totals and submit count;
        // it is closed even when an assertion fails.
        final CacheFileMgrDBStore shared = new CacheFileMgrDBStore(cacheMgrInfo);
        try
        {
            assertEquals(new L2CacheRepositoryInfo(3, totalKb), shared.getL2CacheCount());
            assertEquals(3, shared.getOpCounts().getCount(L2CacheOpCountInfo.OP.SUBMIT));
        }
        finally
        {
            shared.close();
        }
    }

    @Test
    public void sampleIsNewestFirst() throws Exception
    {
        final List<L2CacheInfo> registered = new ArrayList<L2CacheInfo>();
        dbStore.registerCacheSampleObject(registered);
        // Rounded down to a whole second and set an hour back, so each expected timestamp is t0
        // plus whole seconds.
        final long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        for (int i = 0; i < 6; i++)
        {
            // (i * 5) % 6 for i = 0..5 gives 0, 5, 4, 3, 2, 1, so the entries are written out of
            // time order.
            writeEntry(i, t0 + ((i * 5) % 6) * 1000);
        }
        runThread();

        assertEquals(6, registered.size());
        for (int i = 0; i < 6; i++)
        {
            // Newest first: index 0 holds t0 + 5000 and index 5 holds t0.
            assertEquals(t0 + (5 - i) * 1000, registered.get(i).getTimestamp());
        }
        assertEquals(6, dbStore.getL2CacheSampleData().size());
        assertEquals(6, dbStore.getL2CacheCount().getCount());
    }

    @Test
    public void limitRemovesOldestEntries() throws Exception
    {
        // With room for 10 entries, the high mark is 5 and the low mark 2. Eight entries pass 5,
        // and the six oldest are removed, which leaves entries 6 and 7.
        cacheDao.setMaxEntries("10");
        cacheDao.setCacheLimitHiWatermark("50%");
        cacheDao.setCacheLimitLoWatermark("20%");
        final long t0 = System.currentTimeMillis() / 1000 * 1000 - 3600000;
        final List<FileFamily> families = new ArrayList<FileFamily>();
        for (int i = 0; i < 8; i++)
        {
            families.add(writeEntry(i, t0 + i * 1000));
        }
        runThread();

        for (int i = 0; i < 8; i++)
        {
            assertEquals("entry " + i, i >= 6, families.get(i).getBodyFile().exists());
        }
        assertEquals(2, dbStore.getL2CacheCount().getCount());
    }

    private static void runThread()
    {
        // tryAcquire must succeed, so no other run holds the permit; run() executes on this
        // thread, not a new one.
        assertTrue(semaphore.tryAcquire());
        new CacheFileMgrThread(semaphore, cacheMgrInfo, dbStore).run();
        assertEquals(1, semaphore.availablePermits());
    }

    /**
     * Writes the files a finalized entry leaves on disk and sets its last access time.
     */
    private static FileFamily writeEntry(int i, long lastAccessed) throws Exception
    {
        // The cache's own path encoding places the files where the thread looks for them.
        final FileFamily ff = new FileFamily(cacheRoot, cacheMgrInfo.getCache().getPathEncodingArray(),
                                             StandardCacheAddress.fromUri("/page" + i), null);
        ff.mkdirs();
        final StandardCacheControlParams params = new StandardCacheControlParams();
        params.setVersion("1");
        params.save(ff.getParamFile(), true);
        for (File f : new File[] { ff.getBodyFile(), ff.getHeaderFile() })
        {
            final FileOutputStream os = new FileOutputStream(f);
            // 1500 zero bytes for each of the body and header files.
            os.write(new byte[1500]);
            os.close();
        }
        // setLastAccessed returns false on failure, so the result is asserted.
        assertTrue(ff.setLastAccessed(lastAccessed));
        return ff;
    }

    /**
     * Deletes children first, since a directory is deleted only when empty, and asserts that each
     * deletion worked.
     */
    private static void delete(File f)
    {
        if (f.isDirectory())
        {
            for (File child : f.listFiles())
            {
                delete(child);
            }
        }
        assertTrue(f.delete());
        assertFalse(f.exists());
    }
}
