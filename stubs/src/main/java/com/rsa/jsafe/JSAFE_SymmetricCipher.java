// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based ciphers. Supported algorithms (the device name is ignored):
 * "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-10-3": PKCS#12 PBE, SHA-1, three-key 3DES-CBC, 10 iterations;
 * "PBE/SHA1/DES/CBC/PKCS5PBE-5-64": PKCS#5 v1 (PBKDF1, SHA-1, 5 iterations), DES-CBC.
 */
public class JSAFE_SymmetricCipher {
    private static final String PKCS12_3DES = "PBE/SHA1/3DES_EDE/CBC/PKCS12V1PBE-10-3";
    private static final String PKCS5_DES = "PBE/SHA1/DES/CBC/PKCS5PBE-5-64";

    private final boolean pkcs12;
    private byte[] salt;
    private Cipher cipher;

    private JSAFE_SymmetricCipher(boolean pkcs12) {
        this.pkcs12 = pkcs12;
    }

    public static JSAFE_SymmetricCipher getInstance(String algorithm, String device)
            throws JSAFE_UnimplementedException {
        if (PKCS12_3DES.equals(algorithm)) {
            return new JSAFE_SymmetricCipher(true);
        }
        if (PKCS5_DES.equals(algorithm)) {
            return new JSAFE_SymmetricCipher(false);
        }
        throw new JSAFE_UnimplementedException("Unsupported cipher algorithm: " + algorithm);
    }

    public void setSalt(byte[] bytes, int offset, int length) throws JSAFE_InvalidParameterException {
        if (bytes == null || offset < 0 || length <= 0 || offset + length > bytes.length) {
            throw new JSAFE_InvalidParameterException("Invalid salt range");
        }
        salt = Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public JSAFE_SecretKey getBlankKey() {
        return new JSAFE_SecretKey();
    }

    public void encryptInit(JSAFE_SecretKey key) throws JSAFE_InvalidKeyException,
            JSAFE_InvalidParameterException, JSAFE_IVException, JSAFE_InvalidUseException {
        init(Cipher.ENCRYPT_MODE, key);
    }

    public void decryptInit(JSAFE_SecretKey key) throws JSAFE_InvalidKeyException,
            JSAFE_InvalidParameterException, JSAFE_IVException, JSAFE_InvalidUseException {
        init(Cipher.DECRYPT_MODE, key);
    }

    public int encryptUpdate(byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
            throws JSAFE_InvalidUseException {
        return update(input, inOffset, inLength, output, outOffset);
    }

    public int decryptUpdate(byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
            throws JSAFE_InvalidUseException {
        return update(input, inOffset, inLength, output, outOffset);
    }

    public int encryptFinal(byte[] output, int outOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        return doFinal(output, outOffset);
    }

    public int decryptFinal(byte[] output, int outOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        return doFinal(output, outOffset);
    }

    public void clearSensitiveData() {
        if (salt != null) {
            Arrays.fill(salt, (byte) 0);
            salt = null;
        }
        cipher = null;
    }

    private void init(int mode, JSAFE_SecretKey key) throws JSAFE_InvalidKeyException,
            JSAFE_InvalidParameterException, JSAFE_IVException, JSAFE_InvalidUseException {
        if (key == null || key.getPassword() == null) {
            throw new JSAFE_InvalidKeyException("No password set on the key");
        }
        if (salt == null) {
            throw new JSAFE_InvalidParameterException("No salt set");
        }
        try {
            if (pkcs12) {
                PBEKeySpec spec = new PBEKeySpec(key.getPassword());
                SecretKey pbeKey = SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(spec);
                spec.clearPassword();
                cipher = Cipher.getInstance("PBEWithSHA1AndDESede");
                cipher.init(mode, pbeKey, new PBEParameterSpec(salt, 10));
            } else {
                byte[] derived = pbkdf1(key.getPassword(), salt, 5);
                SecretKeySpec desKey = new SecretKeySpec(derived, 0, 8, "DES");
                IvParameterSpec iv = new IvParameterSpec(derived, 8, 8);
                Arrays.fill(derived, (byte) 0);
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                cipher.init(mode, desKey, iv);
            }
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_IVException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new JSAFE_InvalidUseException(e.getMessage());
        }
    }

    // PKCS#5 v1 PBKDF1 with SHA-1: T1 = SHA1(P || S), Ti = SHA1(Ti-1); returns Tc (20 bytes).
    // The password chars are taken as UTF-8 bytes.
    private static byte[] pbkdf1(char[] password, byte[] salt, int iterations) throws GeneralSecurityException {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] p = new byte[encoded.remaining()];
        encoded.get(p);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(p);
        sha1.update(salt);
        byte[] t = sha1.digest();
        for (int i = 1; i < iterations; i++) {
            t = sha1.digest(t);
        }
        Arrays.fill(p, (byte) 0);
        return t;
    }

    private int update(byte[] input, int inOffset, int inLength, byte[] output, int outOffset)
            throws JSAFE_InvalidUseException {
        if (cipher == null) {
            throw new JSAFE_InvalidUseException("Cipher not initialized");
        }
        return copyOut(cipher.update(input, inOffset, inLength), output, outOffset);
    }

    private int doFinal(byte[] output, int outOffset)
            throws JSAFE_InvalidUseException, JSAFE_InputException, JSAFE_PaddingException {
        if (cipher == null) {
            throw new JSAFE_InvalidUseException("Cipher not initialized");
        }
        try {
            return copyOut(cipher.doFinal(), output, outOffset);
        } catch (IllegalBlockSizeException e) {
            throw new JSAFE_InputException(e.getMessage());
        } catch (BadPaddingException e) {
            throw new JSAFE_PaddingException(e.getMessage());
        }
    }

    private static int copyOut(byte[] result, byte[] output, int outOffset) throws JSAFE_InvalidUseException {
        if (result == null) {
            return 0;
        }
        if (output == null || outOffset < 0 || outOffset + result.length > output.length) {
            throw new JSAFE_InvalidUseException("Output buffer too small");
        }
        System.arraycopy(result, 0, output, outOffset, result.length);
        return result.length;
    }
}
