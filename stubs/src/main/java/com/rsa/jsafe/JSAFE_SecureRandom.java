// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_SecureRandom {
    private SecureRandom random;

    private JSAFE_SecureRandom() throws NoSuchAlgorithmException {
        reset();
    }

    /** Only "SHA1Random" (JDK SHA1PRNG) is supported; the device name is ignored. */
    public static JSAFE_SecureRandom getInstance(String algorithm, String device)
            throws NoSuchAlgorithmException {
        if (!"SHA1Random".equals(algorithm)) {
            throw new NoSuchAlgorithmException("Unsupported random algorithm: " + algorithm);
        }
        return new JSAFE_SecureRandom();
    }

    // Draw once so SHA1PRNG seeds itself; a later setSeed then adds to that seed
    // instead of making the output depend on the caller's seed alone.
    private void reset() throws NoSuchAlgorithmException {
        random = SecureRandom.getInstance("SHA1PRNG");
        random.nextBytes(new byte[1]);
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    public void generateRandomBytes(byte[] output, int offset, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, output, offset, length);
    }

    /** Drops the generator state; the object stays usable with a fresh, self-seeded generator. */
    public void clearSensitiveData() {
        try {
            reset();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
