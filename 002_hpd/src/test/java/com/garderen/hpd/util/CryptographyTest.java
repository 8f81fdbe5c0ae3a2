/*
 * Round-trips data through the two password-based forms of Cryptography: PB_Encrypt and
 * PB_Decrypt, which fill caller-supplied buffers and report lengths through MutableInteger, and
 * PB_EncryptEncode and PB_DecodeDecrypt, which turn a string into encoded text and back. Each test
 * passes only if the original bytes or string come back unchanged.
 */
package com.garderen.hpd.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptographyTest {
    private static final String PASSWORD = "test-only-password";

    @Test
    public void pbEncryptThenPbDecryptGivesBackTheData() {
        byte[] data = "page cache payload, 39 bytes long.....".getBytes(StandardCharsets.UTF_8);
        // The same salt array is handed to both the encrypt and the decrypt call.
        byte[] salt = new byte[Cryptography.SALT_LENGTH];

        // The buffer leaves PAD_LENGTH spare bytes for the padding that encryption adds;
        // encryptedLen reports how many bytes were actually written.
        byte[] encrypted = new byte[data.length + Cryptography.PAD_LENGTH];
        MutableInteger encryptedLen = new MutableInteger();
        assertEquals(Cryptography.NoError, Cryptography.PB_Encrypt(PASSWORD, data, encrypted, encryptedLen, salt));

        // Only the reported bytes are ciphertext, so the unused tail of the buffer is cut off
        // before decrypting.
        byte[] cipherText = Arrays.copyOf(encrypted, encryptedLen.getValue());
        // Plaintext is never longer than its ciphertext, so this size is enough, and decryptedLen
        // marks the real end.
        byte[] decrypted = new byte[cipherText.length];
        MutableInteger decryptedLen = new MutableInteger();
        assertEquals(Cryptography.NoError, Cryptography.PB_Decrypt(PASSWORD, cipherText, decrypted, decryptedLen, salt));

        assertArrayEquals(data, Arrays.copyOf(decrypted, decryptedLen.getValue()));
    }

    @Test
    public void encryptEncodeThenDecodeDecryptGivesBackTheToken() throws Exception {
        String token = "user=alice;expires=1700000000";
        String encoded = Cryptography.PB_EncryptEncode(token, PASSWORD);
        assertEquals(token, Cryptography.PB_DecodeDecrypt(encoded.getBytes(StandardCharsets.US_ASCII), PASSWORD));
    }
}
