/*
 * Contract for one named entry of the configuration. It covers free-form properties, metadata and
 * reconfigure for the JMX side, links to its JMX client and owning Config, HPD properties, and the
 * DAO holding its stored values.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.jmx.JmxClient;
import com.garderen.hpd.jmx.Metadata;

import java.util.Properties;

public interface Configurable {

    public String getName();

    public void setName(String name);

    public Object getProperty(String key);

    public void setProperty(String key, Object property);

    Metadata getMetadata();

    void reconfigure(ConfigMBean config) throws HPDException;

    public void setJmx(JmxClient jmx);

    public Config getConfig();
    public void setConfig(Config config);

    public boolean hasHpdProperties();
    public Properties getHpdProperties();

    public void setDao(Dao dao);
    public Dao getDao();
}
