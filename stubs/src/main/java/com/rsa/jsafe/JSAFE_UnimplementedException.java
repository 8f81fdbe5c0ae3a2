// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends Exception {
    public JSAFE_UnimplementedException(String message) {
        super(message);
    }
}
