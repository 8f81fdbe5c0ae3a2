/*
 * Routes JMX attribute reads, MBean checks and operation calls to one target node, chosen by host,
 * port and protocol set through setJmxServerInfo. Each public query builds an ObjectName from
 * component type, id and resource name, then asks getConnection for a server connection. That
 * method returns the local MBean server when the target host:port is this node's listen address.
 * Otherwise it fills the config server's JMX service pattern into a URL and reuses or creates a
 * cached cluster connection for it. Call setConfig (or the constructor) before any remote call,
 * because the pattern and the default web app context both come from the config.
 */
package com.garderen.hpd.jmx;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cluster.ClusterMBeanServerConnection;
import com.garderen.hpd.cluster.SimpleClusterService;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.config.Socket;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * @exclude
 */
public class RuntimeJmxClient {

    private static final Logger log = Logger.getLogger(RuntimeJmxClient.class);
    private static final String JMX_HESSIAN_PATTERN     = "hessian:";
    private static final String JMX_HESSIAN_SSL_PATTERN = "hessian+ssl:";
    /**
     * Fetched once per instance and returned for every target that isLocalNode accepts.
     */
    private MBeanServerConnection localMBeanServer      = JmxUtil.getMBeanServer();
    private Config                config                = null;
    private Socket                listenAddress         = null;

    protected void setListenAddress(Socket listenAddress) {
        this.listenAddress = listenAddress;
    }

    protected Socket getListenAddress() {
        return Util.notNull("listenAddress", listenAddress);
    }

    /**
     * With these empty defaults, a query made before setJmxServerInfo joins host and port into
     * ":", which isLocalNode treats as local, so the call goes to the local server.
     */
    private String  hostName      = "";
    private String  port          = "";
    private String  protocol      = "http";
    private String  webAppContext = null;

    /**
     * @exclude
     */
    public RuntimeJmxClient(Socket listenAddress, Config config) {
        setListenAddress(listenAddress);
        setConfig(config);
    }

    /**
     * @exclude
     */
    public void setJmxServerInfo(String hostName, String port, String protocol) {
        setJmxServerInfo(hostName, port, protocol, null);
    }

    /**
     * @exclude
     */
    public void setJmxServerInfo(String hostName, String port, String protocol, Boolean configServerJvm) {
        this.hostName = hostName;
        this.port = port;
        this.protocol = protocol;
        // Only an explicit TRUE copies the config server's web app context; null or FALSE leave
        // any earlier webAppContext in place.
        if (configServerJvm != null && configServerJvm.booleanValue()) {
            webAppContext = config.getConfigServer().getWebAppContext();
        }
    }

    /**
     * @exclude
     */
    public boolean isMBeanReady(String componentType, String componentId, String resourceName) {
        boolean mbeanReady = false;

        try {
            // Any exception, including a malformed name or a failed connection, is swallowed here
            // and the method answers false.
            ObjectName objectName = ObjectName.getInstance(JmxUtil.getObjectName(componentType, componentId, resourceName));

            MBeanServerConnection mbc = this.getConnection(hostName, port, protocol, componentType, webAppContext);
            if (mbc != null) {
                mbeanReady = JmxUtil.isMBeanReady(mbc, objectName);
            }
        } catch (Exception ex) {
        }
        return mbeanReady;
    }

    /**
     * @exclude
     */
    public Object invokeMBeanOperation(String componentType, String componentId, String resourceName, String operationName) throws HPDException {
        return invokeMBeanOperation(componentType, componentId, resourceName, operationName, null, null);
    }

    /**
     * @exclude
     */
    public Object invokeMBeanOperation(String componentType, String componentId, String resourceName, String operationName, Object[] params, String[] signature)
            throws HPDException {
        Object result = null;

        try {
            ObjectName objectName = ObjectName.getInstance(JmxUtil.getObjectName(componentType, componentId, resourceName));

            // getConnection throws HPDException itself, while JMException from the name parse or
            // the remote call is wrapped below.
            MBeanServerConnection mbc = getConnection(hostName, port, protocol, componentType, webAppContext);
            if (mbc != null) {
                result = JmxUtil.invokeMBeanOperation(mbc, objectName, operationName, params, signature);
            }
        } catch (JMException e) {
            throw new HPDException(e);
        }

        return result;
    }

    /**
     * @exclude
     */
    public Object getMBeanAttribute(String componentType, String componentId, String resourceName, String attribute) throws HPDException {
        Object result = null;

        try {
            ObjectName objectName = ObjectName.getInstance(JmxUtil.getObjectName(componentType, componentId, resourceName));

            MBeanServerConnection mbc = getConnection(hostName, port, protocol, componentType, webAppContext);
            if (mbc != null) {
                result = JmxUtil.getMBeanAttribute(mbc, objectName, attribute);
            }
        } catch (JMException e) {
            throw new HPDException(e);
        }

        return result;
    }

    /**
     * @exclude
     */
    public Map getMBeanAttributes(String componentType, String componentId, String resourceName) throws HPDException {
        return getMBeanAttributes(componentType, componentId, resourceName, false);
    }

    /**
     * @exclude
     */
    public void setConfig(Config config) {
        this.config = config;
    }

    private String getServiceUrl(String jmxClientServicePattern, String componentType, String hostName, String port, String protocol, String webAppContext) {
        if (log.isDebugEnabled()) {
            log.debug("jmxClientServicePattern:" + jmxClientServicePattern + "; webAppContext:" + webAppContext);
        }
        String url = jmxClientServicePattern;
        url = StringUtils.replace(url, "${host}", hostName);
        url = StringUtils.replace(url, "${port}", port);
        // An explicit context wins, then the three cache component types drop the placeholder
        // together with its trailing slash, and every other type falls back to the config server's
        // context.
        if (webAppContext != null) {
            url = StringUtils.replace(url, "${webAppContext}", webAppContext);
        } else if (componentType.equals("CacheManager") || componentType.equals("Cache") || componentType.equals("CacheReaderPlugin")) {
            // drs and cache manager mbeans are directly deployed without preceding webAppContext
            url = StringUtils.replace(url, "${webAppContext}/", "");
        } else {
            url = StringUtils.replace(url, "${webAppContext}", config.getConfigServer().getWebAppContext());
        }

        // Only patterns containing "hessian:" change; any other scheme is left as is for https.
        if (protocol.equals("https")) {
            url = StringUtils.replace(url, JMX_HESSIAN_PATTERN, JMX_HESSIAN_SSL_PATTERN);
        }
        if (log.isDebugEnabled()) {
            log.debug("new URL:" + url);
        }
        return url;
    }

    private MBeanServerConnection getConnection(String hostName, String port, String protocol, String componentType, String webAppContext) throws HPDException {
        MBeanServerConnection mbc = this.localMBeanServer;
        // The target is compared as a plain "host:port" string, so an empty host and port also
        // select the local server.
        if (this.isLocalNode(hostName + ":" + port)) {
            // already defaulted to local mbean reference
        } else {
            String serviceUrl = getServiceUrl(getJmxServicePattern(), componentType, hostName, port, protocol, webAppContext);
            try {
                JMXServiceURL jmxUrl = new JMXServiceURL(serviceUrl);
                mbc = this.getConnection(jmxUrl);
            } catch (Exception e) {
                // A malformed service URL or a failure building the connection both surface as
                // HPDException.
                throw new HPDException(e);
            }
        }
        return mbc;
    }

    /**
     * Shared by all instances and keyed by the full service URL. Entries are never removed, so
     * each distinct URL keeps its connection for the life of the class.
     */
    private static Map<JMXServiceURL, MBeanServerConnection> connections = Collections
            .synchronizedMap(new HashMap<JMXServiceURL, MBeanServerConnection>());

    /**
     * On a cache miss, builds a cluster service whose single address is the URL's own host and
     * port, with the URL itself as the service pattern.
     */
    private MBeanServerConnection getConnection(JMXServiceURL url) {
        MBeanServerConnection connection = connections.get(url);
        if (connection == null) {
            SimpleClusterService service = new SimpleClusterService();
            service.setServicePattern(url.toString());
            service.setAddresses(url.getHost() + ":" + url.getPort());
            connection = new ClusterMBeanServerConnection(service);
            connections.put(url, connection);
        }
        return connection;
    }

    /**
     * @exclude
     */
    public Map getMBeanAttributesAsStrings(String componentType, String componentId, String resourceName) throws HPDException {
        return getMBeanAttributes(componentType, componentId, resourceName, true);
    }

    /**
     * Shared by the two public attribute-map methods; asStrings selects JmxUtil's string-converted
     * variant.
     */
    private Map getMBeanAttributes(String componentType, String componentId, String resourceName, boolean asStrings) throws HPDException {
        Map result = null;

        try {
            MBeanServerConnection mbc = this.localMBeanServer;
            ObjectName objectName = ObjectName.getInstance(JmxUtil.getObjectName(componentType, componentId, resourceName));

            mbc = getConnection(hostName, port, protocol, componentType, webAppContext);
            if (mbc != null) {
                if (asStrings) {
                    result = JmxUtil.getMBeanAttributesAsStrings(mbc, objectName);
                } else {
                    result = JmxUtil.getMBeanAttributes(mbc, objectName);
                }
            }
        } catch (JMException e) {
            throw new HPDException(e);
        }

        return result;
    }

    private String getJmxServicePattern() {
        return config.getConfigServer().getJmxServicePattern();
    }

    private boolean isLocalNode(String listenAddress) {
        // Null, empty or a bare ":" (from empty host and port) all count as local.
        if (listenAddress == null || listenAddress.length() == 0 || listenAddress.equals(":")) {
            return true;
        } else {
            // Exact string equality, so the same machine written as a name in one place and an IP
            // in the other is treated as remote.
            return getListenAddress().getHostPortString().equals(listenAddress);
        }
    }

}
