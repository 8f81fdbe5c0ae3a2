/*
 * Builds a bean registry from an XML stream: the constructor unmarshals it with JAXB into an Hpd
 * root, then getBeans turns each DAO element into a Configurable config keyed by its name. getBean
 * answers only from that map, not from the inherited Spring registry, and getBeansOfType filters
 * the same map. The map is built once, during construction, and later lookups reuse it. Any
 * failure while reading or building surfaces as HPDConfigException.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.dao.CacheDao;
import com.garderen.hpd.dao.CacheManagerDao;
import com.garderen.hpd.dao.CacheReaderDao;
import com.garderen.hpd.dao.ConfigServerDao;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.DependencyManagerDao;
import com.garderen.hpd.dao.HostDao;
import com.garderen.hpd.dao.Hpd;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.dao.PageGeneratorDao;
import com.garderen.hpd.util.Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class JaxbBeanFactory extends DefaultListableBeanFactory {
    private static final Logger log = Logger.getLogger(JaxbBeanFactory.class);

    public JaxbBeanFactory (InputStream input) {
        try {
            // The context covers the generated DAO package, and the unmarshaller is given an
            // ObjectFactory instance to create objects. getBeans is called here so that a bad
            // configuration fails in the constructor rather than at the first lookup.
            JAXBContext context = JAXBContext.newInstance("com.garderen.hpd.dao");
            Unmarshaller u = context.createUnmarshaller();
            u.setProperty("com.sun.xml.bind.ObjectFactory", new ObjectFactory());
            setHpd((Hpd) u.unmarshal(input));
            getBeans();
        } catch (Exception e) {
            throw new HPDConfigException(e);
        }
    }

    private Hpd hpd = null;
    protected Hpd getHpd() {
        return Util.notNull("Hpd", hpd);
    }
    protected void setHpd(Hpd hpd) {
        this.hpd = hpd;
    }

    /**
     * Maps each DAO class to its config wrapper class. The lookup uses the DAO's exact runtime
     * class, so a subclass of a listed DAO is reported as unclassified.
     */
    private static final Map<Class, Class> CLASSMAP = new HashMap<Class, Class>() {{
        put(HostDao.class, HostConfigInfo.class);
        put(CacheDao.class, CacheConfigInfo.class);
        put(CacheManagerDao.class, CacheManagerConfigInfo.class);
        put(CacheReaderDao.class, CacheReaderConfigInfo.class);
        put(PageGeneratorDao.class, PageGenConfigInfo.class);
        put(DependencyManagerDao.class, DependencyManagerConfigInfo.class);
        put(ConfigServerDao.class, ConfigServerConfigInfo.class);
    }};

    private Map<String, Configurable> beans = null;
    /**
     * Each entry of getDaos must be a JAXBElement wrapping a Dao, or construction fails. Entries
     * are keyed by config.getName(); when two share a name, only the later one remains, because
     * HashMap.put replaces.
     */
    private Map<String, Configurable> getBeans() {
        if (beans == null) {
            List<Object> objects = getHpd().getDaos();
            beans = new HashMap<String, Configurable>(objects.size());
            for (Object object : objects) {
                if (! (object instanceof JAXBElement)) {
                    throw new HPDConfigException("Unrecogized object: " + object);
                }
                object = ((JAXBElement) object).getValue();
                if (! (object instanceof Dao)) {
                    throw new HPDConfigException("Unrecogized dao: " + object);
                }

                Dao dao = (Dao) object;
                if (log.isDebugEnabled()) { log.debug("Marshalled " + dao); }

                // Find its config class
                Class cls = CLASSMAP.get(dao.getClass());
                if (cls == null) throw new HPDConfigException("Unclassified dao: " + dao);

                // Only the config server, page generator and dependency manager may omit an id,
                // and each gets a fixed default. Any other DAO type without an id is rejected.
                if (dao.getId() == null) {
                    if (cls.equals(ConfigServerConfigInfo.class)) {
                        dao.setId("configServer");
                    } else if (cls.equals(PageGenConfigInfo.class)) {
                        dao.setId("pageGenerator");
                    } else if (cls.equals(DependencyManagerConfigInfo.class)) {
                        dao.setId("dependencyManager");
                    } else {
                        throw new HPDConfigException("Unidentified dao: " + dao);
                    }
                }

                // Get an instance of the config
                Configurable config = null;
                try {
                    // Configs are created with their no-argument constructor and then bound to the
                    // DAO. A reflection or setDao failure is rethrown as a config exception.
                    config = (Configurable) cls.newInstance();
                    config.setDao(dao);
                } catch (Exception e) {
                    throw new HPDConfigException("Configurable instantiation exception", e);
                }

                if (log.isDebugEnabled()) { log.debug("Enlisting " + config.getName()); }
                beans.put(config.getName(), config);
            }

            // Now do some injections for required components.
            if (! beans.containsKey("configServer")) {
                if (log.isDebugEnabled()) { log.debug("Injecting configServer"); }
                beans.put("configServer", new ConfigServerConfigInfo());
            }
            if (! beans.containsKey("dependencyManager")) {
                if (log.isDebugEnabled()) { log.debug("Injecting dependencyManager"); }
                beans.put("dependencyManager", new DependencyManagerConfigInfo());
            }
        }
        return beans;
    }

    /**
     * Returns null for an unknown name instead of throwing.
     */
    @Override
    public Object getBean(String name) {
        return getBeans().get(name);
    }

    /**
     * Collects every config whose class is the given type or a subtype, keyed by name. For
     * example, Configurable.class returns every entry.
     */
    public Map getBeansOfType(Class cls) {
        Map result = new HashMap(getBeans().size());
        for (Iterator i = getBeans().values().iterator(); i.hasNext(); ) {
            Configurable c = (Configurable) i.next();
            if (cls.isAssignableFrom(c.getClass())) {
                result.put(c.getName(), c);
            }
        }
        return result;
    }
}
