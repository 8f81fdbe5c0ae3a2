package com.garderen.hpd.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import static com.garderen.hpd.util.HeaderUtil.CACHE_CONTROL;
import static com.garderen.hpd.util.HeaderUtil.CONTENT_ENCODING;
import static com.garderen.hpd.util.HeaderUtil.CONTENT_LENGTH;
import static com.garderen.hpd.util.HeaderUtil.CONTENT_TYPE;
import static com.garderen.hpd.util.HeaderUtil.ETAG;
import static com.garderen.hpd.util.HeaderUtil.EXPIRES;
import static com.garderen.hpd.util.HeaderUtil.LAST_MODIFIED;
import static com.garderen.hpd.util.HeaderUtil.NO_CACHE;
import static com.garderen.hpd.util.HeaderUtil.NO_STORE;
import static com.garderen.hpd.util.HeaderUtil.PRAGMA;
import static com.garderen.hpd.util.HeaderUtil.VARY;
import static com.garderen.hpd.util.HeaderUtil.formatRFC1123Date;
import static com.garderen.hpd.util.HeaderUtil.parseHttpDate;

/**
 * Holds the HTTP headers set on a response, and keeps track of the
 * values of the headers that matter for caching (Last-Modified, ETag,
 * Expires, Content-*, Cache-Control, Pragma and Vary).<br>
 * <br>
 * Instances of this class are not thread-safe.
 */
public class HeaderMap implements Serializable {

    /////////////////
    // HEADER VALS //
    /////////////////

    private static final long serialVersionUID = 20071218;

    /**
     * Each header name lives in at most one of these two maps through this class's methods:
     * setting a name drops it from addedHeaders, and adding to a name already in setHeaders
     * appends to that entry instead. Both maps match names regardless of case.
     */
    private CaseInsensitiveMap<String> setHeaders = new CaseInsensitiveMap<String>();
    private CaseInsensitiveMap<String> addedHeaders = new CaseInsensitiveMap<String>();
    private String contentType;
    private String contentEncoding;
    private long contentLength;
    private String etag;
    /**
     * -1 means no Last-Modified value. parseHttpDate also returns -1 for an unreadable date, so
     * lastModifiedSet is kept separately. True with -1 means a header was given but could not be
     * parsed.
     */
    private long lastModified = -1;
    private boolean lastModifiedSet = false;
    /**
     * Set to -1 by the constructor, and to -1 again when an Expires header cannot be parsed.
     */
    private long expires;
    private boolean cacheable;  // false once Cache-Control or Pragma forbid caching
    private String varyHeader;   // e.g. "accept-encoding" or "*"

    public HeaderMap() {
        etag = null;
        expires = -1;
        contentType = null;
        contentEncoding = null;
        contentLength = -1;
        cacheable = true;
        varyHeader = null;
    }

    //////////////////////
    // PUBLIC INTERFACE //
    //////////////////////


    /**
     * Saves the contents of this header map to a file
     */
    public void save(File file) throws IOException {

        OutputStream os = null;

        try {

            os = new BufferedOutputStream(new FileOutputStream(file));
            save(os);

        } finally {

            // Runs even when writing fails; a close error never replaces the write error.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Saves the contents of this header map to an output stream
     */
    public void save(OutputStream os) throws IOException {

        PropertyWriter pw = null;
        try {
            pw = new PropertyWriter(os);
            // Property names are the field names. Values still at their -1 or null default are not
            // written, since restore() starts from a new HeaderMap that already holds them.
            if (setHeaders != null) {
                pw.print("setHeaders", setHeaders);
            }
            if (addedHeaders != null) {
                pw.print("addedHeaders", addedHeaders);
            }
            if (lastModified != -1) {
                pw.print("lastModified", lastModified);
            }
            // A boolean has no unset value, so both flags are always written.
            pw.print("lastModifiedSet", lastModifiedSet);
            if (etag != null) {
                pw.print("etag", etag);
            }
            if (expires != -1) {
                pw.print("expires", expires);
            }
            if (contentType != null) {
                pw.print("contentType", contentType);
            }
            if (contentEncoding != null) {
                pw.print("contentEncoding", contentEncoding);
            }
            if (contentLength != -1) {
                pw.print("contentLength", contentLength);
            }
            pw.print("cacheable", cacheable);
            if (varyHeader != null) {
                pw.print("varyHeader", varyHeader);
            }
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

    }

    /**
     * Restores the header map from a file
     */
    public static HeaderMap restore(File file) throws IOException, ParseException {

        HeaderMap headerMap = new HeaderMap();
        // The handler builds maps as CaseInsensitiveMap, so restored header maps still match names
        // regardless of case.
        PropertyReader.readProperties(new HeaderMapReaderHandler(headerMap), file);

        return headerMap;
    }

    /**
     * Sets the specified header with the specified headerVal, overwriting any matching header.
     */
    public void setHeader(String headerName, String headerVal) {

        // Tracked values are updated before storing. A Content-Length that Long.parseLong rejects
        // throws NumberFormatException, and nothing is stored.
        checkForSpecialHeader(headerName, headerVal);
        internalSetHeader(headerName, headerVal);
    }

    /**
     * Adds the specified header to the end of the set.
     */
    public void addHeader(String headerName, String headerVal) {

        // The tracked value takes only the newest value, while the stored header keeps all values
        // comma-joined. Adding two ETags leaves getEtag() with the second.
        checkForSpecialHeader(headerName, headerVal);
        internalAddHeader(headerName, headerVal);

    }

    /**
     * Removes the named header from both the set and the added headers.
     */
    public void removeTransientHeader(String headerName) {

        // Only the stored headers go. Tracked values such as etag, contentLength or cacheable keep
        // what they were set to.
        setHeaders.remove(headerName);
        addedHeaders.remove(headerName);
    }

    /**
     * Drops every header and the values tracked from them, as a response reset does. The Vary
     * names recorded through addVaryHeader stay, since the caching context's variations set them.
     */
    public void clear() {
        setHeaders.clear();
        addedHeaders.clear();
        contentType = null;
        contentEncoding = null;
        contentLength = -1;
        etag = null;
        lastModified = -1;
        lastModifiedSet = false;
        expires = -1;
        cacheable = true;
    }

    /**
     * Sets the specified header with the specified date, formatted as an
     * RFC 1123 date.
     *
     * @see HeaderUtil#formatRFC1123Date(long)
     */
    public void setDateHeader(String headerName, long headerVal) {

        // The long is kept as given for Last-Modified and Expires; only the header text goes
        // through formatRFC1123Date.
        checkForSpecialDateHeader(headerName, headerVal);
        internalSetHeader(headerName, formatRFC1123Date(headerVal));
    }

    /**
     * Adds the specified date, formatted as an RFC 1123 date, to the end of
     * the (possibly comma-separated) value list of the header.
     *
     * @see HeaderUtil#formatRFC1123Date(long)
     */
    public void addDateHeader(String headerName, long headerVal) {

        checkForSpecialDateHeader(headerName, headerVal);
        internalAddHeader(headerName, formatRFC1123Date(headerVal));
    }

    /**
     * Sets the specified header with the specified int.  If the key is
     * <code>Content-Length</code> then its value is also saved as the content length.
     */
    public void setIntHeader(String headerName, int headerVal) {

        checkForSpecialIntHeader(headerName, headerVal);
        internalSetHeader(headerName, Integer.toString(headerVal));
    }

    /**
     * Adds the specified int to the end of the (possibly comma-separated) value
     * list of the header.  If the key is <code>Content-Length</code> then its
     * value is also saved as the content length.
     */
    public void addIntHeader(String headerName, int headerVal) {

        checkForSpecialIntHeader(headerName, headerVal);
        internalAddHeader(headerName, Integer.toString(headerVal));
    }

    /**
     * Records a header name for the Vary header; it is sent to the response
     * by the emitPendingHeaders() call.
     */
    public void addVaryHeader(String headerName) {

        // Names are lowercased and appended without checking for repeats. "*" wins: adding it
        // replaces the list, and after it nothing else is added. E.g. "Accept-Encoding",
        // "User-Agent", then "*" gives "accept-encoding", then "accept-encoding,user-agent", then
        // "*".
        headerName = headerName.toLowerCase();

        if (varyHeader == null) {
            varyHeader = headerName;
        } else if (headerName.equals("*")) {
            varyHeader = headerName;
        } else if (!varyHeader.equals("*")) {
            varyHeader = varyHeader + "," + headerName;
        }
    }

    /**
     * Returns the headers this response has been set with
     */
    public Map<String, String> getSetHeaders() {
        // This is the live map, not a copy; changes made through it skip the tracked values.
        return setHeaders;
    }

    /**
     * Returns the current value that has been set for the 'Content-Encoding' HTTP header.
     */
    public String getContentEncoding() {
        return contentEncoding;
    }

    /**
     * Returns the current value that has been set for the 'Content-Type' HTTP header.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the value for the 'Content-Length' HTTP header.
     */
    public long getContentLength() {
        return contentLength;
    }

    /**
     * Returns the value for the Etag HTTP header.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Returns the value for the Last-Modified HTTP header, or -1 if never set.
     *
     * @see #hasLastModified()
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * Returns the value for the Expires HTTP header.
     */
    public long getExpires() {
        return expires;
    }

    /**
     * Returns true if a value was provided for the Last-Modified date.
     */
    public boolean hasLastModified() {
        return lastModifiedSet;
    }

    /**
     * Returns false if the cache-control or pragma headers indicate that this response shouldn't be cached; otherwise true.
     */
    public boolean isCacheable() {
        return cacheable;
    }

    /**
     * Emits the cached header values to the servlet response. Not Thread-safe.
     */
    public void emitCachedHeaders(HttpServletResponse response) {
        // send cached headers
        if (setHeaders != null) {
            for (Map.Entry<String, String> entry : setHeaders.entrySet()) {
                // Set headers replace whatever the response already has for that name; added
                // headers are appended to it.
                response.setHeader(entry.getKey(), entry.getValue());
            }
        }
        if (addedHeaders != null) {
            for (Map.Entry<String, String> entry : addedHeaders.entrySet()) {
                response.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Emits the pending Vary header to the response and records it in this
     * header map. Not Thread-safe.
     */
    public void emitPendingHeaders(HttpServletResponse response) {

        if (varyHeader != null) {
            // "*" replaces any Vary already on the response, while a list is appended so earlier
            // Vary values stay. varyHeader itself is not cleared here.
            if (varyHeader.equals("*")) {
                response.setHeader("Vary", "*");
                internalSetHeader("Vary", "*");
            } else {
                response.addHeader("Vary", varyHeader);
                internalAddHeader("Vary", varyHeader);
            }
        }
    }

    ////////////////////////
    // PRIVATE PROCESSING //
    ////////////////////////


    private void internalSetHeader(String headerName, String headerVal) {
        setHeaders.put(headerName, headerVal);
        // now delete any 'added' headers
        addedHeaders.remove(headerName);
    }

    private void internalAddHeader(String headerName, String headerVal) {
        // If the header had already been set, then we commatise it
        // and COMMA-separate the new value and put it back into the setHeaders
        if (setHeaders.containsKey(headerName)) {
            String currentVal = setHeaders.get(headerName);
            // E.g. "Cache-Control: private" and then adding "no-transform" gives "private,
            // no-transform".
            setHeaders.put(headerName, currentVal + ", " + headerVal);
        }
        // Otherwise we just add or commatise the extra header into
        // the addedHeaders structure
        else {
            String currentVal = addedHeaders.get(headerName);
            addedHeaders.put(headerName, (currentVal == null ? headerVal : (currentVal + ", " + headerVal)));
        }
    }

    private void checkForSpecialHeader(String headerName, String headerVal) {

        if (headerName.equalsIgnoreCase(LAST_MODIFIED)) {
            lastModified = parseHttpDate(headerVal);
            lastModifiedSet = true;
        } else if (headerName.equalsIgnoreCase(ETAG)) {
            etag = headerVal;
        } else if (headerName.equalsIgnoreCase(EXPIRES)) {
            expires = parseHttpDate(headerVal);
        } else if (headerName.equalsIgnoreCase(CONTENT_TYPE)) {
            contentType = headerVal;
        } else if (headerName.equalsIgnoreCase(CONTENT_ENCODING)) {
            contentEncoding = headerVal;
        } else if (headerName.equalsIgnoreCase(CONTENT_LENGTH)) {
            // Throws NumberFormatException for a non-numeric value, whereas an unparseable
            // Last-Modified or Expires just yields -1.
            contentLength = Long.parseLong(headerVal);
        } else if (headerName.equalsIgnoreCase(CACHE_CONTROL)
                && (hasDirective(headerVal, NO_CACHE)
                || hasDirective(headerVal, NO_STORE))) {
            cacheable = false;
        } else if (headerName.equalsIgnoreCase(PRAGMA)
                && hasDirective(headerVal, NO_CACHE)) {
            cacheable = false;
        } else if (headerName.equalsIgnoreCase(VARY) && headerVal.equals("*")) {
            varyHeader = "*";
        }
    }

    private static boolean hasDirective(String headerVal, String directive) {
        for (String part : headerVal.split(",")) {
            if (part.trim().equalsIgnoreCase(directive)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dates arrive as milliseconds, so no parsing is needed and no -1 can come from a bad string.
     */
    private void checkForSpecialDateHeader(String headerName, long headerVal) {
        if (headerName.equalsIgnoreCase(LAST_MODIFIED)) {
            lastModified = headerVal;
            lastModifiedSet = true;
        } else if (headerName.equalsIgnoreCase(EXPIRES)) {
            expires = headerVal;
        }
    }

    /**
     * The int widens to long and is stored as is, so a -1 reads back as no length.
     */
    private void checkForSpecialIntHeader(String headerName, int headerVal) {
        if (headerName.equalsIgnoreCase(CONTENT_LENGTH)) {
            contentLength = headerVal;
        }
    }

    private static class HeaderMapReaderHandler extends PropertyReaderHandler {

        public HeaderMapReaderHandler(Object target) {
            super(target);
        }

        public HeaderMapReaderHandler(Object target, boolean verbose) {
            super(target, verbose);
        }

        /**
         * Maps created while reading are CaseInsensitiveMap instances, matching the type of the
         * header fields.
         */
        @SuppressWarnings("unchecked") // RawTypes
        @Override
        protected Map newMap() {
            return new CaseInsensitiveMap();
        }
    }

    /**
     * Compares every field, including the -1 sentinels and both flags. An unparsed date and a
     * missing one differ only by lastModifiedSet.
     */
    @Override
    public boolean equals(Object other) {

        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        HeaderMap headerMap = (HeaderMap) other;

        if (cacheable != headerMap.cacheable) return false;
        if (contentLength != headerMap.contentLength) return false;
        if (expires != headerMap.expires) return false;
        if (lastModified != headerMap.lastModified) return false;
        if (lastModifiedSet != headerMap.lastModifiedSet) return false;
        if (!addedHeaders.equals(headerMap.addedHeaders)) return false;
        if (contentEncoding != null ? !contentEncoding.equals(headerMap.contentEncoding) : headerMap.contentEncoding != null)
            return false;
        if (contentType != null ? !contentType.equals(headerMap.contentType) : headerMap.contentType != null)
            return false;
        if (etag != null ? !etag.equals(headerMap.etag) : headerMap.etag != null) return false;
        if (!setHeaders.equals(headerMap.setHeaders)) return false;
        if (varyHeader != null ? !varyHeader.equals(headerMap.varyHeader) : headerMap.varyHeader != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping the two consistent.
        int result = setHeaders.hashCode();
        result = 29 * result + addedHeaders.hashCode();
        result = 29 * result + (contentType != null ? contentType.hashCode() : 0);
        result = 29 * result + (contentEncoding != null ? contentEncoding.hashCode() : 0);
        // Folds the long into an int as Long.hashCode does: high 32 bits XOR low 32 bits.
        result = 29 * result + (int) (contentLength ^ (contentLength >>> 32));
        result = 29 * result + (etag != null ? etag.hashCode() : 0);
        result = 29 * result + (int) (lastModified ^ (lastModified >>> 32));
        result = 29 * result + (lastModifiedSet ? 1 : 0);
        result = 29 * result + (int) (expires ^ (expires >>> 32));
        result = 29 * result + (cacheable ? 1 : 0);
        result = 29 * result + (varyHeader != null ? varyHeader.hashCode() : 0);
        return result;
    }
}
