/*
 * Client-side mx4j HTTP JMX connector with heartbeat and notification polling switched off. Both
 * factory hooks return inner classes whose start, stop and pulse do nothing and whose fetch
 * returns null. As a result, this connector starts no ping or notification-fetch work of its own,
 * matching a server that rejects notification calls.
 */
package com.garderen.hpd.jmx.mx4j;

import java.io.IOException;
import java.util.Map;

import javax.management.remote.JMXServiceURL;
import javax.management.remote.NotificationResult;

import mx4j.remote.AbstractHeartBeat;
import mx4j.remote.AbstractRemoteNotificationClientHandler;
import mx4j.remote.ConnectionNotificationEmitter;
import mx4j.remote.HeartBeat;
import mx4j.remote.RemoteNotificationClientHandler;
import mx4j.tools.remote.http.HTTPConnection;
import mx4j.tools.remote.http.HTTPConnector;

public class HpdHTTPConnector extends HTTPConnector {
    public HpdHTTPConnector(JMXServiceURL address, Map environment) throws IOException {
        super(address, environment);
    }

    protected HeartBeat createHeartBeat(HTTPConnection connection, ConnectionNotificationEmitter emitter, Map environment) {
        return new NoopHeartBeat();
    }

    protected RemoteNotificationClientHandler createRemoteNotificationClientHandler(HTTPConnection connection, ConnectionNotificationEmitter emitter, HeartBeat heartbeat, Map environment) {
        return new NoopRemoteNotificationClientHandler();
    }

    private class NoopHeartBeat extends AbstractHeartBeat {
        public NoopHeartBeat() {
            // Null connection and emitter are passed to the base class; the overridden methods
            // below use neither.
            super(null, null);
        }

        protected void pulse() throws IOException {
        }

        public void start() throws IOException {
        }

        public void stop() throws IOException {
        }
    }

    private class NoopRemoteNotificationClientHandler extends AbstractRemoteNotificationClientHandler {
        public NoopRemoteNotificationClientHandler() {
            // Null constructor arguments are passed for the same reason: fetchNotifications, start
            // and stop here never read them.
            super(null, null, null);
        }

        protected NotificationResult fetchNotifications(long sequence, int maxNumber, long timeout) throws IOException {
            return null;
        }

        public void start() {
        }

        public void stop() {
        }
    }
}
