// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

import java.util.Arrays;

/** A password key, as handed out by JSAFE_SymmetricCipher.getBlankKey(). */
public class JSAFE_SecretKey {
    private char[] password;

    JSAFE_SecretKey() {
    }

    public void setPassword(char[] chars, int offset, int length) throws JSAFE_InvalidParameterException {
        if (chars == null || offset < 0 || length < 0 || offset + length > chars.length) {
            throw new JSAFE_InvalidParameterException("Invalid password range");
        }
        clearSensitiveData();
        password = Arrays.copyOfRange(chars, offset, offset + length);
    }

    char[] getPassword() {
        return password;
    }

    public void clearSensitiveData() {
        if (password != null) {
            Arrays.fill(password, '\0');
            password = null;
        }
    }
}
