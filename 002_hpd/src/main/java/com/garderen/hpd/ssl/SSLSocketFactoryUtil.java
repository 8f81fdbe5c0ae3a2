/*
 * Builds an SSLSocketFactory from the key store, trust store, protocol and algorithm settings of
 * an ISSLConfigInfo. getSSLSocketFactory is the public entry point. getSSLContext reads every
 * setting and normalizes both store paths. It loads each store from a path (through
 * findKeyStoreFile), from a supplied stream, or as an empty store. It then builds key managers,
 * wrapped by alias when one is given, and trust managers, and initializes an SSLContext for the
 * chosen protocol. No state is kept between calls, so each call loads the stores afresh.
 */
package com.garderen.hpd.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Logger;

public class SSLSocketFactoryUtil
{
    private static final Logger log = Logger.getLogger(SSLSocketFactoryUtil.class);

    /**
     * Protocol name handed to SSLContext.getInstance when the configuration gives a null or empty
     * protocol.
     */
    private static final String DEFAULT_SSL_PROTOCOL = "SSL";

    public static SSLSocketFactory getSSLSocketFactory(ISSLConfigInfo sslInfo)
            throws GeneralSecurityException, FileNotFoundException, IOException
    {
        return getSSLContext(sslInfo).getSocketFactory();
    }

    //
    // Implementation
    //

    private static SSLContext getSSLContext(ISSLConfigInfo sslInfo)
            throws GeneralSecurityException, FileNotFoundException, IOException
    {
        String ksType = sslInfo.getKeyStoreType();
        // Both store paths pass through getNormalizedPath first, so the null checks, the trace
        // output and the file lookup below all see separators for the running system.
        String ksFile = getNormalizedPath(sslInfo.getKeyStoreFile());
        String ksPassword = sslInfo.getKeyStorePassword();
        String kPassword = sslInfo.getPrivateKeyPassword();
        String kmAlgo = sslInfo.getKeyManagerAlgorithm();
        String tsType = sslInfo.getTrustStoreType();
        String tsFile = getNormalizedPath(sslInfo.getTrustStoreFile());
        String tsPassword = sslInfo.getTrustStorePassword();
        String tmAlgo = sslInfo.getTrustManagerAlgorithm();
        String keyAlias = sslInfo.getKeyAlias();
        String sslProtocol = sslInfo.getSslProtocol();

        // Passwords and supplied streams are reported only as present or absent, so their contents
        // never reach the log.
        if (log.isTraceEnabled())
        {
            log.trace("KeyStoreType = " + ksType);
            log.trace("KeyStoreFile = " + ksFile);
            log.trace("KeyStoreFileAsStream = "
                    + (sslInfo.getKeyStoreStream() != null ? "<non-null>" : "<null>"));
            log.trace("KeyStorePassword = " + (ksPassword != null ? "<non-null>" : "<null>"));
            log.trace("KeyManagerAlgorithm = " + kmAlgo);
            log.trace("KeyAlias = " + keyAlias);
            log.trace("sslProtocol = " + sslProtocol);
            log.trace("KeyPassword = " + (kPassword != null ? "<non-null>" : "<null>"));
            log.trace("TrustStoreType = " + tsType);
            log.trace("TrustStoreFile = " + tsFile);
            log.trace("TrustStoreFileAsStream = "
                    + (sslInfo.getTrustStoreStream() != null ? "<non-null>" : "<null>"));
            log.trace("TrustStorePassword = " + (tsPassword != null ? "<non-null>" : "<null>"));
            log.trace("TrustManagerAlgorithm = " + tmAlgo);
        }

        /*
         * ensure password is provided when a file is specified
         */
        if (ksFile != null && ksPassword == null)
            throw new GeneralSecurityException("keyStoreFile is specified but keyStorePassword is null");

        // As with the key store check above, only null counts as unspecified here, so an empty
        // path with a null password also fails, although loading below treats an empty path like
        // an absent one.
        if (tsFile != null && tsPassword == null)
            throw new GeneralSecurityException("trustStoreFile is specified but trustStorePassword is null");

        /*
         * initialize KeyManager
         */
        if (log.isTraceEnabled())
            log.trace("Initializing KeyManager...");

        char keyStorePassphrase[] = null;

        if (ksPassword != null)
            keyStorePassphrase = ksPassword.toCharArray();

        KeyStore kstore = KeyStore.getInstance(ksType);

        // Store source precedence: a non-empty path wins, then the stream from sslInfo, then an
        // empty store.
        if (ksFile != null && ksFile.length() > 0)
        {
            InputStream ksIn = findKeyStoreFile(ksFile);
            try
            {
                kstore.load(ksIn, keyStorePassphrase);
            }
            finally
            {
                // The stream from findKeyStoreFile is closed even when load throws; a failed open
                // never reaches here because findKeyStoreFile throws instead.
                ksIn.close();
            }
        }
        else
        {
            InputStream ksFileAsStream = sslInfo.getKeyStoreStream();

            if (ksFileAsStream != null)
            {
                kstore.load(ksFileAsStream, keyStorePassphrase);
            }
            else
            {
                kstore.load(null, null); // don't really need it
            }
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(kmAlgo);

        char keyPassphrase[] = null;

        if (kPassword != null)
            keyPassphrase = kPassword.toCharArray();

        // The private key password is separate from the store password and is what the factory
        // uses to recover the keys.
        kmf.init(kstore, keyPassphrase);

        KeyManager[] keyManagers = kmf.getKeyManagers();

        // With an alias set, every X509KeyManager in the array is replaced in place by an
        // AliasAuthKeyManager built from it and the alias; other key managers stay as returned.
        if (keyAlias != null)
        {

            if (log.isTraceEnabled())
                log.trace("Setting up AliasAuthKeyManager for X509KeyManager only ...");
            for (int i = 0; i < keyManagers.length; i++)
            {
                if (log.isTraceEnabled())
                    log.trace("KeyManager[" + i + "]=" + keyManagers[i]);

                if (keyManagers[i] instanceof X509KeyManager)
                {
                    if (log.isTraceEnabled())
                        log.trace("An instance of X509KeyManager found.");

                    keyManagers[i] = new AliasAuthKeyManager((X509KeyManager) keyManagers[i], keyAlias);
                }
            }
        }

        /*
         * initialize TrustManager
         */
        if (log.isTraceEnabled())
            log.trace("Initializing TrustManager...");

        char trustpassphrase[] = null;

        if (tsPassword != null)
            trustpassphrase = tsPassword.toCharArray();

        KeyStore trustKeyStore = KeyStore.getInstance(tsType);

        if (tsFile != null && tsFile.length() > 0)
        {
            InputStream tsIn = findKeyStoreFile(tsFile);
            try
            {
                trustKeyStore.load(tsIn, trustpassphrase);
            }
            finally
            {
                tsIn.close();
            }
        }
        else
        {
            InputStream tsFileAsStream = sslInfo.getTrustStoreStream();

            if (tsFileAsStream != null)
            {
                trustKeyStore.load(tsFileAsStream, trustpassphrase);
            }
            else
            {
                trustKeyStore.load(null, null); // don't really need it
            }
        }

        TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(tmAlgo);

        // The trust store password is only used to load the store; TrustManagerFactory.init takes
        // the loaded store alone.
        trustMgrFactory.init(trustKeyStore);

        TrustManager[] trustManagers = trustMgrFactory.getTrustManagers();

        /*
         * create the SSLContext
         */
        if (log.isTraceEnabled())
            log.trace("Creating SSLContext...");

        SSLContext sslCtx = null;

        // For example, an empty sslProtocol requests "SSL", while "TLSv1.2" is passed through
        // unchanged.
        if (sslProtocol != null && sslProtocol.length() > 0)
        {
            sslCtx = SSLContext.getInstance(sslProtocol);
        }
        else
        {
            sslCtx = SSLContext.getInstance(DEFAULT_SSL_PROTOCOL);
        }

        if (log.isTraceEnabled())
            log.trace("Initializing SSLContext...");

        // The null third argument lets the provider use its default SecureRandom.
        sslCtx.init(keyManagers, trustManagers, null);

        return sslCtx;
    }

    /**
     * Tries the path as a file on disk first, then as a resource on the system class path; if
     * neither is found it throws FileNotFoundException with the path, so it never returns null and
     * the caller must close the stream.
     */
    private static InputStream findKeyStoreFile(String keystore)
            throws FileNotFoundException
    {
        File file = new File(keystore);

        if (file.exists())
        {
            return new FileInputStream(file);
        }

        InputStream stream = ClassLoader.getSystemResourceAsStream(keystore);
        if (stream == null)
        {
            throw new FileNotFoundException(keystore);
        }

        return stream;
    }

    /**
     * Rewrites separators to match File.separator: where it is '/', conf\keys.jks becomes
     * conf/keys.jks; otherwise conf/keys.jks becomes conf\keys.jks. Null and empty input is
     * returned unchanged.
     */
    private static String getNormalizedPath(String keystore)
    {
        if (keystore == null || keystore.length() == 0)
            return keystore;

        // convert back slashes to slashes if on UNIX
        if (File.separator.charAt(0) == '/')
            return keystore.replace('\\', '/');

        // otherwise convert to back slashes
        return keystore.replace('/', '\\');
    }
}
