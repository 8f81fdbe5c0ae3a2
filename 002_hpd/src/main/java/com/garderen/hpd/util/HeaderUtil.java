package com.garderen.hpd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Header name constants plus HTTP date helpers. Times are milliseconds since 1970, in GMT.
 */
public class HeaderUtil {

    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LANGUAGE = "Content-Language";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String EXPIRES = "Expires";
    public static final String ETAG = "ETag";
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String IF_MATCH = "If-Match";
    public static final String CACHE_CONTROL = "Cache-Control";
    public static final String PRAGMA = "Pragma";
    public static final String COOKIE = "Cookie";
    public static final String COMMENT = "Comment";
    public static final String DOMAIN = "Domain";
    public static final String MAX_AGE = "max-age";
    public static final String PATH = "Path";
    public static final String SECURE = "Secure";
    public static final String VERSION = "Version";
    public static final String SET_COOKIE = "Set-cookie";
    public static final String USER_AGENT = "User-Agent";
    public static final String DATE = "Date";
    public static final String X_VGN_HPD_CACHED = "x-vgn-hpd-cached";
    public static final String X_VGN_HPD_REASON = "X-Vgn-Hpd-Reason";
    public static final String X_VGN_HPD_REGEN = "X-Vgn-HPD-Regen";
    public static final String X_VGN_HPD_REGEN_ID = "X-Vgn-HPD-Regen-Id";
    public static final String X_VGN_HPD_REGEN_SESSION_ATTRS = "X-Vgn-HPD-Regen-Session-Attrs";
    public static final String X_VGN_HPD_VARIATIONS_KEY = "X-Vgn-HPD-Variations-Key";
    public static final String X_VGN_HPD_SSI = "X-Vgn-HPD-SSI";
    public static final String VARY = "Vary";
    public static final String X_VGN_HPD_ORIGINAL_REQUEST_URI = "X-Vgn-HPD-Original-Request-URI";
    public static final String X_VGN_HPD_ORIGINAL_QUERY_STRING = "X-Vgn-HPD-Original-Query-String";
    public static final String X_VGN_HPD_REQUESTER = "X-Vgn-HPD-Requester";

    public static final String HTTP_1_1 = "HTTP/1.1";
    public static final String GET = "GET";
    public static final String NO_CACHE = "no-cache";
    public static final String NO_STORE = "no-store";

    /**
     * SimpleDateFormat keeps parse state in the instance and is not thread-safe, so each thread
     * gets its own set through formatCollectionTS.
     */
    private static class FormatCollection {
        /**
         * Locale.US is passed, so day and month names are in English. RFC 1123
         * example: "Sun, 06 Nov 1994 08:49:37 GMT".
         */
        SimpleDateFormat RFC1123Format = createFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        /**
         * RFC 850 example: "Sunday, 06-Nov-94 08:49:37 GMT". A two-digit year is placed within 80
         * years before and 20 after the current date.
         */
        SimpleDateFormat RFC850Format = createFormat("EEEE, dd-MMM-yy HH:mm:ss zzz");
        /**
         * asctime example: "Sun Nov  6 08:49:37 1994". It carries no zone, so the GMT zone set
         * below applies.
         */
        SimpleDateFormat AscDateFormat = createFormat("EEE MMM d HH:mm:ss yyyy");

        /**
         * Creates the formatter and assigns the GMT time zone.
         */
        private static SimpleDateFormat createFormat(String formatString) {
            SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.US);
            // Makes output end in GMT, and is the zone assumed when parsed text has none.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format;
        }
    }

    /**
     * initialValue runs once per thread, on its first get().
     */
    private static ThreadLocal formatCollectionTS = new ThreadLocal() {
        @Override
        protected synchronized Object initialValue() {
            return new FormatCollection();
        }
    };

    /**
     * Retrieve the 'RFC 1123' formatter that is local to this thread. One
     * per thread.
     *
     * @return A formatter capable of formatting dates per RFC 1123.
     */
    private static SimpleDateFormat getRFC1123Format() {
        return ((FormatCollection) formatCollectionTS.get()).RFC1123Format;
    }

    /**
     * Retrieve the 'RFC 850' formatter that is local to this thread. One
     * per thread.
     *
     * @return A formatter capable of formatting dates per RFC 850.
     */
    private static SimpleDateFormat getRFC850Format() {
        return ((FormatCollection) formatCollectionTS.get()).RFC850Format;
    }

    /**
     * Retrieve the ANSI C asc time formatter that is local to this thread. One
     * per thread.
     *
     * @return A formatter capable of formatting dates per ANSI C asc time
     *         string.
     */
    private static SimpleDateFormat getAscDateFormat() {
        return ((FormatCollection) formatCollectionTS.get()).AscDateFormat;
    }

    /**
     * Format the given date as an RFC 1123 date using the GMT timezone
     *
     * @param date The date to convert.
     * @return The properly formatted string.
     */
    public static String formatRFC1123Date(Date date) {
        return getRFC1123Format().format(date);
    }

    /**
     * Format the given date as an RFC 1123 date
     *
     * @param time The number of milliseconds since 1970
     * @return The properly formatted string.
     */
    public static String formatRFC1123Date(long time) {
        return getRFC1123Format().format(new Date(time));
    }

    /**
     * Parse an RFC 1123 date into its numeric time.
     *
     * @param value The (possibly UTC) date string to be parsed.
     * @return The number of milliseconds since 1970, or -1 if the parsing
     *         fails.
     */
    public static long parseRFC1123Date(String value) {
        return parseDate(getRFC1123Format(), value);
    }

    /**
     * Parse an RFC 850 date into its numeric time.
     *
     * @param value The (possibly UTC) date string to be parsed.
     * @return The number of milliseconds since 1970, or -1 if the parsing
     *         fails.
     */
    public static long parseRFC850Date(String value) {
        return parseDate(getRFC850Format(), value);
    }

    /**
     * Parse an ANSI C asc time date into its numeric time.
     *
     * @param value The (possibly UTC) date string to be parsed.
     * @return The number of milliseconds since 1970, or -1 if the parsing
     *         fails.
     */
    public static long parseAscDate(String value) {
        return parseDate(getAscDateFormat(), value);
    }

    /**
     * Parse any of the known HTTP date formats
     *
     * @param s The date-as-string to parse
     * @return The parsed date, or -1 if it can't be parsed.
     */
    public static long parseHttpDate(String s) {
        // Tries RFC 1123, then RFC 850, then asctime, and the first that parses wins. Text after a
        // matching date is ignored, since DateFormat.parse(String) need not use the whole string.
        // The -1 failure value is also the instant one millisecond before 1970.
        try {
            return getRFC1123Format().parse(s).getTime();
        }
        catch (ParseException ignore) {
        }

        try {
            return getRFC850Format().parse(s).getTime();
        }
        catch (ParseException ignore) {
        }

        try {
            return getAscDateFormat().parse(s).getTime();
        }
        catch (ParseException ignore) {
        }

        return -1;
    }

    /**
     * Parse an HTTP date string into its numeric time using the given formatter.
     *
     * @param formatter The formatter to use.
     * @param value     The (possibly UTC) date string to be parsed.
     * @return The number of milliseconds since 1970, or -1 if the parsing
     *         fails.
     */
    private static long parseDate(SimpleDateFormat formatter,
                                  String value) {
        // Returns -1 on failure, which cannot be told apart from that same instant.
        long returnValue;
        try {
            // try parsing using the specified format
            returnValue = formatter.parse(value).getTime();
        }
        catch (ParseException pe) {
            returnValue = -1;
        }
        return returnValue;
    }

    /**
     * Builds a quoted entity tag from the modified time and secondaryAddress. The low 20 bits of
     * the time move up 24 bits, and time >> 20 is added. Time 1 gives hex 1000000, so the tag is
     * "1000000-" plus secondaryAddress; time 0x100000 gives "1-" plus secondaryAddress.
     */
    public static String formatEntityTag(Date lastModDate, String secondaryAddress) {
        long time = lastModDate.getTime();
        return '"'
                + Long.toHexString(((time & 0x000FFFFF) << 24) + (time >> 20))
                + '-'
                + secondaryAddress
                + '"';
    }
}
