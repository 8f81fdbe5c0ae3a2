/*
 * Keeps host passwords in encrypted form. After unmarshalling, initPasswords moves any plain
 * keystore, truststore or private key password into its encrypted attribute and clears the plain
 * one; the overridden accessors then encrypt on set and decrypt on get, so callers work with plain
 * text while the object holds the encrypted values.
 */
package com.garderen.hpd.dao;

import com.garderen.hpd.config.HPDConfigException;
import com.garderen.hpd.util.Util;

import org.apache.log4j.Logger;

public class HostDao extends Host {

	private static final Logger log = Logger.getLogger(HostDao.class);
	
	/**
	 * Should run after unmarshalling, since JAXB fills the raw plain fields that the overridden
	 * getters ignore. A second call does nothing, because the plain fields are null by then.
	 */
	public void initPasswords() {
		// super reaches the raw plain field; the override would test the encrypted field instead.
		if (super.isSetKeystorePassword()) {
			String encryptedPassword = Util.encrypt(super.getKeystorePassword());
			// If both attributes were given, encrypting the plain value must give exactly the
			// stored encrypted string, or the configuration is rejected.
			if (isSetEncryptedKeystorePassword() && !encryptedPassword.equals(this.getEncryptedKeystorePassword()))
				inconsistent("keystorePassword", "encryptedKeystorePassword");
			this.setEncryptedKeystorePassword(encryptedPassword);
			// Clears the raw field through super; the override would write Util.encrypt(null) into
			// the encrypted field instead.
			super.setKeystorePassword(null);
		}
		if(super.isSetTruststorePassword()) {
			String encryptedPassword = Util.encrypt(super.getTruststorePassword());
			if (isSetEncryptedTruststorePassword() && !encryptedPassword.equals(this.getEncryptedTruststorePassword()))
				inconsistent("truststorePassword", "encryptedTruststorePassword");
			this.setEncryptedTruststorePassword(encryptedPassword);
			super.setTruststorePassword(null);
		}
		if( super.isSetPrivateKeyPassword()) {
			String encryptedPassword = Util.encrypt(super.getPrivateKeyPassword());
			if (isSetEncryptedPrivateKeyPassword() && !encryptedPassword.equals(this.getEncryptedPrivateKeyPassword()))
				inconsistent("privateKeyPassword", "encryptedPrivateKeyPassword");
			this.setEncryptedPrivateKeyPassword(encryptedPassword);
			super.setPrivateKeyPassword(null);
		}
	}

	/**
	 * Always throws; example message: Inconsistent, duplicate settings 'keystorePassword' and
	 * 'encryptedKeystorePassword' for, followed by the value of getId.
	 */
	private void inconsistent(String setting1, String setting2) {
		StringBuilder message = new StringBuilder();
		message.append("Inconsistent, duplicate settings ");
		message.append("'").append(setting1).append("'");
		message.append(" and ");
		message.append("'").append(setting2).append("'");
		message.append(" for ");
		message.append(this.getId());
		throw new HPDConfigException(message.toString());
	}

    /**
     * Returns whatever Util.decrypt gives for the encrypted field, including when that field is
     * null.
     */
    public String getKeystorePassword() {
        return Util.decrypt(this.getEncryptedKeystorePassword());
    }

    public void setKeystorePassword(String value) {
        this.setEncryptedKeystorePassword(Util.encrypt(value));
    }

    public boolean isSetKeystorePassword() {
        return this.isSetEncryptedKeystorePassword();
    }
	
   public String getTruststorePassword() {
        return Util.decrypt(this.getEncryptedTruststorePassword());
    }

    public void setTruststorePassword(String value) {
        this.setEncryptedTruststorePassword(Util.encrypt(value));
    }

    public boolean isSetTruststorePassword() {
        return this.isSetEncryptedTruststorePassword();
    }

    public String getPrivateKeyPassword() {
        return Util.decrypt(this.getEncryptedPrivateKeyPassword());
    }

    public void setPrivateKeyPassword(String value) {
        this.setEncryptedPrivateKeyPassword(Util.encrypt(value));
    }

    public boolean isSetPrivateKeyPassword() {
        return this.isSetEncryptedPrivateKeyPassword();
    }
}
