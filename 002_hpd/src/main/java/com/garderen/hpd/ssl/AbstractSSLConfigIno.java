package com.garderen.hpd.ssl;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Base for the config classes. Stream getters return null, the port is fixed, and validity depends
 * only on the file getters that subclasses supply.
 */
public abstract class AbstractSSLConfigIno implements ISSLConfigInfo {

	private static final Logger log = Logger.getLogger(AbstractSSLConfigIno.class);
	
	protected static final String DEFAULT_STORE_TYPE = "JKS";
	
	// This algorithm is set as default value and appropriate algo will be set
	// based on the JDK vendor.
	private static final String DEFAULT_ALGORITHM = "SunX509";
	private static final String DEFAULT_ALGORITHM_IBMJDK = "IBMX509"; 
	
	private static final String JDK_VENDOR_SYSTEM_PROPERTY = "java.vm.vendor";
	private static final String DEFAULT_SSL_PROTOCOL = "SSL";
	
	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyStoreStream()
	 */
	public InputStream getKeyStoreStream() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getTrustStoreStream()
	 */
	public InputStream getTrustStoreStream() {
		return null;
	}
	/**
	 * Get default key manager algorithm based on JDK vendor 
	 * @return
	 */
	protected static String getDefaultKeyManagerAlgorithm() {
		return getDefaultAlgorithmByJDKVendor(); 
	}
	
	/**
	 * Get default trust manager algorithm based on JDK vendor
	 * @return
	 */
	protected static String getDefaultTrustManagerAlgorithm() {
		return getDefaultAlgorithmByJDKVendor();
	}
	
	/**
	 * 
	 * @return default algorithm based on JDK Vendor to be used by KeyManager
	 * and TrustManager for SSL communications.
	 */
	private static String getDefaultAlgorithmByJDKVendor() {
		String JDKName = System.getProperty(JDK_VENDOR_SYSTEM_PROPERTY);
		if (log.isTraceEnabled()) {
			log.trace(JDK_VENDOR_SYSTEM_PROPERTY + "=" + JDKName);
		}
		String algorithm = DEFAULT_ALGORITHM;
		// Case-insensitive substring match, so a vendor like "IBM Corporation" selects IBMX509. A
		// missing vendor property keeps SunX509.
		if (JDKName != null && 
			JDKName.toUpperCase().indexOf("IBM") > -1) { // IBM JDKs
			algorithm = DEFAULT_ALGORITHM_IBMJDK;	
		} 
		if (log.isDebugEnabled()) {
			log.debug("Default KeyManager/TrustManager algorithm set to:" + algorithm);
		}
		return algorithm;
	}
	
	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getDefaultPort()
	 */
	public int getDefaultPort() {
		return 999;
	}

	public String getSslProtocol() {
		return DEFAULT_SSL_PROTOCOL;
	}
	
	/**
	 * This default implementation checks that a key store file or a trust 
	 * store file is set to proceed with the SSL config.
	 */
	public boolean isValidConfig() {
		// One non-empty store path is enough. Both stores are not required, so a trust-store-only
		// config counts as valid.
		return ! isNull(getKeyStoreFile()) || ! isNull(getTrustStoreFile());
	}
	
	/**
	 * An empty string counts as unset, the same as null.
	 */
	protected boolean isNull(String str) {
		return (str == null || str.length() == 0);
	}
	
	/**
	 * isVerifyHostname default value is true so that it can be overridden as per 
	 * application need.
	 * @return default value is true so that it can be overriden as per application need.
	 */
	public boolean isVerifyHostname() {
		return true;
	}
}
