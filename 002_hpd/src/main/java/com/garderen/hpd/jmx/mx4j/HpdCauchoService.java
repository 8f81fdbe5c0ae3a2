/*
 * Serves JMX over Hessian through mx4j's Caucho service, with one server-side connection shared by
 * every request and every instance. Because findConnectionId returns null, each request goes to
 * findConnection. Under the class lock, that method connects on first use and returns the static
 * connection. It relies on the connect path storing the new connection through addConnection.
 * removeConnection and close reset the connection so the next request reconnects. Calls that
 * register or fetch notifications always fail with HPDConfigException.
 */
package com.garderen.hpd.jmx.mx4j;

import com.garderen.hpd.config.HPDConfigException;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.NotificationResult;
import javax.security.auth.Subject;

import mx4j.tools.remote.Connection;
import mx4j.tools.remote.caucho.CauchoService;

import org.apache.log4j.Logger;

public class HpdCauchoService extends CauchoService {
    private static final Logger log = Logger.getLogger(HpdCauchoService.class);

    public HpdCauchoService(String protocol) {
        super(protocol);
    }

    /**
     * The request URL is prefixed with "service:jmx:" only so it parses as a JMX service URL. Only
     * its path is kept; the host and port reported are fixed values.
     */
    protected JMXServiceURL findJMXServiceURL() throws java.net.MalformedURLException {
        String url = findRequestURL();
        JMXServiceURL temp = new JMXServiceURL("service:jmx:" + url);
        return new JMXServiceURL(getProtocol(), "JMXServer-host-port-defined-in-config-file", 9999, temp.getURLPath());
    }

    /** Shared by every request thread; read and written only while holding the class lock. */
    private static Connection _connection = null;

    /**
     * No per-client connection id is taken from the request, because every client shares the
     * single static connection.
     */
    protected String findConnectionId() {
        return null;
    }

    protected mx4j.tools.remote.Connection findConnection() throws IOException {
        synchronized (HpdCauchoService.class) {
            if (_connection == null) {
                if (log.isTraceEnabled()) {
                    log.trace("open");
                }
                // Connects with null credentials; the returned value comes from the static field,
                // not from this call.
                this.connect(null);
            }
            return _connection;
        }
    }

    /**
     * Closes the previous connection before replacing it. Any failure is ignored, including the
     * NullPointerException raised when no connection exists yet.
     */
    protected void addConnection(Connection connection) throws IOException {
        synchronized (HpdCauchoService.class) {
            try {
                _connection.close();
            } catch (Exception ignore) {
            }
            _connection = connection;
        }
    }

    /**
     * Clears whichever connection is current, whatever the argument is.
     */
    protected void removeConnection(Connection connection) throws IOException {
        synchronized (HpdCauchoService.class) {
            try {
                _connection.close();
            } catch (Exception ignore) {
            }
            _connection = null;
        }
    }

    public void close() throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("close");
        }
        synchronized (HpdCauchoService.class) {
            try {
                _connection.close();
            } catch (Exception ignore) {
            }
            _connection = null;
        }
    }

    private static String JMX_NOTIFICATIONS_NOT_SUPPORTED = "JMX notifications are not supported.";
    private static String USAGE                           = "Discontinue or reconfigure external jmx client to clear this condition.";

    public java.lang.Integer addNotificationListener(javax.management.ObjectName objectName, java.lang.Object handback, javax.security.auth.Subject subject)
            throws javax.management.InstanceNotFoundException, java.io.IOException {
        if (log.isDebugEnabled()) {
            log.debug(JMX_NOTIFICATIONS_NOT_SUPPORTED);
        }
        throw new HPDConfigException(JMX_NOTIFICATIONS_NOT_SUPPORTED);
    }

    public void removeNotificationListeners(javax.management.ObjectName objectName, java.lang.Integer[] listenerIds, javax.security.auth.Subject subject)
            throws javax.management.InstanceNotFoundException, javax.management.ListenerNotFoundException, java.io.IOException {
        if (log.isDebugEnabled()) {
            log.debug(JMX_NOTIFICATIONS_NOT_SUPPORTED);
        }
        throw new HPDConfigException(JMX_NOTIFICATIONS_NOT_SUPPORTED);
    }

    /**
     * Sleeps for the client's requested timeout before failing, so a polling client reaches this
     * error at most once per timeout rather than in a tight loop. An interrupt only ends the sleep
     * early.
     */
    public javax.management.remote.NotificationResult fetchNotifications(long sequenceNumber, int max, long timeout) throws java.io.IOException {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ignore) {
        }
        if (log.isDebugEnabled()) {
            log.debug(JMX_NOTIFICATIONS_NOT_SUPPORTED + " " + USAGE);
        }
        throw new HPDConfigException(JMX_NOTIFICATIONS_NOT_SUPPORTED);
    }

}
