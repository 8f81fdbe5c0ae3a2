package com.garderen.hpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import org.junit.Assert;
import org.springframework.util.FileSystemUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The program's web application in an embedded Jetty on localhost:8080, where the default
 * configuration places the page generator (regeneration requests go there), for the tests. It
 * starts on a fresh data directory: the default one, where the default configuration keeps the
 * cache too.
 */
public class HpdWebApp
{
    public final File dataDir;
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);
    private final WebAppContext webApp = new WebAppContext();

    public HpdWebApp() throws IOException
    {
        dataDir = new File("target/hpd-data");
        FileSystemUtils.deleteRecursively(dataDir);
        connector.setHost("localhost");
        connector.setPort(8080);
        // JSP pages need the container initializers that annotation scanning runs
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        server.addConnector(connector);
        webApp.setContextPath("/");
        webApp.setResourceBase("002_hpd/src/main/webapp");
        // the program's classes come from the test class path, shared with the test
        webApp.setParentLoaderPriority(true);
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
    }

    /** Adds a servlet of the test to the web application; call before start. */
    public HpdWebApp addServlet(Class<? extends Servlet> servlet, String pathSpec)
    {
        webApp.addServlet(servlet, pathSpec);
        return this;
    }

    /** Adds an HTTPS connector on localhost with the given key store; call before start. */
    public HpdWebApp addHttpsConnector(int port, String keyStore, String password)
    {
        server.addConnector(httpsConnector(server, port, keyStore, password));
        return this;
    }

    public static ServerConnector httpsConnector(Server server, int port, String keyStore, String password)
    {
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keyStore);
        ssl.setKeyStorePassword(password);
        ServerConnector https = new ServerConnector(server, ssl);
        https.setHost("localhost");
        https.setPort(port);
        return https;
    }

    public HpdWebApp start() throws Exception
    {
        server.start();
        return this;
    }

    /** Stops the web application alone, as an undeploy does. */
    public void stopWebApp() throws Exception
    {
        webApp.stop();
    }

    public void startWebApp() throws Exception
    {
        webApp.start();
    }

    /** Stops the server and deletes the data directory: a later mvn jetty:run starts on the default configuration. */
    public void stop() throws Exception
    {
        server.stop();
        FileSystemUtils.deleteRecursively(dataDir);
    }

    public String url(String path)
    {
        return "http://localhost:" + connector.getLocalPort() + path;
    }

    public HttpURLConnection request(String method, String path) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(path)).openConnection();
        conn.setRequestMethod(method);
        return conn;
    }

    /** Whether the cache served this response. */
    public static boolean cached(HttpURLConnection conn) throws IOException
    {
        conn.getResponseCode();
        return "true".equals(conn.getHeaderField("x-vgn-hpd-cached"));
    }

    /** Requests the page until the cache serves it (capture and heartbeat take a moment). */
    public String awaitCached(String path, String... headers) throws Exception
    {
        for (int i = 0; i < 100; i++) {
            HttpURLConnection conn = request("GET", path);
            for (int h = 0; h < headers.length; h += 2) conn.setRequestProperty(headers[h], headers[h + 1]);
            String body = body(conn);
            if (cached(conn)) return body;
            Thread.sleep(200);
        }
        throw new AssertionError(path + " was never served from the cache");
    }

    private static final Pattern ADDRESS = Pattern.compile("<!-- cache address: ([0-9a-f]{32}) -->");

    /** The cache address the response annotation ends a cached HTML page with. */
    public static String address(String body)
    {
        Matcher m = ADDRESS.matcher(body);
        Assert.assertTrue(body, m.find());
        return m.group(1);
    }

    /** The folder under the cache root that holds the files of the entry at this address. */
    public File entryDir(String address)
    {
        return new File(dataDir, "cache/" + address.substring(0, 2) + "/" + address.substring(2, 4));
    }

    public static String body(HttpURLConnection conn) throws IOException
    {
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try {
            return in == null ? "" : new String(readAll(in), "UTF-8");
        } finally {
            if (in != null) in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
