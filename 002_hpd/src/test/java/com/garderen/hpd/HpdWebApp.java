package com.garderen.hpd;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.Servlet;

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

    public void stop() throws Exception
    {
        server.stop();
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
