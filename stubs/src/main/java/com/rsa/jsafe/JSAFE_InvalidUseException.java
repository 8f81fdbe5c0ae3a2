// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception {
    public JSAFE_InvalidUseException(String message) {
        super(message);
    }
}
