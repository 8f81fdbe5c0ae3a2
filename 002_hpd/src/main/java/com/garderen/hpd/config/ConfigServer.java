/*
 * Server side of the configuration: it reads the configuration XML from a database through
 * ConfigInfoDao, turns it into a JAXB bean factory and publishes its state through the JMX server.
 * init marks the configServer bean STANDBY and reloads. It then registers the SSL protocol with
 * properties from the page generator's local host and can register each Configurable bean as a
 * ConfigMBean and start a connector server. Finally it marks the bean RUNNING. Status is held on
 * the bean named "configServer" in the factory, so every status change first needs the factory to
 * load. shutdown unsubscribes and marks the bean STOPPED.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.dao.ConfigInfoDao;
import com.garderen.hpd.jmx.Jmx;
import com.garderen.hpd.jmx.JmxClient;
import com.garderen.hpd.jmx.JmxServer;
import com.garderen.hpd.ssl.CommonsSecureProtocolSocketFactory;
import com.garderen.hpd.ssl.HPDSSLConfigInfo;
import com.garderen.hpd.util.Util;
import com.garderen.hpd.util.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * ConfigServer
 * loads the configuration from the database and publishes it through JMX
 */

public class ConfigServer extends AbstractConfig {

    private static final Logger log = Logger.getLogger(ConfigServer.class);

    public ConfigServer() {}

    public ConfigServer(DataSource dataSource, JmxServer jmx) {
        setDataSource(dataSource);
        setJmx(jmx);
    }

    private DataSource dataSource;

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    protected DataSource getDataSource() {
        return Util.notNull("dataSource", dataSource);
    }

    private JmxServer jmx;

    public void setJmx(JmxServer jmx) {
        this.jmx = jmx;
    }

    public JmxServer getJmx() {
        return Util.notNull("jmx", jmx);
    }

    @Override
    public JmxClient getJmxClient() {
        return getJmx();
    }

    /**
     * Register Configurable beans as ConfigMBeans
     */

    private boolean registerConfigMBeans = false;

    public void setRegisterConfigMBeans(boolean registerConfigMBeans) {
        this.registerConfigMBeans = registerConfigMBeans;
    }

    public boolean isRegisterConfigMBeans() {
        return registerConfigMBeans;
    }

    /**
     * Abstract Config implementation 
     */

    private static boolean needToLogVersion = true;

    private ListableBeanFactory factory;

    public void init() {

        try {
            // The static flag limits the version log to once per loaded class, and only for a
            // server that creates a connector server.
            if (needToLogVersion && isCreateConnectorServer()) {
                try {
                    log.info("HPD ConfigServer Version: " 
                        + VersionInfo.getVersionInfo().getVersion());
                } catch (IOException e) {
                    log.warn("cannot retrieve version info", e);
                }
                needToLogVersion = false;
            }

            // Runs before reload, and its getFactory call is what first reads the XML from the
            // database.
            setStatus(Jmx.Status.STANDBY);

            reload();

            if (!CommonsSecureProtocolSocketFactory.isRegistered()) {
                HPDSSLConfigInfo hpdSSLConfig = new HPDSSLConfigInfo();
                // getSslProperties returns null when the page generator or its local host cannot
                // be read, and registration then receives null.
                hpdSSLConfig.setSslProperties(getSslProperties());
                CommonsSecureProtocolSocketFactory.registerProtocol(hpdSSLConfig);
            }
            System.setProperty("mx4j.remote.resolver.pkgs",
                "com.garderen.hpd.jmx.mx4j.resolver");

            // registerConfigMBeans sets STANDBY and RUNNING itself; RUNNING is set again below
            // after the connector server step.
            if (isRegisterConfigMBeans()) registerConfigMBeans();

            if (isCreateConnectorServer()) {
                createConnectorServer();
            }

            setStatus(Jmx.Status.RUNNING);
        } catch (Exception e) {
            throw new HPDConfigException(e);
        }
    }

    public void shutdown() {
        try {
            // Each step has its own try, so a failed unsubscribe does not keep the status from
            // becoming STOPPED.
            getJmxClient().unsubscribe(this);
        } catch (Exception ignore) {}

        try {
            setStatus(Jmx.Status.STOPPED);
        } catch (Exception ignore) {}
    }

    @Override
    protected ListableBeanFactory getFactory() {
        if (factory == null) {
            ConfigInfoDao configInfo =
                ConfigInfoDao.find(getDataSource());
            ByteArrayInputStream input =
                new ByteArrayInputStream(configInfo.getXml().getBytes());
            // Cached after the first call, so later getFactory calls do not read the database
            // again while the field stays set.
            factory = new JaxbBeanFactory(input);
        }
        return factory;
    }

    @Override
    protected String getWebAppContext() {
        // The web-app context comes from the configServer bean's DAO, not from a field of this
        // class.
        return getConfigServer().getWebAppContext();
    }

    protected void registerConfigMBeans() {
        try {

            setStatus(Jmx.Status.STANDBY);

            // getBeansOfType returns a map keyed by bean name; only the values are used, producing
            // one ConfigMBean per Configurable.
            Map configs = getFactory().getBeansOfType(Configurable.class);
            Iterator i = configs.values().iterator();
            while (i.hasNext()) {
                Configurable config = (Configurable)i.next();
                ConfigMBean mBean = getJmx().getInstance(config);
                // A null MBean is reported under a label that names the bean, for example
                // "ConfigMBean(cache1)".
                Util.notNull(
                    "ConfigMBean(" + config.getName() + ")", mBean);

                log.info("ConfigServer registers ConfigMBean with ObjectName=" 
                    + mBean.getObjectName());
                getJmx().register(mBean);
            }

            setStatus(Jmx.Status.RUNNING);
        } catch (Exception e) {
            throw new HPDConfigException(e);
        }
    }

    protected void setStatus(Jmx.Status status) {
        // Looks up the fixed name "configServer", so the factory must hold a
        // ConfigServerConfigInfo under that name; a bean of another type there fails the cast.
        ConfigServerConfigInfo configServer =
            (ConfigServerConfigInfo)getFactory().getBean(ConfigServerConfigInfo.CONFIG_SERVER_NAME);
        Util.notNull(ConfigServerConfigInfo.CONFIG_SERVER_NAME, configServer);
        configServer.setStatus(status);
    }

    protected Properties getSslProperties() {
        try {
            return getPageGenerator().getLocalHost().getHpdProperties();
        } catch (Exception e) {
            log.error("Failed to get ssl properties.", e);
            return null;
        }
    }
}
