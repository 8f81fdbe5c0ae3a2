/*
 * Binds a host element: its required name, directories and the key store and trust store settings,
 * all as XML attributes. Each password exists as a plain and an encrypted attribute; HostDao moves
 * plain values into the encrypted ones and reroutes the plain accessors. Boolean flags are kept as
 * nullable objects so an absent attribute can be told apart from an explicit value, and the
 * getters supply the defaults.
 */
package com.garderen.hpd.dao;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means unmarshalling writes these fields directly and never calls setters, so
 * overrides in HostDao are bypassed; that is why HostDao reads the plain passwords through super.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "host")
public class Host
    extends Component
    implements Serializable
{

    @XmlAttribute
    protected String baseDir;
    /**
     * Encrypted counterpart of keystorePassword; HostDao stores the value from Util.encrypt here
     * and decrypts it on read.
     */
    @XmlAttribute
    protected String encryptedKeystorePassword;
    @XmlAttribute
    protected String encryptedPrivateKeyPassword;
    @XmlAttribute
    protected String encryptedTruststorePassword;
    /**
     * Required in the schema; ExternalCacheAddressDao prints this name as the host part of an
     * address.
     */
    @XmlAttribute(required = true)
    protected String hostName;
    @XmlAttribute
    protected String installDir;
    @XmlAttribute
    protected String keyAlias;
    @XmlAttribute
    protected String keyManagerAlgorithm;
    @XmlAttribute
    protected String keystoreFile;
    /**
     * On a HostDao this holds a plain value only until initPasswords runs, which encrypts it into
     * encryptedKeystorePassword and clears this field.
     */
    @XmlAttribute
    protected String keystorePassword;
    @XmlAttribute
    protected String keystoreType;
    @XmlAttribute
    protected String privateKeyPassword;
    /**
     * Null means the attribute was absent; isProxy then reports false.
     */
    @XmlAttribute
    protected Boolean proxy;
    @XmlAttribute
    protected String trustManagerAlgorithm;
    @XmlAttribute
    protected String truststoreFile;
    @XmlAttribute
    protected String truststorePassword;
    @XmlAttribute
    protected String truststoreType;
    /**
     * Null means the attribute was absent; isVerifyHosts then reports true, so the flag reads true
     * unless set to false explicitly.
     */
    @XmlAttribute
    protected Boolean verifyHosts;

    public String getBaseDir() {
        return baseDir;
    }

    public void setBaseDir(String value) {
        this.baseDir = value;
    }

    public boolean isSetBaseDir() {
        return (this.baseDir!= null);
    }

    public String getEncryptedKeystorePassword() {
        return encryptedKeystorePassword;
    }

    public void setEncryptedKeystorePassword(String value) {
        this.encryptedKeystorePassword = value;
    }

    public boolean isSetEncryptedKeystorePassword() {
        return (this.encryptedKeystorePassword!= null);
    }

    public String getEncryptedPrivateKeyPassword() {
        return encryptedPrivateKeyPassword;
    }

    public void setEncryptedPrivateKeyPassword(String value) {
        this.encryptedPrivateKeyPassword = value;
    }

    public boolean isSetEncryptedPrivateKeyPassword() {
        return (this.encryptedPrivateKeyPassword!= null);
    }

    public String getEncryptedTruststorePassword() {
        return encryptedTruststorePassword;
    }

    public void setEncryptedTruststorePassword(String value) {
        this.encryptedTruststorePassword = value;
    }

    public boolean isSetEncryptedTruststorePassword() {
        return (this.encryptedTruststorePassword!= null);
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public boolean isSetHostName() {
        return (this.hostName!= null);
    }

    public String getInstallDir() {
        return installDir;
    }

    public void setInstallDir(String value) {
        this.installDir = value;
    }

    public boolean isSetInstallDir() {
        return (this.installDir!= null);
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(String value) {
        this.keyAlias = value;
    }

    public boolean isSetKeyAlias() {
        return (this.keyAlias!= null);
    }

    public String getKeyManagerAlgorithm() {
        return keyManagerAlgorithm;
    }

    public void setKeyManagerAlgorithm(String value) {
        this.keyManagerAlgorithm = value;
    }

    public boolean isSetKeyManagerAlgorithm() {
        return (this.keyManagerAlgorithm!= null);
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public void setKeystoreFile(String value) {
        this.keystoreFile = value;
    }

    public boolean isSetKeystoreFile() {
        return (this.keystoreFile!= null);
    }

    /**
     * On a HostDao this is overridden to return the decrypted encrypted field, so the raw field is
     * returned only on a plain Host or through super.
     */
    public String getKeystorePassword() {
        return keystorePassword;
    }

    public void setKeystorePassword(String value) {
        this.keystorePassword = value;
    }

    /**
     * Tests the raw field only; HostDao overrides it to test encryptedKeystorePassword instead.
     */
    public boolean isSetKeystorePassword() {
        return (this.keystorePassword!= null);
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public void setKeystoreType(String value) {
        this.keystoreType = value;
    }

    public boolean isSetKeystoreType() {
        return (this.keystoreType!= null);
    }

    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public void setPrivateKeyPassword(String value) {
        this.privateKeyPassword = value;
    }

    public boolean isSetPrivateKeyPassword() {
        return (this.privateKeyPassword!= null);
    }

    /**
     * Defaults to false when the attribute was never given or unsetProxy was called.
     */
    public boolean isProxy() {
        if (proxy == null) {
            return false;
        } else {
            return proxy;
        }
    }

    /**
     * Takes a primitive, so once called isSetProxy stays true until unsetProxy.
     */
    public void setProxy(boolean value) {
        this.proxy = value;
    }

    public boolean isSetProxy() {
        return (this.proxy!= null);
    }

    /**
     * Restores the absent state, so the attribute is left out when marshalled and isProxy falls
     * back to false.
     */
    public void unsetProxy() {
        this.proxy = null;
    }

    public String getTrustManagerAlgorithm() {
        return trustManagerAlgorithm;
    }

    public void setTrustManagerAlgorithm(String value) {
        this.trustManagerAlgorithm = value;
    }

    public boolean isSetTrustManagerAlgorithm() {
        return (this.trustManagerAlgorithm!= null);
    }

    public String getTruststoreFile() {
        return truststoreFile;
    }

    public void setTruststoreFile(String value) {
        this.truststoreFile = value;
    }

    public boolean isSetTruststoreFile() {
        return (this.truststoreFile!= null);
    }

    /**
     * Overridden in HostDao in the same way as the keystore password accessors.
     */
    public String getTruststorePassword() {
        return truststorePassword;
    }

    public void setTruststorePassword(String value) {
        this.truststorePassword = value;
    }

    public boolean isSetTruststorePassword() {
        return (this.truststorePassword!= null);
    }

    public String getTruststoreType() {
        return truststoreType;
    }

    public void setTruststoreType(String value) {
        this.truststoreType = value;
    }

    public boolean isSetTruststoreType() {
        return (this.truststoreType!= null);
    }

    /**
     * Defaults to true when unset; example: no verifyHosts attribute gives true,
     * verifyHosts="false" gives false.
     */
    public boolean isVerifyHosts() {
        if (verifyHosts == null) {
            return true;
        } else {
            return verifyHosts;
        }
    }

    public void setVerifyHosts(boolean value) {
        this.verifyHosts = value;
    }

    public boolean isSetVerifyHosts() {
        return (this.verifyHosts!= null);
    }

    /**
     * Returns to the default of true and leaves the attribute out when marshalled.
     */
    public void unsetVerifyHosts() {
        this.verifyHosts = null;
    }

}
