// Stand-in for the admin endpoint of a web-server plugin cache reader (a REMOTE cache reader). The
// plugin is a module of another program, a web server, that cannot be had here. This endpoint
// answers the ops that CacheReaderPluginProxy sends (GET <monitorUri>?op=<op>[&arg=<value>]) in the
// formats that class parses, keeps what the calls set (enabled, revalidation interval), and reports
// statistics and an MRU list made only from the page requests recorded through hit and miss.
package com.garderen.hpd.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PluginAdminEndpoint implements HttpHandler {

    public static final String VERSION = "stand-in 1.0";

    private final HttpServer server;
    /** A plugin serves nothing from the cache until a cache manager enables it. */
    private boolean enabled = false;
    private int revalidationInterval = 10000;
    private long memoryHits;
    private long diskHits;
    private long misses;
    /** Last access time of each cache address served, in access order (latest last). */
    private final Map<String, Long> accesses = new LinkedHashMap<String, Long>(16, 0.75f, true);

    /** Listens on localhost at the given port (0 for any free one), path "/" + monitorUri. */
    public PluginAdminEndpoint(int port, String monitorUri) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/" + monitorUri, this);
    }

    /** Starts an endpoint as the web server holding the plugin would: port monitorUri. */
    public static void main(String[] args) throws IOException {
        new PluginAdminEndpoint(Integer.parseInt(args[0]), args[1]).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized int getRevalidationInterval() {
        return revalidationInterval;
    }

    /** Records a page request served from the cache at that address; returns its access time. */
    public synchronized long hit(String address, boolean fromMemory) {
        if (fromMemory) {
            memoryHits++;
        } else {
            diskHits++;
        }
        long now = System.currentTimeMillis();
        accesses.put(address, Long.valueOf(now));
        return now;
    }

    /** Records a page request the cache could not serve. */
    public synchronized void miss() {
        misses++;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String op = query.get("op");
        String arg = query.get("arg");
        int status = 200;
        String reply;
        // setters answer with the value now held, as the matching getter does
        if ("setEnabled".equals(op)) {
            enabled = "1".equals(arg);
        } else if ("setRevalidationInterval".equals(op)) {
            revalidationInterval = Integer.parseInt(arg);
        } else if ("resetStats".equals(op)) {
            memoryHits = diskHits = misses = 0;
        }
        if ("isEnabled".equals(op) || "setEnabled".equals(op)) {
            reply = enabled ? "1" : "0";
        } else if ("getRevalidationInterval".equals(op) || "setRevalidationInterval".equals(op)) {
            reply = Integer.toString(revalidationInterval);
        } else if ("canTouchParams".equals(op)) {
            // it never touches the cache files: the cache manager sets their access times
            reply = "0";
        } else if ("getVersion".equals(op)) {
            reply = VERSION;
        } else if ("getStats".equals(op) || "resetStats".equals(op)) {
            reply = "memoryHits=" + memoryHits + "L\ndiskHits=" + diskHits + "L\nmisses=" + misses + "L\n";
        } else if ("getMruList".equals(op)) {
            reply = mruList(Integer.parseInt(arg));
        } else {
            status = 400;
            reply = "unknown op " + op;
        }
        byte[] body = reply.getBytes("US-ASCII");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * At most n records, latest first, each a 32-character address, its access time in 11 hex
     * digits and the entry type '0' (a body).
     */
    private String mruList(int n) {
        List<Map.Entry<String, Long>> latestFirst = new ArrayList<Map.Entry<String, Long>>(accesses.entrySet());
        Collections.reverse(latestFirst);
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, Long> e : latestFirst.subList(0, Math.min(n, latestFirst.size()))) {
            buf.append(String.format("%-32s%011x0", e.getKey(), e.getValue()));
        }
        return buf.toString();
    }
}
