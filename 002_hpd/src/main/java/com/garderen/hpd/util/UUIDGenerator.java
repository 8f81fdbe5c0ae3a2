package com.garderen.hpd.util;

import java.util.UUID;

/**
 * Generates unique identifiers: 36 characters, with no quotes, so they may stand in SQL literals.
 */
public final class UUIDGenerator
{
    public static String getUUID()
    {
        return UUID.randomUUID().toString();
    }
}
