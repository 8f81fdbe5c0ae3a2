// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends Exception {
    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
