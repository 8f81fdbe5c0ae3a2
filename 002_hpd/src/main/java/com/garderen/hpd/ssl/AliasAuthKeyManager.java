package com.garderen.hpd.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

import org.apache.log4j.Logger;

/**
 * This class is used to force the production usage of a user specified key if the user
 * has specified an alias within their certificate. This is necessary in the case that the
 * truststore/keystore that is being used have multiple user certificates.
 * 
 */
public class AliasAuthKeyManager implements javax.net.ssl.X509KeyManager {
	/**
	 * Wraps another key manager. Only the client alias choice is changed; every other call goes
	 * straight to the wrapped manager.
	 */
	private static final Logger log = Logger.getLogger(AliasAuthKeyManager.class);
	
    X509KeyManager keyManager = null;
    String alias = null;

    public AliasAuthKeyManager(X509KeyManager keyManager, String alias) {
        this.keyManager = keyManager;
        this.alias = alias;
        if (log.isDebugEnabled()) {
        	log.debug("alias = " + alias);
        }
    }

    /**
     * Returns the configured alias only if the wrapped manager lists it for at least one requested
     * key type under these issuers. Otherwise it returns null and never falls back to the wrapped
     * manager's own choice. The socket argument is not used.
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
    	if (log.isTraceEnabled()) {
    		log.trace("chooseClientAlias called.");
    	}
    	boolean aliasFound = false;
    	
    	//for each keyType 
    	for (int i=0; i < keyType.length && !aliasFound; i++ ) {
    		// get the keystore aliases for the keyType
    		String[] aliases = keyManager.getClientAliases(keyType[i], issuers);
    		
    		// for each alias check if it is same as the alias 
    		if (aliases != null) {
	    		// Both loops stop at the first match. Comparison is exact and case-sensitive, so a
	    		// null configured alias never matches.
	    		for(int j=0; j < aliases.length && !aliasFound; j++ ){	
	    			if (aliases[j].equals(alias)) {
	    				aliasFound = true;
	    			}
	    		}	    		
    		}
    	}

    	// user specified alias if found in keystore, use it 
        if(aliasFound) {
        	if (log.isTraceEnabled()) {
        		log.trace(alias + " found in key store");
        	}
        	return alias;        
        }

        if (log.isDebugEnabled()) {
        	log.debug(alias + " not found in key store");
        }
        return null;
    }

    /**
     * Server-side selection ignores the configured alias.
     */
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
    	if (log.isTraceEnabled()) {
    		log.trace("getting certificateChain for alias:" + alias);
    	}
        return keyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
    	if (log.isTraceEnabled()) {
    		log.trace("getting client aliases for keyType:" + keyType);
    	}
        return keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias) {
    	if (log.isTraceEnabled()) {
    		log.trace("getting private key for alias:" + alias);
    	}
        return keyManager.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
    	if (log.isTraceEnabled()) {
    		log.trace("getting server aliases for keyType:" + keyType);
    	}
        return keyManager.getServerAliases(keyType, issuers);
    }

}
