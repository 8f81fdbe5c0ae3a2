// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_InvalidKeyException extends Exception {
    public JSAFE_InvalidKeyException(String message) {
        super(message);
    }
}
