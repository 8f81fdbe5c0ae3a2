// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_PaddingException extends Exception {
    public JSAFE_PaddingException(String message) {
        super(message);
    }
}
