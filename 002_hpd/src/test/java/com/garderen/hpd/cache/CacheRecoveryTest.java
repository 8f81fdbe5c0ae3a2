package com.garderen.hpd.cache;

import static com.garderen.hpd.HpdWebApp.address;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.cache.writer.local.helper.CacheRecoveryDeleteAll;
import com.garderen.hpd.cache.writer.local.helper.CacheRecoveryNoAction;
import com.garderen.hpd.cache.writer.local.helper.CacheRecoverySetManualRecovery;
import com.garderen.hpd.common.Location;
import com.garderen.hpd.dao.ConfigInfoDao;

/**
 * The cache manager finds lost history (the recovery marker under the cache root, or a
 * ping reporting an unhealthy event queue) and runs the action the cache's cacheRecoveryClassName
 * names. The program reads that name when it
 * starts, so the tests store it in the configuration and restart the web application.
 */
public class CacheRecoveryTest
{
    private static HpdWebApp app;
    private static File marker;

    @BeforeClass
    public static void start() throws Exception
    {
        app = new HpdWebApp().start();
        marker = new File(app.dataDir, "cache/" + Location.RECOVERY_IN_PROGRESS_FILE_RELATIVE_PATH);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        app.stop();
    }

    @Test
    public void markerFoundByTheNextWriteRunsTheRecoveryAction() throws Exception
    {
        String kept = stored("/examples/article.jsp?id=kept");
        assertTrue(marker.createNewFile());
        // The submit of this page finds the marker; it is refused unless recovery is over by then.
        HpdWebApp.body(app.request("GET", "/examples/article.jsp?id=during"));
        await(() -> !marker.exists());
        assertEquals("ONLINE", status());
        assertTrue("the default action keeps the cache", bodyExists(kept));
        stored("/examples/article.jsp?id=after");
    }

    @Test
    public void configuredActionDeletesAllOrWaitsForManualRecovery() throws Exception
    {
        try {
            String deleted = stored("/examples/article.jsp?id=deleted");
            restartWith(CacheRecoveryDeleteAll.class, false);
            // The dependency manager's ping when the event queue has lost history.
            BeanFactoryReference context = ContextSingletonBeanFactoryLocator.getInstance(HPD.DMC_BEANREFFACTORY_XML)
                .useBeanFactory(HPD.HPD_FACTORY_NAME);
            try {
                ((CacheManagerProxyFactory) context.getFactory().getBean("cacheManagerProxyFactory"))
                    .getProxy("cacheManager").ping(0, false, null);
            } finally {
                context.release();
            }
            await(() -> !marker.exists());
            assertEquals("ONLINE", status());
            assertTrue(!bodyExists(deleted));

            String kept = stored("/examples/article.jsp?id=manual");
            restartWith(CacheRecoverySetManualRecovery.class, true);
            await(() -> "OFFLINE".equals(status()));
            assertTrue(marker.exists() && bodyExists(kept));
            assertEquals(true, HPD.getJmx().getRuntimeServer().invoke(cacheManager(), "finishManualRecovery",
                new Object[] { true }, new String[] { "boolean" }));
            assertTrue(!marker.exists());
            assertEquals("ONLINE", status());
            stored("/examples/article.jsp?id=recovered");
        } finally {
            restartWith(CacheRecoveryNoAction.class, true);
        }
    }

    /** Stores the action's name in the configuration, leaves a marker if asked, and restarts. */
    private static void restartWith(Class<?> action, boolean withMarker) throws Exception
    {
        ConfigInfoDao row = ConfigInfoDao.find(HPD.getDataSource());
        row.setDataSource(HPD.getDataSource());
        row.setXml(row.getXml().replaceFirst("<cache id=\"cache\"( cacheRecoveryClassName=\"[^\"]*\")?",
            "<cache id=\"cache\" cacheRecoveryClassName=\"" + action.getName() + "\""));
        row.commit();
        if (withMarker) marker.createNewFile();
        app.stopWebApp();
        app.startWebApp();
    }

    private static ObjectName cacheManager() throws Exception
    {
        return new ObjectName("com.garderen.hpd:componenttype=CacheManager,componentinstance=cacheManager,resourcename=runtime");
    }

    private static String status() throws Exception
    {
        return (String) HPD.getJmx().getRuntimeServer().getAttribute(cacheManager(), "StatusString");
    }

    /** Requests the page and waits until its entry is on disk. */
    private static String stored(String path) throws Exception
    {
        final String address = address(HpdWebApp.body(app.request("GET", path)));
        await(() -> bodyExists(address));
        return address;
    }

    private static boolean bodyExists(String address)
    {
        File[] files = app.entryDir(address).listFiles((d, name) -> name.startsWith(address) && name.endsWith(".body"));
        return files != null && files.length > 0;
    }

    private static void await(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}
