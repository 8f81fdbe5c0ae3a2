// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_InputException extends Exception {
    public JSAFE_InputException(String message) {
        super(message);
    }
}
