package com.garderen.hpd.util;

import java.util.Random;
import java.util.UUID;

/**
 * Utility class for generating UUIDs.
 *
 * The UUID class is provided to generate weakly-correlated time-based (version 1 style)
 * identifiers whose node part is filled with random bytes instead of a MAC address.
 */
public final class UUIDFactory
{
    /** The string length of a textual value of a fully composed UUID **/
    public static final int UUID_STRLEN = 36;
    private static final Random random = new Random(System.currentTimeMillis());
    private static final long kClockOffset = 122192928000000000L; // 0x1B21DD213814000L;
    private static final String kHexChars = "0123456789abcdefABCDEF";
    private static final long kClockMultiplierL = 10000L;

    /**
     * Factory method to extract the time long from a UUID.
     *
     * @param uuid The UUID from which to extract time from.
     * @return The time the uuid.
     * @throws UnsupportedOperationException if the UUID is not time-based.
     */
    public static long getUTCTime(UUID uuid) throws UnsupportedOperationException
    {
        return (uuid.timestamp() - kClockOffset) / kClockMultiplierL;
    }

    /**
     * Builds a time-based UUID from the given millisecond time, with a random
     * clock sequence and node part. Uniqueness is not guaranteed.
     *
     * @param time the time in milliseconds
     * @return the time-based UUID
     */
    public static UUID getWeakTimeBasedUUID(long time)
    {
        byte[] contents = new byte[16];
        long clockL = time * kClockMultiplierL;
        clockL += kClockOffset;
        int clockHi = (int) (clockL >>> 32);
        int clockLo = (int) clockL;
        contents[6] = (byte) (clockHi >>> 24);
        contents[7] = (byte) (clockHi >>> 16);
        contents[4] = (byte) (clockHi >>> 8);
        contents[5] = (byte) clockHi;
        contents[0] = (byte) (clockLo >>> 24);
        contents[1] = (byte) (clockLo >>> 16);
        contents[2] = (byte) (clockLo >>> 8);
        contents[3] = (byte) clockLo;
        contents[6] &= 0xF;
        contents[6] |= 0x10;
        byte[] randomBytes = getRandomBytes(8);
        System.arraycopy(randomBytes, 0, contents, 8, 8);
        contents[8] &= 0x3f;
        contents[8] |= 0xffffff80;
        contents[10] |= 1;
        return UUID.fromString(getUUIDStr(contents));
    }

    /**
     * Returns a UUID hex textual representation.
     *
     * @param uuid The UUID which to extract the string.
     * @return The string-ified UUID.
     */
    private static String getUUIDStr(byte[] uuid)
    {
        StringBuilder b = new StringBuilder(UUID_STRLEN);
        for (int i = 0; i < 16; i++)
        {
            switch (i)
            {
                case 4:
                case 6:
                case 8:
                case 10:
                {
                    b.append('-');
                }
                default:
                {
                    int hex = uuid[i] & 0xFF;
                    b.append(kHexChars.charAt(hex >> 4));
                    b.append(kHexChars.charAt(hex & 0x0F));
                    break;
                }
            }
        }
        return b.toString();
    }

    /**
     * Obtain a byte[] of random bytes.
     *
     * @param size The size of the byte[].
     * @return The byte array consisting of the random values.
     */
    private static byte[] getRandomBytes(int size)
    {
        byte[] randomVariant = new byte[size];
        random.nextBytes(randomVariant);
        return randomVariant;
    }
}
