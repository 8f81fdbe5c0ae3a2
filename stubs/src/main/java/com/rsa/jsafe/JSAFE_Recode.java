// Stand-in for the missing RSA JSAFE library, written from its callers (Cryptography).
package com.rsa.jsafe;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * "Base64-76": MIME Base64 with 76-character lines (device name ignored).
 * Input is collected by the update calls (which write nothing and return 0)
 * and converted in one go by the final call.
 */
public class JSAFE_Recode {
    private ByteArrayOutputStream pending;
    private boolean encoding;

    private JSAFE_Recode() {
    }

    public static JSAFE_Recode getInstance(String transformation, String device)
            throws JSAFE_UnimplementedException {
        if (!"Base64-76".equals(transformation)) {
            throw new JSAFE_UnimplementedException("Unsupported transformation: " + transformation);
        }
        return new JSAFE_Recode();
    }

    public void encodeInit() {
        pending = new ByteArrayOutputStream();
        encoding = true;
    }

    public void decodeInit() {
        pending = new ByteArrayOutputStream();
        encoding = false;
    }

    public int encodeUpdate(byte[] input, int offset, int length, byte[] output, int outOffset)
            throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException {
        return collect(true, input, offset, length);
    }

    public int decodeUpdate(byte[] input, int offset, int length, byte[] output, int outOffset)
            throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException {
        return collect(false, input, offset, length);
    }

    public int encodeFinal(byte[] output, int outOffset) throws JSAFE_InvalidUseException {
        checkState(true);
        byte[] result = Base64.getMimeEncoder().encode(pending.toByteArray());
        return finish(result, output, outOffset);
    }

    public int decodeFinal(byte[] output, int outOffset) throws JSAFE_InvalidUseException, JSAFE_InputException {
        checkState(false);
        byte[] result;
        try {
            result = Base64.getMimeDecoder().decode(pending.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new JSAFE_InputException(e.getMessage());
        }
        return finish(result, output, outOffset);
    }

    public void clearSensitiveData() {
        pending = null;
    }

    private void checkState(boolean encode) throws JSAFE_InvalidUseException {
        if (pending == null || encoding != encode) {
            throw new JSAFE_InvalidUseException("Recode not initialized for " + (encode ? "encoding" : "decoding"));
        }
    }

    private int collect(boolean encode, byte[] input, int offset, int length)
            throws JSAFE_InvalidUseException, JSAFE_InvalidParameterException {
        checkState(encode);
        if (input == null || offset < 0 || length < 0 || offset + length > input.length) {
            throw new JSAFE_InvalidParameterException("Invalid input range");
        }
        pending.write(input, offset, length);
        return 0;
    }

    private int finish(byte[] result, byte[] output, int outOffset) throws JSAFE_InvalidUseException {
        pending = null;
        if (output == null || outOffset < 0 || outOffset + result.length > output.length) {
            throw new JSAFE_InvalidUseException("Output buffer too small");
        }
        System.arraycopy(result, 0, output, outOffset, result.length);
        return result.length;
    }
}
