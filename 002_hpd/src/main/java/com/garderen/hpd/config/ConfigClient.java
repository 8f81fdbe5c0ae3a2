/*
 * Client side of the configuration, whose beans come from a JmxBeanFactory built over the JMX
 * client. init registers the SSL protocol and the mx4j resolver setting, then checks the config
 * server's status. If the server is up, or comes up while init waits for it, init reloads,
 * subscribes itself to the JMX client and can start a connector server. If waiting is turned off
 * and the server is down, init returns early with delayInit set. In that case each findByName or
 * findByClass call retries init first and fails if the server is still down. The bean factory is
 * built on first use and then cached.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.HPD;
import com.garderen.hpd.jmx.Jmx;
import com.garderen.hpd.jmx.JmxBeanFactory;
import com.garderen.hpd.jmx.JmxClient;
import com.garderen.hpd.ssl.CommonsSecureProtocolSocketFactory;
import com.garderen.hpd.ssl.HPDSSLConfigInfo;
import com.garderen.hpd.util.Util;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * ConfigClient facilitates interaction between a client and the ConfigServer
 * by retrieving a configuration, and interacting with it through MBeanServer
 * and ConfigMBeans
 */

public class ConfigClient extends AbstractConfig {

    private static final Logger log = Logger.getLogger(ConfigClient.class);

    public ConfigClient() {}

    public ConfigClient(JmxClient jmx) {
        setJmx(jmx);
    }

    /**
     * getJmx checks this through Util.notNull, and every JMX step of init and getFactory reads it
     * through getJmx.
     */
    private JmxClient jmx;

    public void setJmx(JmxClient jmx) {
        this.jmx = jmx;
    }

    public JmxClient getJmx() {
        return Util.notNull("jmx", jmx);
    }

    @Override
    public JmxClient getJmxClient() {
        return getJmx();
    }

    /**
     * Whether init blocks until the configuration server is running
     */
    private boolean waitForConfigServer = true;

    public void setWaitForConfigServer(boolean waitForConfigServer) {
        this.waitForConfigServer = waitForConfigServer;
    }
    
    public boolean isWaitForConfigServer() {
        return waitForConfigServer;
    }

    /**
     * Abstract Config implementation 
     */

    private ListableBeanFactory factory;

    public void init() {
        try {
            // Registration is guarded by a static check, so only the first caller registers, here
            // with HPD.getHpdProperties().
            if (!CommonsSecureProtocolSocketFactory.isRegistered()) {
                HPDSSLConfigInfo hpdSSLConfig = new HPDSSLConfigInfo();
                hpdSSLConfig.setSslProperties(HPD.getHpdProperties());
                CommonsSecureProtocolSocketFactory.registerProtocol(hpdSSLConfig);
            }
            System.setProperty("mx4j.remote.resolver.pkgs",
                "com.garderen.hpd.jmx.mx4j.resolver");
            // Comes after the SSL and resolver setup and before reload, so a delayed init still
            // prepares those but loads and subscribes nothing.
            if (delayInit()) return;

            reload();
            getJmxClient().subscribe(this);

            if (isCreateConnectorServer()) {
                createConnectorServer();
            }
        } catch (Exception e) {
            // Every failure, checked or not, reaches callers as HPDConfigException.
            throw new HPDConfigException(e);
        }
    }

    public void shutdown() {
        try {
            // Errors are dropped, so shutdown runs quietly even when init never subscribed.
            getJmxClient().unsubscribe(this);
        } catch (Exception ignore) {}
    }

    @Override
    protected ListableBeanFactory getFactory() {
        if (factory == null) {
            JmxBeanFactory jmxBeanFactory = new JmxBeanFactory(getJmx());
            // The field is assigned only after reload returns, so a failed reload leaves factory
            // null and the next call rebuilds it.
            jmxBeanFactory.reload();
            factory = jmxBeanFactory;
        }
        return factory;
    }

    /**
     * Wait for the config server to start
     */

    private boolean delayInit = false;

    private void setDelayInit(boolean delayInit) {
        this.delayInit = delayInit;
    }

    private boolean isDelayInit() {
        return this.delayInit;
    }

    private void assertDelayInit() {
        // Retries the whole init. The second check throws only if that retry still found the
        // server down, so after a successful init this costs one flag read.
        if (isDelayInit()) init();
        if (isDelayInit()) {
            String msg = "Configuration service unavailable";
            throw new HPDConfigException(msg);
        }
    }

    /**
     * There are three outcomes. Server running gives false. Server down with waiting enabled
     * blocks until it runs, then gives false. Server down without waiting gives true, which tells
     * init to stop early.
     */
    private boolean delayInit() {
        if (isConfigServerRunning()) {
            setDelayInit(false);
        } else if (isWaitForConfigServer()) {
            waitForConfigServerRunning();
            setDelayInit(false);
        } else {
            setDelayInit(true);
        }
        return isDelayInit();
    }

    private boolean isConfigServerRunning() {
        return getJmx().getConfigServerStatus().equals(Jmx.Status.RUNNING);
    }

    private void waitForConfigServerRunning() {
        // Polls every 3000 ms (3 s) with no limit. An interrupt stops the wait and is kept on the thread.
        while (!isConfigServerRunning()) {
            log.info("Waiting for configuration server.");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new HPDConfigException(e);
            } catch (Exception ignore) {}
        }
    }

    @Override
    public Configurable findByName(String name) {
        // Both finders retry a delayed init before delegating to the inherited lookup.
        assertDelayInit();
        return super.findByName(name);
    }

    @Override
    public List<Configurable> findByClass(Class cls) {
        assertDelayInit();
        return super.findByClass(cls);
    }

}
