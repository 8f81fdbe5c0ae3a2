package com.garderen.hpd.ssl;

import java.io.InputStream;

/**
 * Configuration contract for SSL socket factories. CommonsSecureProtocolSocketFactory calls
 * isVerifyHostname once in its constructor. Registration calls isValidConfig before building the
 * factory, then uses getDefaultPort for the registered protocol. Implementations built on
 * AbstractSSLConfigIno return null from both stream getters and decide validity from the store
 * file paths alone.
 */
public interface ISSLConfigInfo {
	
	/**
	 * Path the key store file	 
	 * @return path to the key store file
	 */
	String getKeyStoreFile();
	
	/**
	 * Input stream for the key store
	 * @return input stream for the key store
	 */
	InputStream getKeyStoreStream();
	
	/**
	 * Password for the key store
	 * @return key store password
	 */
	String getKeyStorePassword();

	/**
	 * It is possible the key store and the private key within the key store 
	 * are protected with different passwords. If no separate password is
	 * set, the private key password is the same as the key store password.
	 * @return private key password
	 */
	String getPrivateKeyPassword(); 
	
	/**
	 * Key store type e.g. "JKS", "IBM JKS" etc.
	 * @return key store type
	 */
	String getKeyStoreType();
	
	/**
	 * This should be "SunX509" in most of the cases but some JDKs need this to be
	 * "SunPKIX".
	 * @return key manager algorithm
	 */
	String getKeyManagerAlgorithm();
	
	/**
	 * Path the trust key store file	 
	 * @return path to the trust key store file
	 */
	String getTrustStoreFile();
	
	/**
	 * Input stream for the trust key store
	 * @return input stream for the trust key store
	 */
	InputStream getTrustStoreStream();
	
	/**
	 * Password for the trust key store
	 * @return trust key store password
	 */
	String getTrustStorePassword();

	/**
	 * Values should be "JKS", "PKCS12"
	 * @return
	 */
	String getTrustStoreType();
	
	/**
	 * This should be "SunX509" in most of the cases but some JDKs need this to be
	 * "SunPKIX".
	 * @return trust manager algorithm
	 */
	String getTrustManagerAlgorithm();
	
	/**
	 * @return Alias name of the certificate pair in the key store if the same
	 * key store contains multiple certificates. Null is returned when no aliases 
	 * are specified. 
	 */
	String getKeyAlias();
	
	/**
	 * @return SSL protocol to be used for SSL connection
	 */
	String getSslProtocol();
	
	/**
	 * @return default port to be used by SSLSocketFactory
	 */
	int getDefaultPort();
	
	/**
	 * Checks whether provided SSL configuration is valid or not. Method returns
	 * <code>true</code> if SSL config details are provided, otherwise
	 * <code>false</code>.
	 * Please note if the method returns <code>true</code> does not guarantee that
	 * SSL factory will be created successfully.  
	 * @return <code>true</code> if SSL config details are provided, otherwise
	 * <code>false</code>
	 */
	boolean isValidConfig();
	
	/**
	 * If hostname verification needs to be done, when SSL socket factory
	 * is being created. 
	 * @return <code>true</code> if hostname check needs to be done for
	 * all SSL connections.
	 */
	boolean isVerifyHostname();
}
