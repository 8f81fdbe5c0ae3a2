/*
 * Presents one MBeanServerConnection that forwards every call to a JMX server chosen from a
 * ClusterService and moves to another server when a call fails with IOException. The URL,
 * connector and underlying connection are opened lazily on first use, cached in fields shared by
 * all threads and guarded by this object's lock; close drops all three so the next call starts
 * over with a fresh URL. Each operation loops: get the connection, call it, and on IOException run
 * failover, which fails the URL in the cluster service and closes, then try again. A per-thread
 * record of the connection handed out lets failover tell whether another thread has already moved
 * on.
 */
package com.garderen.hpd.cluster;

import com.garderen.hpd.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * MBeanServerConnection for clustering HPD
 */
public class ClusterMBeanServerConnection implements MBeanServerConnection
{
    private static final Logger log = Logger.getLogger(ClusterMBeanServerConnection.class);

    private ClusterService clusterService;
    private String serviceUrl;
    private JMXConnector jmxConnector;
    /**
     * Connection this thread last got from getConnection, or null if that getConnection could not
     * connect; failover compares it with mbsc.
     */
    private final ThreadLocal<MBeanServerConnection> connectionInUse = new ThreadLocal<MBeanServerConnection>();

    /**
     * Current connection, shared by all threads using this object; null before the first call and
     * again after close.
     */
    MBeanServerConnection mbsc;

    /**
     * Only stores the cluster service; no URL is drawn and no connection is opened until the first
     * operation.
     */
    public ClusterMBeanServerConnection(ClusterService clusterService) {
        setClusterService(clusterService);
    }

    public void setClusterService(ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public ClusterService getClusterService() {
        return Util.notNull("clusterService", clusterService);
    }

    private String getServiceUrl() {
        synchronized (this) {
            // Draws a URL only when none is held, so all calls reuse one server until close clears
            // it after a failure.
            if (this.serviceUrl == null) this.serviceUrl = getClusterService().getServiceUrl();
            return this.serviceUrl;
        }
    }

    /**
     * Opens the connector to the held URL once and keeps it until close; a string that is not a
     * valid JMX service URL makes the JMXServiceURL constructor throw MalformedURLException, an
     * IOException, so the calling operation fails over to another URL.
     */
    private JMXConnector  getJMXConnector() throws IOException {
        synchronized (this) {
            if (this.jmxConnector == null) {
                Map<String, String> map = new HashMap<String, String>();
                // Tells JMXConnectorFactory to look for the protocol provider of the URL's scheme
                // in this package in addition to the default providers.
                map.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "com.garderen.hpd.jmx.mx4j");
                this.jmxConnector = JMXConnectorFactory.connect(new JMXServiceURL(getServiceUrl()), map);
            }
            return this.jmxConnector;
        }
    }

    private MBeanServerConnection getConnection() throws IOException {
        synchronized (this) {
            // The thread-local is set before connecting: if connecting throws, this thread records
            // null, which still matches mbsc, so failover fails the URL that could not be reached.
            // Trace: no connection yet, connecting to U1 fails, connectionInUse is null, mbsc is
            // null and serviceUrl is U1, so U1 is failed and the next loop draws another URL.
            connectionInUse.set(this.mbsc);
            if (this.mbsc == null) connectionInUse.set(this.mbsc = getJMXConnector().getMBeanServerConnection());
            return this.mbsc;
        }
    }

    private void failover(Exception e) {
        synchronized (this) {
            // Skips the failure when this thread's connection is no longer current or no URL is
            // held. Example: threads A and B both use connection C1 to U1 and both get
            // IOException. A fails U1 and closes, so mbsc is null. B then finds C1 differs from
            // null and just retries, rather than failing U1 a second time, which
            // SimpleClusterService would reject with an exception since U1 is no longer listed.
            if (connectionInUse.get() != mbsc || serviceUrl == null) return;
            try {
                clusterService.failServiceUrl(serviceUrl, e);
            }
            finally {
                close();
            }
        }
    }

    /**
     * Closes the connector and forgets the URL, connector and connection under the lock; any
     * exception from closing, including when no connector is open, is ignored and the fields are
     * reset regardless.
     */
    public void close() {
        synchronized (this) {
            try {
                jmxConnector.close();
            }
            catch (Exception ignore) {
            }
            finally {
                serviceUrl = null;
                jmxConnector = null;
                mbsc = null;
            }
        }
    }

    /**
     * Template for every operation below: only IOException leads to failover and another attempt,
     * other exceptions reach the caller at once, and the loop runs until a call succeeds or the
     * cluster service throws HPDClusterException, for example when no URL is left.
     */
    public ObjectInstance createMBean(String className, ObjectName name)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
        while (true) {
            try {
                return getConnection().createMBean(className, name);
            }
            catch(IOException e) {
                failover(e);
            }
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
        while (true) {
            try {
                return getConnection().createMBean(className, name, loaderName);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException {
               while (true) {
            try {
                return getConnection().createMBean(className, name, params, signature);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature)
            throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException {
        while (true) {
            try {
                return getConnection().createMBean(className, name, loaderName, params, signature);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void unregisterMBean(ObjectName name)
            throws InstanceNotFoundException, MBeanRegistrationException, IOException {
        while (true) {
            try {
                // A void operation needs the explicit return to leave the loop; if an IOException
                // arrives after the server acted, the whole call is repeated against the next
                // server.
                getConnection().unregisterMBean(name);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException {
        while (true) {
            try {
                return getConnection().getObjectInstance(name);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    /**
     * The Set is passed back exactly as the underlying connection returned it, untyped as in the
     * MBeanServerConnection signature.
     */
    public Set queryMBeans(ObjectName name, QueryExp query) throws IOException {
        while (true) {
            try {
                return getConnection().queryMBeans(name,query);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public Set queryNames(ObjectName name, QueryExp query) throws IOException {
        while (true) {
            try {
                return getConnection().queryNames(name,query);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public boolean isRegistered(ObjectName name) throws IOException {
        while (true) {
            try {
                return getConnection().isRegistered(name);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public Integer getMBeanCount() throws IOException {
        while (true) {
            try {
                return getConnection().getMBeanCount();
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    /**
     * A missing attribute or MBean is reported by its own exception, which is not an IOException
     * and is therefore never retried.
     */
    public Object getAttribute(ObjectName name, String attribute)
            throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException {
        while (true) {
            try {
                 return getConnection().getAttribute(name, attribute);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {
        while (true) {
            try {
                return getConnection().getAttributes(name, attributes);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void setAttribute(ObjectName name, Attribute attribute)
            throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException {
        while (true) {
            try {
                   getConnection().setAttribute(name, attribute);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes)
            throws InstanceNotFoundException, ReflectionException, IOException {
         while (true) {
            try {
                   return getConnection().setAttributes(name, attributes);
            }
            catch (IOException e) {
                failover(e);
            }
        }
   }

    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature)
            throws InstanceNotFoundException, MBeanException, ReflectionException, IOException {
        while (true) {
            try {
                return getConnection().invoke(name, operationName, params, signature);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public String getDefaultDomain() throws IOException {
        while (true) {
            try {
                return getConnection().getDefaultDomain();
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public String[] getDomains() throws IOException {
        while (true) {
            try {
                return getConnection().getDomains();
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, IOException {
        // The listener is registered through the connection in use now; a later failover closes
        // that connector and does not register the listener again on the new connection.
        while (true) {
            try {
                getConnection().addNotificationListener(name, listener, filter, handback);
                // Logged only after the registration succeeded, once per successful call.
                if (log.isDebugEnabled()) log.debug("addNotificationListener(" + listener.toString() + ")");
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    /**
     * Same retry as the overload above, for a listener that is itself an MBean, without logging.
     */
    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, IOException {
        while (true) {
            try {
                getConnection().addNotificationListener(name, listener, filter, handback);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        while (true) {
            try {
                getConnection().removeNotificationListener(name, listener);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        while (true) {
            try {
                getConnection().removeNotificationListener(name, listener, filter, handback);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
        while (true) {
            try {
                // Logged before the call, so a call that fails over is logged once per attempt.
                if (log.isDebugEnabled()) log.debug("removeNotificationListener(" + listener.toString() + ")");
                getConnection().removeNotificationListener(name, listener);
                return;
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    /**
     * Removal goes to the server current at the time, which after a failover is not the one the
     * listener was added through.
     */
    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback)
            throws InstanceNotFoundException, ListenerNotFoundException, IOException {
    	while (true) {
    		try {
    			getConnection().removeNotificationListener(name, listener, filter, handback);
    			return;
    		}
    		catch (IOException e) {
    			failover(e);
    		}
    	}
    }

    public MBeanInfo getMBeanInfo(ObjectName name)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException {
        while (true) {
            try {
                return getConnection().getMBeanInfo(name);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }

    /**
     * Type checks go to whichever server is current, like every other call here.
     */
    public boolean isInstanceOf(ObjectName name, String className)
            throws InstanceNotFoundException, IOException {
        while (true) {
            try {
                return getConnection().isInstanceOf(name, className);
            }
            catch (IOException e) {
                failover(e);
            }
        }
    }
}
