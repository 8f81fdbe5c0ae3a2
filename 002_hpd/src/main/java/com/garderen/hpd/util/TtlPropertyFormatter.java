/*
 * Renders a Long time-to-live as text: 0 gives "none", -1 "unlimited", other values the number,
 * non-Long "???".
 */
package com.garderen.hpd.util;

public class TtlPropertyFormatter implements PropertyFormatter
{
    public String getAsText(Object val)
    {
        if (!(val instanceof Long)) return "???";
        Long ttl = (Long) val;
        if (ttl == 0l) return "none";
        if (ttl == -1l) return "unlimited";
        return ttl.toString();
    }
}
