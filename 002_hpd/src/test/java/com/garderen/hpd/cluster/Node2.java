package com.garderen.hpd.cluster;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The second node (002_hpd/src/node2) in a JVM of its own, for the tests: an embedded Jetty on a
 * loopback port (and an HTTPS one if given) with the example pages and the node's web.xml. Its
 * class path is the test's, the node's resources first; the first node's bean-reference file is
 * hidden from it, so HPD.init() falls back to the node's own.
 */
public class Node2
{
    public static final String RESOURCES = "002_hpd/src/node2/resources";

    /** Starts the node as a process; the caller destroys it. */
    public static Process start(int port, String... systemProperties) throws IOException
    {
        return start(new String[] { Integer.toString(port) }, "", systemProperties);
    }

    /**
     * Starts the node with the arguments of main and the given directories before its resources
     * on the class path (each followed by the path separator).
     */
    public static Process start(String[] args, String classPath, String... systemProperties) throws IOException
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // as the pom's surefire argLine: hessian reads and writes exceptions field by field
        command.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        command.add("--add-opens=java.management/javax.management=ALL-UNNAMED");
        command.add("-cp");
        command.add(classPath + RESOURCES + File.pathSeparator + System.getProperty("java.class.path"));
        command.add("-Dcom.garderen.hpd.id=cacheManager");
        for (String property : systemProperties) command.add("-D" + property);
        command.add(Node2.class.getName());
        command.addAll(java.util.Arrays.asList(args));
        File log = new File("target/node2-" + args[0] + ".log");
        return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
    }

    /** Waits up to a minute for the node to answer at the given URL. */
    public static void await(Process node, String url) throws Exception
    {
        for (int i = 0; i < 240 && node.isAlive(); i++) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() == 200) return;
            } catch (IOException notYet) {
            }
            Thread.sleep(250);
        }
        throw new AssertionError("second node did not come up at " + url + ", see target/node2-*.log");
    }

    public static void stop(Process node) throws InterruptedException
    {
        node.destroy();
        if (!node.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) node.destroyForcibly().waitFor();
    }

    public static void main(String[] args) throws Exception
    {
        String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) urls[i] = new File(paths[i]).toURI().toURL();
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()) {
            public URL findResource(String name) {
                return name.startsWith("vgnHpdDmc") ? null : super.findResource(name);
            }
            public Enumeration<URL> findResources(String name) throws IOException {
                return name.startsWith("vgnHpdDmc") ? Collections.<URL>emptyEnumeration() : super.findResources(name);
            }
        };
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass(Node2.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
    }

    /** port [httpsPort keyStore password] */
    public static void run(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        if (args.length > 1) {
            server.addConnector(com.garderen.hpd.HpdWebApp.httpsConnector(server, Integer.parseInt(args[1]), args[2], args[3]));
        }
        Configuration.ClassList.setServerDefault(server).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        WebAppContext webApp = new WebAppContext();
        webApp.setContextPath("/");
        webApp.setResourceBase("002_hpd/src/main/webapp");
        webApp.setDescriptor("002_hpd/src/node2/web.xml");
        webApp.setParentLoaderPriority(true);
        webApp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webApp);
        server.setStopAtShutdown(true);
        server.start();
        server.join();
    }
}
