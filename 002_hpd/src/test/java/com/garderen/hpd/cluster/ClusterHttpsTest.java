/*
 * Makes a self-signed localhost key with keytool, writes the second node's settings file with its
 * store paths, and points this JVM's javax.net.ssl trust store at the matching trust store. It
 * then starts the first node with an HTTPS connector on 8443 and the second node as a separate
 * process. The test fetches a page over HTTPS, asks the second node over plain HTTP to invalidate
 * the article, and waits until the first node serves a different cached body.
 */
package com.garderen.hpd.cluster;

import static com.garderen.hpd.HpdWebApp.address;
import static com.garderen.hpd.cluster.ClusterTest.cachedBody;
import static com.garderen.hpd.cluster.ClusterTest.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.util.FileSystemUtils;

import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.dependency.Pages;

/**
 * The pair of nodes of hpd-pair-https.sql, every call between them over HTTPS, with key
 * and trust stores made by keytool. The second node's HTTPS client is CommonsSecureProtocolSocketFactory
 * on the stores of its hpd.properties; the first node's (whose settings would come from the
 * configuration's host, with passwords it encrypts) and the hessian+ssl client use the JVM's
 * javax.net.ssl trust store.
 */
public class ClusterHttpsTest
{
    /**
     * A relative path, so it depends on the working directory; it is deleted and rebuilt at every
     * start.
     */
    private static final File DIR = new File("target/https");
    private static final String PASSWORD = "changeit";
    private static HpdWebApp app;
    private static Process node2;

    private static void keytool(String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        // The keytool of the running JVM; a nonzero exit code fails setup.
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(Arrays.asList(args));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void start() throws Exception
    {
        FileSystemUtils.deleteRecursively(DIR);
        new File(DIR, "node2").mkdirs();
        String keyStore = new File(DIR, "keystore.p12").getAbsolutePath();
        String trustStore = new File(DIR, "truststore.p12").getAbsolutePath();
        String certificate = new File(DIR, "hpd.cer").getPath();
        // The subject alternative name dns:localhost lets hostname checks on localhost succeed;
        // the certificate is valid for two days.
        keytool("-genkeypair", "-alias", "hpd", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore,
            "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "hpd", "-keystore", keyStore, "-storepass", PASSWORD, "-file", certificate);
        // The same certificate goes into a separate trust store, so both nodes trust the one key
        // pair.
        keytool("-importcert", "-noprompt", "-alias", "hpd", "-file", certificate, "-storetype", "PKCS12",
            "-keystore", trustStore, "-storepass", PASSWORD);

        Properties settings = new Properties();
        // Starts from the second node's packaged settings and replaces only the JMX pattern,
        // listen address and store settings.
        try (InputStream in = new FileInputStream(Node2.RESOURCES + "/hpd.properties")) {
            settings.load(in);
        }
        settings.setProperty("jmxServicePattern", "service:jmx:hessian+ssl://${host}:${port}/hessian");
        settings.setProperty("listenAddressPairs", "localhost:8443");
        settings.setProperty("keystoreFile", keyStore);
        settings.setProperty("keystorePassword", PASSWORD);
        settings.setProperty("keystoreType", "PKCS12");
        settings.setProperty("truststoreFile", trustStore);
        settings.setProperty("truststorePassword", PASSWORD);
        settings.setProperty("truststoreType", "PKCS12");
        try (OutputStream out = new FileOutputStream(new File(DIR, "node2/hpd.properties"))) {
            settings.store(out, "the second node's settings for HTTPS");
        }

        // Set before either node starts; the JVM's default SSL context reads these properties when
        // it is first created.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("hpd.pair", "true");
        System.setProperty("hpd.pairConfiguration", "classpath:hpd-pair-https.sql");
        app = new HpdWebApp().addHttpsConnector(8443, keyStore, PASSWORD).start();
        // The second node is a separate process, which does not inherit these system properties,
        // so the trust store settings are passed to it explicitly.
        node2 = Node2.start(new String[] { "8081", "8444", keyStore, PASSWORD }, new File(DIR, "node2") + File.pathSeparator,
            "javax.net.ssl.trustStore=" + trustStore, "javax.net.ssl.trustStorePassword=" + PASSWORD);
        // Setup goes on only once the second node answers on its HTTP port.
        Node2.await(node2, "http://localhost:8081/");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        try {
            // The finally block stops the first node even if stopping the second throws; the null
            // checks cover a setup that failed early.
            if (node2 != null) Node2.stop(node2);
        } finally {
            if (app != null) app.stop();
        }
    }

    @Test
    public void nodesSpeakHttps() throws Exception
    {
        String page = "https://localhost:8443/examples/article.jsp?id=1";
        String body = cachedBody(page);
        assertTrue(Pages.cached(address(body)));

        assertEquals(200, get("http://localhost:8081/examples/invalidate.jsp?op=update&scope=article&id=1").getResponseCode());
        // The invalidation reaches the first node asynchronously, so this polls for up to about 20
        // seconds until the cached body changes.
        for (int i = 0; i < 100 && body.equals(cachedBody(page)); i++) Thread.sleep(200);
        assertNotEquals(body, cachedBody(page));
    }
}
