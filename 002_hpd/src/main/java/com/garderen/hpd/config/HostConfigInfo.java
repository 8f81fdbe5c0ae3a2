/*
 * Represents one host of the configuration, backed by a HostDao: its name, install directory,
 * proxy flag and the keystore, truststore and key settings used for secure connections. Every
 * accessor reads or writes the DAO directly, so this object keeps no copies of its own. Validation
 * lives in init, which the Host-wrapping constructor runs at once, while the name-based
 * constructor leaves it out. Values arrive through setters or through reconfigure from a
 * ConfigMBean, and leave through getMetadata, which describes them, and getHpdProperties, which
 * exports the non-null ones as strings.
 */
package com.garderen.hpd.config;

import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.dao.Dao;
import com.garderen.hpd.dao.Host;
import com.garderen.hpd.dao.HostDao;
import com.garderen.hpd.dao.ObjectFactory;
import com.garderen.hpd.jmx.Metadata;
import com.garderen.hpd.util.Util;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ConfigInfo object for the Host config element.
 */
public class HostConfigInfo extends ComponentConfigInfo {

    private static final Logger log = 
        Logger.getLogger(HostConfigInfo.class);
    
    // xml element attribute names 
    public static final String HOST_NAME =
        "hostName";
    public static final String INSTALL_DIR =
        "installDir";
    public static final String PROXY =
        "proxy";
    public static final String KEYSTORE_FILE =
        "keystoreFile";
    /**
     * KEYSTORE_PASSWORD and TRUSTSTORE_PASSWORD are read by reconfigure but not registered in
     * getMetadata, where only the encrypted forms are listed.
     */
    public static final String KEYSTORE_PASSWORD =
        "keystorePassword";
    public static final String ENCRYPTED_KEYSTORE_PASSWORD =
        "encryptedKeystorePassword";
    public static final String KEYSTORE_TYPE =
        "keystoreType";
    public static final String TRUSTSTORE_FILE =
        "truststoreFile";
    public static final String TRUSTSTORE_PASSWORD =
        "truststorePassword";
    public static final String ENCRYPTED_TRUSTSTORE_PASSWORD =
        "encryptedTruststorePassword";
    public static final String TRUSTSTORE_TYPE =
        "truststoreType";    
	public static final String PRIVATE_KEY_PASSWORD =
		"privateKeyPassword";
	public static final String ENCRYPTED_PRIVATE_KEY_PASSWORD =
		"encryptedPrivateKeyPassword";
	public static final String KEY_ALIAS =
		"keyAlias";
	public static final String KEY_MANAGER_ALGORITHM =
	    "keyManagerAlgorithm";
	public static final String TRUST_MANAGER_ALGORITHM =
	    "trustManagerAlgorithm";
	public static final String VERIFY_HOSTS =
	    "verifyHosts";
    
    public HostConfigInfo() {
    }
        
    /**
     * <p>Constructor that wraps the given dao with an inited ConfigInfo
     * instance containing the data from it.</p>
     * 
     * @param dao the Host object to be imported
     */
    public HostConfigInfo(
        final Host dao) {
        
        // The DAO must be in place before init, since every check in init reads through getDao;
        // this way the imported data is checked during construction.
        super();
        setDao(dao);
        init();
    }

    public HostConfigInfo(String name, String hostName, String installDir) {
        // Does not call init, so a host built here, e.g. a non-proxy one with a null install
        // directory, is not checked until init is called.
        super(name);
        setName(name);
        setHostName(hostName);
        setInstallDir(installDir);
    }

    public String getHostName() {
        return getDao().getHostName();
    }

    public void setHostName(String hostName) {
        getDao().setHostName(hostName);
    }

    public String getInstallDir() {
        return getDao().getInstallDir();
    }

    public void setInstallDir(String installDir) {
        getDao().setInstallDir(installDir);
    }

    /**
     * Proxy hosts are exempt from the install-directory requirement in init.
     */
    public boolean isProxy() {
        return getDao().isProxy();
    }

    public void setProxy(boolean proxy) {
        getDao().setProxy(proxy);
    }

    public String getKeystoreFile() {
        return getDao().getKeystoreFile();
    }
    
    /**
     * Can be a relative path, from a component's point 
     * of view - a literal string.
     */
    
    public void setKeystoreFile(String s) {
        getDao().setKeystoreFile(s);
    }
    
    /**
     * Plain text.
     */
    
    public String getKeystorePassword() {
        return getDao().getKeystorePassword();
    }

    /**
     * Plain text.
     */
    
    public void setKeystorePassword(String s) {
        getDao().setKeystorePassword(s);
    }
    
    /**
     * The encrypted password, unlike the plain-text one, is exported by getHpdProperties.
     */
    public String getEncryptedKeystorePassword() {
        return getDao().getEncryptedKeystorePassword();
    }

    public void setEncryptedKeystorePassword(String encryptedPassword) {
        getDao().setEncryptedKeystorePassword(encryptedPassword);
    }
        
    public String getKeystoreType() {
        return getDao().getKeystoreType();
    }

    public void setKeystoreType(String keystoreType) {
        getDao().setKeystoreType(keystoreType);
    }

    /**
     * Can be a relative path, from a component's point 
     * of view - a literal string.
     */
    
    public String getTruststoreFile() {
        return getDao().getTruststoreFile();
    }
    
    /**
     * Can be a relative path, from a component's point 
     * of view - a literal string.
     */
    
    public void setTruststoreFile(String s) {
        getDao().setTruststoreFile(s);
    }
    
    /**
     * Plain text.
     */
    
    public String getTruststorePassword() {
        return getDao().getTruststorePassword();
    }

    /**
     * Plain text.
     */
    
    public void setTruststorePassword(String s) {
        getDao().setTruststorePassword(s);
    }
    
    public String getEncryptedTruststorePassword() {
        return getDao().getEncryptedTruststorePassword();
    }

    public void setEncryptedTruststorePassword(String encryptedPassword) {
        getDao().setEncryptedTruststorePassword(encryptedPassword);
    }
    
    public String getTruststoreType() {
        return getDao().getTruststoreType();
    }

    public void setTruststoreType(String truststoreType) {
        getDao().setTruststoreType(truststoreType);
    }

	/**
	 * Plain text.
	 */

	public String getPrivateKeyPassword() {
		return getDao().getPrivateKeyPassword();
	}

	/**
	 * Plain text.
	 */

	public void setPrivateKeyPassword(String password) {
		getDao().setPrivateKeyPassword(password);
	}

	public String getEncryptedPrivateKeyPassword() {
		return getDao().getEncryptedPrivateKeyPassword();
	}

	public void setEncryptedPrivateKeyPassword(String encryptedPassword) {
		getDao().setEncryptedPrivateKeyPassword(encryptedPassword);
	}

	public String getKeyAlias() {
		return getDao().getKeyAlias();
	}

	public void setKeyAlias(String keyAlias) {
		getDao().setKeyAlias(keyAlias);
	}
    
	public String getKeyManagerAlgorithm() {
		return getDao().getKeyManagerAlgorithm();
	}

	public void setKeyManagerAlgorithm(String keyManagerAlgorithm) {
		getDao().setKeyManagerAlgorithm(keyManagerAlgorithm);
	}
    
	public String getTrustManagerAlgorithm() {
		return getDao().getTrustManagerAlgorithm();
	}

	public void setTrustManagerAlgorithm(String trustManagerAlgorithm) {
		getDao().setTrustManagerAlgorithm(trustManagerAlgorithm);
	}

	/**
	 * Tells whether the DAO holds a verify-hosts value at all; getHpdProperties relies on it
	 * before converting isVerifyHosts to text.
	 */
	public boolean isSetVerifyHosts() {
		return getDao().isSetVerifyHosts();
	}

	/**
	 * Returns a Boolean rather than a primitive, so the result can be null-valued; callers should
	 * consult isSetVerifyHosts first.
	 */
	public Boolean isVerifyHosts() {
		return getDao().isVerifyHosts();
	}

	public void setVerifyHosts(Boolean v) {
		getDao().setVerifyHosts(v);
	}

    /**
     * Copies only non-null settings, because Properties rejects null values; for a host with just
     * keystoreFile and keyAlias set, the result holds exactly those two entries. Plain-text
     * passwords, the host name, the install directory and the proxy flag are never exported.
     */
    public Properties getHpdProperties() {
        final Properties props = new Properties();
        
        if (getKeystoreFile() != null) {
        	props.put("keystoreFile", getKeystoreFile());
        }
        if (getKeystoreType() != null) {
        	props.put("keystoreType", getKeystoreType());
        }
        if (getEncryptedKeystorePassword() != null) {
        	props.put("encryptedKeystorePassword", getEncryptedKeystorePassword());
        }
        if (getTruststoreFile() != null) {
        	props.put("truststoreFile", getTruststoreFile());
        }
        if (getTruststoreType() != null) {
        	props.put("truststoreType", getTruststoreType());
        }
        if (getEncryptedTruststorePassword() != null) {
        	props.put("encryptedTruststorePassword", getEncryptedTruststorePassword());
        }
        if (getEncryptedPrivateKeyPassword() != null) {
        	props.put("encryptedPrivateKeyPassword", getEncryptedPrivateKeyPassword());
        }
        if (getKeyAlias() != null) {
        	props.put("keyAlias", getKeyAlias());
        }
        if (getKeyManagerAlgorithm() != null) {
        	props.put("keyManagerAlgorithm", getKeyManagerAlgorithm());
        }
        if (getTrustManagerAlgorithm() != null) {
        	props.put("trustManagerAlgorithm", getTrustManagerAlgorithm());
        }
        // Exported as "true" or "false" through Boolean.toString, and only when the value is set.
        if (isSetVerifyHosts()) {
        	props.put("verifyHosts", isVerifyHosts().toString());
        }
        
        return props;
    }
    
    /**
     * Checks run in order: base-class init, a required host name, then an install directory unless
     * the host is a proxy; e.g. a proxy host without installDir passes, while a non-proxy one
     * reaches explode with a message naming the host.
     */
    public void init() {
    	super.init();
    	Util.notNull(HOST_NAME, getHostName());
        if (getInstallDir() == null && !isProxy()) {
            explode("No \"installDir\" property specified for host \""
                + getName() + "\"");
        }
    	// Runs last, after the required-value checks above.
    	getDao().initPasswords();
    }
    
    public Metadata getMetadata() {
        final Metadata data = super.getMetadata(); 
        data.addAttribute(HOST_NAME, String.class.getName(), false, true);
        data.addAttribute(INSTALL_DIR, String.class.getName(), false, true);
        // PROXY and VERIFY_HOSTS pass an extra fifth argument true that the String attributes do
        // not.
        data.addAttribute(PROXY, Boolean.class.getName(), false, true, true);
        data.addAttribute(KEYSTORE_FILE, String.class.getName(), false, true);
        data.addAttribute(ENCRYPTED_KEYSTORE_PASSWORD, String.class.getName(), false, true);
        data.addAttribute(KEYSTORE_TYPE, String.class.getName(), false, true);
        data.addAttribute(TRUSTSTORE_FILE, String.class.getName(), false, true);
        data.addAttribute(ENCRYPTED_TRUSTSTORE_PASSWORD, String.class.getName(), false, true);
        data.addAttribute(TRUSTSTORE_TYPE, String.class.getName(), false, true);
        data.addAttribute(ENCRYPTED_PRIVATE_KEY_PASSWORD, String.class.getName(), false, true);
        data.addAttribute(KEY_ALIAS, String.class.getName(), false, true);
        data.addAttribute(KEY_MANAGER_ALGORITHM, String.class.getName(), false, true);
        data.addAttribute(TRUST_MANAGER_ALGORITHM, String.class.getName(), false, true);
        data.addAttribute(VERIFY_HOSTS, Boolean.class.getName(), false, true, true);
        return data;
    }
        
    /**
     * Applies each attribute only when the MBean has it, after the base-class attributes; absent
     * keys keep their current values. The plain-text password keys are accepted here even though
     * getMetadata does not list them.
     */
    public void reconfigure(final ConfigMBean mBean) throws HPDException { 
        super.reconfigure(mBean);
        if (mBean.has(HOST_NAME)) {
            setHostName(mBean.getString(HOST_NAME));
        }
        if (mBean.has(INSTALL_DIR)) {
            setInstallDir(mBean.getString(INSTALL_DIR));
        }
        if (mBean.has(PROXY)) {
            setProxy(mBean.getBoolean(PROXY));
        }
        if (mBean.has(KEYSTORE_FILE)) {
        	setKeystoreFile(mBean.getString(KEYSTORE_FILE));
        }
        if (mBean.has(KEYSTORE_PASSWORD)) {
            setKeystorePassword(mBean.getString(KEYSTORE_PASSWORD));
        }
        if (mBean.has(ENCRYPTED_KEYSTORE_PASSWORD)) {
        	setEncryptedKeystorePassword(mBean.getString(ENCRYPTED_KEYSTORE_PASSWORD));
        }
        if (mBean.has(KEYSTORE_TYPE)) {
            setKeystoreType(mBean.getString(KEYSTORE_TYPE));
        }
        if (mBean.has(TRUSTSTORE_FILE)) {
        	setTruststoreFile(mBean.getString(TRUSTSTORE_FILE));
        }
        if (mBean.has(TRUSTSTORE_PASSWORD)) {
            setTruststorePassword(mBean.getString(TRUSTSTORE_PASSWORD));
        }
        if (mBean.has(ENCRYPTED_TRUSTSTORE_PASSWORD)) {
        	setEncryptedTruststorePassword(mBean.getString(ENCRYPTED_TRUSTSTORE_PASSWORD));
        }
        if (mBean.has(TRUSTSTORE_TYPE)) {
            setTruststoreType(mBean.getString(TRUSTSTORE_TYPE));
        }
        if (mBean.has(VERIFY_HOSTS)) {
            setVerifyHosts(mBean.getBoolean(VERIFY_HOSTS));
        }
   }

    protected Dao newDao() {
    	// Supplies the DAO that getDao later casts to HostDao.
    	return new ObjectFactory().createHost();
    }

    /**
     * The cast holds only when the DAO set by newDao or by the wrapping constructor is a HostDao.
     */
    public HostDao getDao() {
    	return (HostDao)super.getDao();
    }
}
