/*
 * Builds a BeanFactoryConfig from an inline configuration XML through JaxbBeanFactory. It checks
 * both the config objects and DAOs that result and the validation that rejects a broken rule.
 */
package com.garderen.hpd.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.garderen.hpd.dao.CacheDao;
import com.garderen.hpd.dao.HostDao;
import com.garderen.hpd.dao.ProxyType;

/**
 * The configuration model: a configuration XML read through JaxbBeanFactory, as the config server
 * reads it from the database.
 */
public class JaxbConfigurationTest
{
    /**
     * String.format fills the %s after the cache manager with a test's extra components, so the
     * text must contain no other % sign.
     */
    private static final String XML = "<hpd xmlns='http://www.garderen.com/schema/hpd-config'>"
        + "<host id='localhost' hostName='localhost' installDir='.'/>"
        + "<configServer id='configServer'/>"
        + "<cache id='cache' cacheRoot='target/test-cache'/>"
        + "<cacheManager id='cacheManager' type='LOCAL' cache='cache'/>"
        + "%s"
        + "<cacheReader id='cacheReader' type='LOCAL' cache='cache'/>"
        + "<pageGenerator id='pageGenerator' webAppContext=''><listenAddresses><address host='localhost' port='8080'/></listenAddresses></pageGenerator>"
        + "<dependencyManager id='dependencyManager'/>"
        + "</hpd>";

    private static BeanFactoryConfig load(String extra) throws Exception
    {
        BeanFactoryConfig config = new BeanFactoryConfig();
        // The XML is turned into UTF-8 bytes in memory, and reload reads the components from that
        // bean factory.
        config.setBeanFactory(new JaxbBeanFactory(new ByteArrayInputStream(String.format(XML, extra).getBytes("UTF-8"))));
        config.reload();
        return config;
    }

    @Test
    public void readsComponentsAsDaoClassesAndValidates() throws Exception
    {
        BeanFactoryConfig config = load("");
        CacheManagerConfigInfo cacheManager = config.getCacheManager();
        assertEquals("cache", cacheManager.getCache().getName());
        assertTrue(cacheManager.isLocal());
        // The config info wraps a DAO whose type carries the XML's type='LOCAL'.
        assertEquals(ProxyType.LOCAL, cacheManager.getDao().getType());
        assertTrue(config.getCaches().get(0).getDao() instanceof CacheDao);
        assertTrue(config.getHosts().get(0).getDao() instanceof HostDao);
        // The host DAO's id is the XML's id attribute, here the same text as hostName.
        assertEquals("localhost", config.getHosts().get(0).getDao().getId());
    }

    @Test
    public void refusesAConfigurationThatBreaksARule() throws Exception
    {
        try {
            // A second LOCAL cache manager on the same cache must make load throw
            // HPDConfigException naming the rule, not return a config.
            load("<cacheManager id='secondManager' type='LOCAL' cache='cache'/>");
            fail("two local cache managers were accepted");
        } catch (HPDConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Only one local cache manager"));
        }
    }
}
