// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_IVException extends Exception {
    public JSAFE_IVException(String message) {
        super(message);
    }
}
