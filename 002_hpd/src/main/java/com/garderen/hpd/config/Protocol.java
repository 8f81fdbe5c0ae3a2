/*
 * Names the two URL schemes and converts between them, their lowercase strings and a secure flag.
 */
package com.garderen.hpd.config;

public enum Protocol {
    HTTP("http"),
    HTTPS("https");

    private final String protocol;
    private Protocol(String v) { protocol = v; }
    @Override
    public String toString() { return protocol; }

    /**
     * Matching is exact and case-sensitive, so "HTTP" is rejected with IllegalArgumentException.
     */
    public static Protocol fromValue(String v) {
        for (Protocol c : Protocol.values()) {
            if (c.toString().equals(v)) return c;
        }
        throw new IllegalArgumentException(v.toString());
    }

    public static String toString(boolean secure) {
        return secure ? Protocol.HTTPS.toString() : Protocol.HTTP.toString();
    }
}
