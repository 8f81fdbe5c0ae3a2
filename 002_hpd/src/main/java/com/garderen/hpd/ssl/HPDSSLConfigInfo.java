package com.garderen.hpd.ssl;

import com.garderen.hpd.util.Util;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * implementation of @see ISSLConfigInfo interface. This implementation loads
 * all SSL configuration from Properties instance specified by the client.
 *
 */
public class HPDSSLConfigInfo extends AbstractSSLConfigIno {
	
	
	private static final Logger log = Logger.getLogger(HPDSSLConfigInfo.class);
	
	/**
	 * Must be set before any getter is called. Only getKeyStoreFile and getTrustStoreFile tolerate
	 * a null value; the other getters dereference it.
	 */
	private Properties sslProperties = null;
	
	private static final String SSL_PROTOCOL_SYSTEM_PROP = "com.garderen.hpd.ssl.sslProtocol";
	
	/**
	 * Client needs to set the properties instance using this method before instance
	 * of this class is passed for SSL configuration.
	 *  
	 * @param sslProperties
	 */
	public void setSslProperties(Properties sslProperties) {
		this.sslProperties = sslProperties;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyAlias()
	 */
	public String getKeyAlias() {
		// An empty value is normalised to null, so callers only need to test for null.
		String keyAlias = sslProperties.getProperty("keyAlias");
		if (isNull(keyAlias)) {
			keyAlias = null;
		}
		if (log.isTraceEnabled()) {
			log.trace("keyAlias=" + keyAlias);
		}			
		return keyAlias;
	}


	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyManagerAlgorithm()
	 */
	public String getKeyManagerAlgorithm() {
		String algorithm = sslProperties.getProperty("keyManagerAlgorithm");
		if (isNull(algorithm)) {
			// The default comes from the trust manager helper. Both helpers resolve to the same
			// vendor-based algorithm.
			algorithm = AbstractSSLConfigIno.getDefaultTrustManagerAlgorithm();
		}		
		if (log.isTraceEnabled()) {
			log.trace("keyManagerAlgorithm=" + algorithm);
		}			
		return algorithm;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyStoreFile()
	 */
	public String getKeyStoreFile() {
		
		/* KeyStore file is not mandatory ( required only when client cert. 
		 * authentication is done when making SSL connection.) therefore it is
		 * ok to return null when sslProperties is not set by the client.
		 */
		if (sslProperties == null) return null;
		
		String keyStoreFile = sslProperties.getProperty("keystoreFile");
		if (! isNull(keyStoreFile)) {
			// Surrounding spaces are removed. A value of only spaces trims to empty, which
			// isValidConfig treats as unset.
			keyStoreFile = keyStoreFile.trim();
		}
		if (log.isTraceEnabled()) {
			log.trace("keyStoreFile=" + keyStoreFile);
		}
		
		return keyStoreFile;
	}
	
	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyStorePassword()
	 */
	public String getKeyStorePassword() {
		// The encrypted property wins. The plain keystorePassword is read only when Util.decrypt
		// returns null.
		String keyStorePassword = 
			Util.decrypt(sslProperties.getProperty("encryptedKeystorePassword"));
		if (keyStorePassword == null) {
			keyStorePassword = sslProperties.getProperty("keystorePassword");
		}
		if (! isNull(keyStorePassword)) {
			keyStorePassword = keyStorePassword.trim();
		}
		
		if (log.isTraceEnabled()) {
			// The log shows the re-encrypted form, not the plain password.
			log.trace("keyStorePassword=" + Util.encrypt(keyStorePassword));
		}
		
		return keyStorePassword;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getPrivateKeyPassword()
	 */
	public String getPrivateKeyPassword() {
		String privateKeyPassword = 
			Util.decrypt(sslProperties.getProperty("encryptedPrivateKeyPassword"));
		// A null or empty decrypted value falls back to the key store password. No plain-text
		// private key password property is read.
		if (isNull(privateKeyPassword)) {
			privateKeyPassword = getKeyStorePassword();
		}
		if (log.isTraceEnabled()) {
			log.trace("privateKeyPassword" + Util.encrypt(privateKeyPassword));
		}
		return privateKeyPassword;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getKeyStoreType()
	 */
	public String getKeyStoreType() {
		String keyStoreType = sslProperties.getProperty("keystoreType");
		// Defaults to JKS when the property is absent or empty.
		if (isNull(keyStoreType)) {
			keyStoreType = DEFAULT_STORE_TYPE;
		}
		if (log.isTraceEnabled()) {
			log.trace("keyStoreType=" + keyStoreType);
		}
		return keyStoreType;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getTrustStoreFile()
	 */
	public String getTrustStoreFile() {
		
		/* This value can be null. Ensure no NPE is thrown when sslProperties
		 * is not set by the client.
		 */
		if (sslProperties == null) return null;
		
		String trustStoreFile = sslProperties.getProperty("truststoreFile");
		if (! isNull(trustStoreFile)) {
			trustStoreFile = trustStoreFile.trim();
		}
		if (log.isTraceEnabled()) {
			log.trace("trustStoreFile=" + trustStoreFile);
		}
		return trustStoreFile;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getTrustStorePassword()
	 */
	public String getTrustStorePassword() {
		String trustStorePassword = 
			Util.decrypt(sslProperties.getProperty("encryptedTruststorePassword"));
		if (trustStorePassword == null) {
			trustStorePassword = sslProperties.getProperty("truststorePassword");
		}
		if (! isNull(trustStorePassword)) {
			trustStorePassword = trustStorePassword.trim();
		}
		
		if (log.isTraceEnabled()) {
			log.trace("trustStorePassword" + Util.encrypt(trustStorePassword));
		}

		return trustStorePassword;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getTrustStoreType()
	 */
	public String getTrustStoreType() {
		String trustStoreType = sslProperties.getProperty("truststoreType");
		if (isNull(trustStoreType)) {
			trustStoreType = DEFAULT_STORE_TYPE;
		}
		if (log.isTraceEnabled()) {
			log.trace("trustStoretype=" + trustStoreType);
		}
		
		return trustStoreType;
	}

	/* (non-Javadoc)
	 * @see com.garderen.hpd.ssl.ISSLConfigInfo#getTrustManagerAlgorithm()
	 */
	public String getTrustManagerAlgorithm() {
		String algorithm = sslProperties.getProperty("trustManagerAlgorithm");
		if (isNull(algorithm)) {
			algorithm = AbstractSSLConfigIno.getDefaultTrustManagerAlgorithm();
		}
		if (log.isTraceEnabled()) {
			log.trace("trustManagerAlgorithm=" + algorithm);
		}			
		return algorithm;
	}
	
	@Override
	public boolean isVerifyHostname() {
		boolean verifyHostname = true; // default value
		// Only the value "false", in any case, turns verification off. Anything else, including a
		// missing property, keeps it on.
		String verifyHostnameStr = sslProperties.getProperty("verifyHosts");
		if (! isNull(verifyHostnameStr) && 
				verifyHostnameStr.equalsIgnoreCase("false")) {
			verifyHostname = false;
		}
		if(log.isTraceEnabled()) {
			log.trace("verifyHosts property=" + verifyHostnameStr);
			log.trace("verifyHostname set to:" + verifyHostname);
		}
		return verifyHostname;
	}
	
	@Override
	public String getSslProtocol() {
		// A JVM-wide system property overrides the protocol, and the sslProperties instance is
		// never consulted. Without the property, the base value "SSL" is used.
		String sslProtocol = System.getProperty(SSL_PROTOCOL_SYSTEM_PROP);
		if (log.isDebugEnabled() && ! isNull(sslProtocol)) {
			log.debug(SSL_PROTOCOL_SYSTEM_PROP + " set to:" + sslProtocol);
		}
		if (isNull(sslProtocol)) {
			sslProtocol = super.getSslProtocol(); 
		}
		return sslProtocol;
	}
}
