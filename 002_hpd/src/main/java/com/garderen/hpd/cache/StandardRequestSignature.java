/*
 * Describes one cacheable request as a base URI plus optional variations: header values, the query
 * string, cookie values, whether headers or cookies are present, and session attribute values.
 * From that description it derives cache addresses, a regeneration fetch and property files.
 * Variation names come from a key file or the add methods, and values come from a request or a
 * values file. getVariationsKey joins names and values into one string that getSecondaryAddress
 * passes to StandardCacheAddress. getTemplate drops the values, signatureForRequest fills a fresh
 * copy from another request, and getTemplateHash hashes the URI and names only.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.util.CookieUtil;
import com.garderen.hpd.util.PropertyReader;
import com.garderen.hpd.util.PropertyReaderHandler;
import com.garderen.hpd.util.PropertyWriter;
import com.garderen.hpd.util.RequestUtil;
import com.garderen.hpd.util.StringUtil;
import com.garderen.hpd.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Serializable: the URIs, name sets and value maps are written with the object, while cookieNames
 * and the lazily built key, addresses and template hash are transient, so they start null after
 * reading back and are rebuilt on first use.
 */
public class StandardRequestSignature
    implements RequestSignature, Serializable {
    private static final long serialVersionUID = 20080812;
    private static final Logger log = Logger.getLogger(StandardRequestSignature.class);
    
    /**
     * True only for copies made by getTemplate; equals checks it first, so a template never
     * matches a filled signature even with identical names.
     */
    private boolean isTemplate;
    /**
     * Both URIs come from RequestUtil: the base URI feeds the cache addresses and the template
     * hash, the regen URI is the path getMethod fetches.
     */
    private String cacheAddressBaseUri;
    private String regenUri;
    private SortedSet<String> headerNames;
    /**
     * Keyed by header name; a HashMap, so its own iteration order is unsorted, which is why
     * getVariationsKey walks the sorted headerNames whenever they exist.
     */
    private Map<String, String> headerValues;
    /**
     * False from the request constructor; set by addQueryStringVariation or by a loaded file, and
     * it gates whether the base query string counts in equals and in the key.
     */
    private boolean hasQueryString;
    private String cacheAddressBaseQueryString;
    private String regenQueryString;
    /**
     * Filled only by the property reader from a key file that lists bare cookie names;
     * loadVariationInfo turns them into descriptors with a null default.
     */
    private transient SortedSet<String> cookieNames;
    private SortedMap<String, String> cookieValues;
    /**
     * Each descriptor pairs a cookie name with the default used when a request lacks that cookie.
     */
    private SortedSet<CookieVariationDescriptor> cookieVariations;
    private SortedSet<String> headerExistenceNames;
    private SortedMap<String, Boolean> headerExistenceValues;
    private SortedSet<String> cookieExistenceNames;
    private SortedMap<String, Boolean> cookieExistenceValues;
    private SortedMap<String, String> sessionValues;
    private SortedSet<SessionVariationDescriptor> sessionVariations;
    /**
     * Built lazily by getVariationsKey and cleared by resetCachedKeys whenever names or values
     * change.
     */
    private transient String variationsKey;
    private transient CacheAddress primaryAddress;
    private transient CacheAddress secondaryAddress;
    /**
     * Computed once by getTemplateHash and kept for the life of the object.
     */
    private transient String templateHash;
    
    /**
     * Starts with no variation names, so hasVariations is false and the secondary address is the
     * primary one until variations are added or loaded.
     */
    public StandardRequestSignature(HttpServletRequest request) {
        isTemplate = false;
        cacheAddressBaseUri = RequestUtil.getCacheAddressBaseURI(request);
        cacheAddressBaseQueryString = RequestUtil.getCacheAddressBaseQueryString(request);
        regenUri = RequestUtil.getRegenURI(request);
        regenQueryString = RequestUtil.getRegenQueryString(request);

        if (log.isTraceEnabled()) {
	        log.trace("           Request URI: " + request.getRequestURI());
	        log.trace("Cache address base URI: " + cacheAddressBaseUri);
	        log.trace("             Regen URI: " + regenUri);
        }
        
        hasQueryString = false;
        resetCachedKeys();
    }
    
    @SuppressWarnings("unchecked")
	private StandardRequestSignature(StandardRequestSignature rs, boolean isTemplate) {
        this.isTemplate = isTemplate;
        cacheAddressBaseUri = rs.cacheAddressBaseUri;
        cacheAddressBaseQueryString = null;
        regenUri = rs.regenUri;
        regenQueryString = rs.regenQueryString;
        headerNames = rs.headerNames;
        headerValues = null;
        hasQueryString = rs.hasQueryString;
        cookieNames = rs.cookieNames;
        cookieValues = null;
        cookieVariations = rs.cookieVariations;
        headerExistenceNames = rs.headerExistenceNames;
        cookieExistenceNames = rs.cookieExistenceNames;
        headerExistenceValues = null;
        cookieExistenceValues = null;
        sessionValues = null;
        sessionVariations = rs.sessionVariations;
        variationsKey = null;
        templateHash = null;
    }

    /**
     * Variation names come from variationsFile, and their values are then read from this request
     * by loadVariations.
     */
    public StandardRequestSignature(HttpServletRequest request, File variationsFile)
        throws IOException, ParseException {
        this(request);
        loadVariations(variationsFile, request);
    }
    
    /*--------------------
     *
     * Builds a signature from a saved regen file
     */
    public StandardRequestSignature(File regenFile)
        throws IOException, ParseException {
        // One file supplies both names and values here, unlike the two-file form used by
        // loadVariationInfo(File, File).
        loadFromRegenFile(regenFile);
    }
    
    /**
     * It overloads rather than overrides equals(Object), so only calls typed with this class reach
     * it. Flags are compared first, then each URI, name set and value map through Util.same; query
     * strings count only when hasQueryString is true, so two signatures without a query variation
     * match whatever their query strings hold.
     */
    public boolean equals(StandardRequestSignature sig) {
        if (isTemplate != sig.isTemplate) {
            return false;
        }
        
        if (hasQueryString != sig.hasQueryString) {
            return false;
        }
        
        if (hasVariations() != sig.hasVariations()) {
            return false;
        }
        
        if (!Util.same(cacheAddressBaseUri, sig.cacheAddressBaseUri)) {
            return false;
        }
        
        if (!Util.same(regenUri, sig.regenUri)) {
            return false;
        }

        if (hasQueryString) {
            if (!Util.same(cacheAddressBaseQueryString, sig.cacheAddressBaseQueryString) ||
                    !Util.same(regenQueryString, sig.regenQueryString)) {
                return false;
            }
        }

        if (!Util.same(headerNames, sig.headerNames)) {
            return false;
        }
        
        if (!Util.same(headerValues, sig.headerValues)) {
            return false;
        }

        if (!Util.same(cookieVariations, sig.cookieVariations)) {
            return false;
        }
        
        if (!Util.same(cookieValues, sig.cookieValues)) {
            return false;
        }
        
        if (!Util.same(headerExistenceNames, sig.headerExistenceNames)) {
            return false;
        }
        
        if (!Util.same(headerExistenceValues, sig.headerExistenceValues)) {
            return false;
        }
        
        if (!Util.same(cookieExistenceNames, sig.cookieExistenceNames)) {
            return false;
        }
        
        if (!Util.same(cookieExistenceValues, sig.cookieExistenceValues)) {
            return false;
        }
        
        if (!Util.same(sessionValues, sig.sessionValues)) {
            return false;
        }
        
        if (!Util.same(sessionVariations, sig.sessionVariations)) {
            return false;
        }
        
        return true;
    }

    private void loadFromRegenFile(File regenFile)
    	throws IOException, ParseException {
        // Also clears cached keys and converts any bare cookie names into descriptors; everything
        // after this call only logs what was loaded.
        loadVariationInfo(regenFile);
        
        if (log.isDebugEnabled()) {
            if (headerValues != null) {
                for (String headerName : headerValues.keySet()) {
                    log.debug("header: " + headerName + "=" + headerValues.get(headerName));
                }
            } else {
                log.debug("headerNames is NULL");
            }
            if (hasQueryString) {
                log.debug("regenQueryString: " + (regenQueryString == null ? "null" : "[" + regenQueryString + "" ));
            } else {
                log.debug("has NO queryString" );
            }
            if (cookieValues != null) {
                for (String cookie : cookieValues.keySet()) {
                    log.debug("cookie: " + cookie + "=" + cookieValues.get(cookie));
                }
            } else {
                log.debug("cookieValues is NULL");
            }
            if (headerExistenceValues != null) {
                for (String headerExistenceName : headerExistenceValues.keySet()) {
                    log.debug("headerExistence: " + headerExistenceName + "=" + headerExistenceValues.get(headerExistenceName));
                }
            } else {
                log.debug("headerExistenceValues is NULL");
            }
            if (cookieExistenceValues != null) {
                for (String cookieExistenceName : cookieExistenceValues.keySet()) {
                    log.debug("cookieExistence: " + cookieExistenceName + "=" + cookieExistenceValues.get(cookieExistenceName));
                }
            } else {
                log.debug("cookieExistenceValues is NULL");
            }
            if (sessionValues != null) {
                for (String attributeName : sessionValues.keySet()) {
                    log.debug("session: " + attributeName + "=" + sessionValues.get(attributeName));
                }
            } else {
                log.debug("sessionValues is NULL");
            }
        }
    }
    
    /*-------------------------------------------
     * load variation names from a file and take their values from the request
     */
    private void loadVariations(File variationsFile, HttpServletRequest request)
        throws IOException, ParseException {
        
        // A null values file loads names only; the values are taken from the request below. After
        // this call cookieVariations may have been built from an older cookieNames list.
        loadVariationInfo(variationsFile, null);
        
        if (headerNames != null) {

            // Stored under the name as spelled in the file; the servlet getHeader lookup ignores
            // case, so the file's spelling does not change which header is read.
            headerValues = new HashMap<String, String>(headerNames.size());
            for (String headerName : headerNames) {
                headerValues.put(headerName, request.getHeader(headerName));
            }
        }
        
        // The base query string is kept only when a query string variation was declared, but the
        // regen query string is always refreshed, since getMethod appends it to the regen URI.
        if (hasQueryString) {
            cacheAddressBaseQueryString = RequestUtil.getCacheAddressBaseQueryString(request);
        }
        regenQueryString = RequestUtil.getRegenQueryString(request);
        
        if (cookieVariations != null) {
            cookieValues = new TreeMap<String, String>();
            Cookie[] cookies = request.getCookies();
            for (CookieVariationDescriptor desc : cookieVariations) {
                String cookieName = desc.getName();
                String cookie = CookieUtil.getCookieValue(cookieName, cookies);
                // A cookie missing from the request, or a request with no cookies at all, takes
                // the descriptor's default, which may itself be null.
                if (cookie == null) {
                    cookie = desc.getDefaultValue();
                }
                cookieValues.put(cookieName, cookie);
            }
        }
        
        if (headerExistenceNames != null) {
            headerExistenceValues = new TreeMap<String, Boolean>();
            for (String headerExistenceName : headerExistenceNames) {
                String headerValue = request.getHeader(headerExistenceName);
                // Only presence is recorded: any non-null getHeader result, an empty one included,
                // gives true.
                headerExistenceValues.put(headerExistenceName, (headerValue != null));
            }
        }
        
        if (cookieExistenceNames != null) {
            cookieExistenceValues = new TreeMap<String, Boolean>();
            Cookie[] cookies = request.getCookies();
            for (String cookieExistenceName : cookieExistenceNames) {
                cookieExistenceValues.put(cookieExistenceName, (CookieUtil.getCookieValue(cookieExistenceName, cookies) != null));
            }
        }
        
        if (sessionVariations != null) {
            // getSession() creates a session when the request has none, so a session variation can
            // start one. A missing attribute is stored as a null value rather than skipped, so its
            // name still appears in the key.
            HttpSession session = request.getSession();
            SessionVariationDescriptor desc;
            sessionValues = new TreeMap<String, String>();
            for (Iterator<SessionVariationDescriptor> i = sessionVariations.iterator(); i.hasNext(); ) {
                desc = i.next();
                String attributeName = desc.getName();
                Object o = session.getAttribute(attributeName);
                sessionValues.put(attributeName, (o != null ? o.toString() : null));
            }
        }
        
        // loadVariationInfo cleared the addresses before any value was set; the key is cleared
        // again because the values were filled after that reset.
        variationsKey = null;
    }
    
    /**
     * The name is lowercased before use, so Accept and accept share one entry; a null value is
     * kept and renders as an empty value in the key.
     */
    public void addHeaderVariation(String name, String value) {
        if (headerNames == null) {
            headerNames = new TreeSet<String>();
        }
        name = name.toLowerCase();
        headerNames.add(name);
        if (headerValues == null) {
            headerValues = new HashMap<String, String>();
        }
        headerValues.put(name, value);
        resetCachedKeys();
    }
    
    /**
     * Sets only the base query string used for the cache key; the regen query string is left as it
     * was.
     */
    public void addQueryStringVariation(String queryString) {
        hasQueryString = true;
        cacheAddressBaseQueryString = queryString;
        resetCachedKeys();
    }
    
    /**
     * Calling it again for the same name replaces the value in cookieValues.
     */
    public void addCookieVariation(String name, String value, String defaultValue) {
        if (cookieVariations == null) {
            cookieVariations = new TreeSet<CookieVariationDescriptor>();
        }
        cookieVariations.add(new CookieVariationDescriptor(name, defaultValue));
        if (cookieValues == null) {
            cookieValues = new TreeMap<String, String>();
        }
        cookieValues.put(name, value);
        resetCachedKeys();
    }

    /*---
     * records a cookie value without adding a descriptor
     */
    private void addCookieVariation(String name, String value) {
        if (cookieValues == null) {
            cookieValues = new TreeMap<String, String>();
        }
        cookieValues.put(name, value);
        resetCachedKeys();
    }

    /**
     * Lowercases the name like addHeaderVariation; addCookieExistenceVariation below keeps the
     * cookie name's case as given.
     */
    public void addHeaderExistenceVariation(String name, boolean b) {
        if (headerExistenceNames == null) {
            headerExistenceNames = new TreeSet<String>();
        }
        name = name.toLowerCase();
        headerExistenceNames.add(name);
        if (headerExistenceValues == null) {
            headerExistenceValues = new TreeMap<String, Boolean>();
        }
        headerExistenceValues.put(name, b);
        resetCachedKeys();
    }

    public void addCookieExistenceVariation(String name, boolean b) {
        if (cookieExistenceNames == null) {
            cookieExistenceNames = new TreeSet<String>();
        }
        cookieExistenceNames.add(name);
        if (cookieExistenceValues == null) {
            cookieExistenceValues = new TreeMap<String, Boolean>();
        }
        cookieExistenceValues.put(name, b);
        resetCachedKeys();
    }

    /**
     * The value is stored in its toString form, with null kept as null, and a descriptor is added
     * for the name.
     */
    public void addSessionVariation(String attributeName, Object value) {
        if (sessionValues == null) {
            sessionValues = new TreeMap<String, String>();
        }
        if (sessionVariations == null) {
            sessionVariations = new TreeSet<SessionVariationDescriptor>();
        }
        
        sessionValues.put(attributeName, (value != null ? value.toString() : null));
        sessionVariations.add(new SessionVariationDescriptor(attributeName));
    }

    /**
     * Equals the primary address string when there are no variations, otherwise the base URI
     * combined with the variations key.
     */
    public String getKey() {
        return getSecondaryAddress().getAddress();
    }
    
    /**
     * The cached string always includes values; the names-only form is built afresh by
     * getTemplateHash.
     */
    public String getVariationsKey() {
        if (variationsKey == null) {
            StringBuilder sb = new StringBuilder(512);
            getVariationsKey(sb, true);
            variationsKey = sb.toString();
        }
        return variationsKey;
    }
    
    @SuppressWarnings("unchecked")
	private void getVariationsKey(StringBuilder sb, boolean includeValues) {
        int n = 0;
        if (headerNames != null || headerValues != null) {
            if (n++ > 0) {
                sb.append('&');
            }
            sb.append("header=");
            if (headerNames != null) {
            	addValues(sb, headerNames, (includeValues ? headerValues : null));
            }
            else {
            	addValues(sb, headerValues);
            }
        }
        
        if (hasQueryString) {
            if (n++ > 0) {
                sb.append('&');
            }
            // A null or empty base query string and the names-only form all render as
            // queryString=null; a real value is URL-encoded and bracketed.
            sb.append("queryString=");
                                                    // although there has to be a query string to appear, it can be all stripped
            if (includeValues && cacheAddressBaseQueryString != null && !"".equals(cacheAddressBaseQueryString)) {
                sb.append('[').append(StringUtil.urlEncode(cacheAddressBaseQueryString)).append(']');
            } else {
                sb.append("null");
            }
        }
        
        if (cookieVariations != null || cookieValues != null) {
            if (n++ > 0) {
                sb.append('&');
            }
            sb.append("cookie=");
            if (cookieVariations != null) {
            		addValues(sb, cookieVariations, (includeValues ? cookieValues : null));
            }
            else {
            		addValues(sb, cookieValues);
            }
        }
        
        if (headerExistenceNames != null || headerExistenceValues != null) {
            if (n++ > 0) {
                sb.append('&');
            }
            sb.append("headerExistence=");
            if (headerExistenceNames != null) {
            		addValues(sb, headerExistenceNames, (includeValues ? headerExistenceValues : null));
            }
            else {
            		addValues(sb, headerExistenceValues);
            }
        }
        
        if (cookieExistenceNames != null || cookieExistenceValues != null) {
            if (n++ > 0) {
                sb.append('&');
            }
            sb.append("cookieExistence=");
            if (cookieExistenceNames != null) {
            		addValues(sb, cookieExistenceNames, (includeValues ? cookieExistenceValues : null));
            }
            else {
        		addValues(sb, cookieExistenceValues);
            }
        }
        
        if (sessionVariations != null || sessionValues != null) {
            if (n++ > 0) {
                sb.append('&');
            }
            sb.append("session=");
            if (sessionVariations != null) {
            		addValues(sb, sessionVariations, (includeValues ? sessionValues : null));
            }
            else {
            		addValues(sb, sessionValues);
            }
        }
    }
    
    /*--------------------
     * trace out the content of a request signature
     */
    public void trace(Logger logger) {
        if (logger.isTraceEnabled()) {
            logger.trace("Request signature details:");
            logger.trace("  CacheAddress base URI: " + getCacheAddressBaseUri());
            if (hasQueryString) {
	        		logger.trace("      CacheAddress base query string: " + cacheAddressBaseQueryString);
            }
            logger.trace("  Regen URI: " + getRegenUri());
            logger.trace("  Regen query string: " + regenQueryString);
            // hasVariations looks only at name sets and the query flag, so a signature holding
            // only value maps reports NONE.
            logger.trace("  Variation sensitivties:" + (hasVariations() ? "" : " NONE"));
            if (headerNames != null) {
                logger.trace("      Headers:");
                for (String name : headerNames) {
                    logger.trace("          " + name + "=" + headerValues.get(name));
                }
            }
            if (headerExistenceNames != null) {
                logger.trace("      Header exists:");
                for (String name : headerExistenceNames) {
                    logger.trace("          " + name + "=" + headerExistenceValues.get(name));
                }
            }
            if (cookieVariations != null) {
                logger.trace("      Cookies:");
                for (CookieVariationDescriptor desc : cookieVariations) {
                    logger.trace("          " + desc.getName() + "=" + cookieValues.get(desc.getName()));
                }
            }
            if (cookieExistenceNames != null) {
                logger.trace("      Cookie exists:");
                for (String name : cookieExistenceNames) {
                    logger.trace("          " + name + "=" + cookieExistenceValues.get(name));
                }
            }
            if (sessionVariations != null) {
                logger.trace("      Session:");
                for (SessionVariationDescriptor desc : sessionVariations) {
                    logger.trace("          " + desc.getName() + "=" + sessionValues.get(desc.getName()));
                }
            }
        }
    }

    /*--------------------
     * appends the name=value pairs, url-encoded,
     * as a bracketed list.
     */
    @SuppressWarnings("unchecked")
	private static void addValues(StringBuilder sb, Map pairs) {
        int n = 0;
        sb.append('[');
        for (Object name : pairs.keySet()) {
            if (n++ > 0) {
                sb.append('&');
            }
            addValue(sb, (String) name, pairs);
        }
        sb.append(']');
    }
    
    @SuppressWarnings("unchecked")
	private static void addValues(StringBuilder sb, Collection names, Map values) {
        int n = 0;
        sb.append('[');
        String name;
        for (Object o : names) {
        	
        	if (o instanceof VariationDescriptor) {
        		name = ((VariationDescriptor) o).getName();
        	}
        	else {
        		name = (String) o;
        	}
        	
            if (n++ > 0) {
                sb.append('&');
            }
            addValue(sb, name, values);
        }
        sb.append(']');
    }
    
    @SuppressWarnings("unchecked")
	private static void addValue(StringBuilder sb, String name, Map values) {
        sb.append(StringUtil.urlEncode(name)).append('=');
        if (values == null) {
            return;
        }
        Object val = values.get(name);
        if (val != null) {
            sb.append(StringUtil.urlEncode(val.toString()));
        }
    }

    /**
     * Value maps alone do not count; only name sets and the query flag make a signature vary.
     */
    public boolean hasVariations() {
        return headerNames != null || hasQueryString ||
                cookieVariations != null || headerExistenceNames != null ||
                cookieExistenceNames != null ||
                sessionVariations != null;
    }
    
    public boolean hasSessionVariations() {
        return sessionVariations != null;
    }
    
    /*-----------------------------------
     * Save signature info: the variation keys
     * and the variation values go to separate files
     */
    public void saveVariationInfo(File kf, File vf) throws IOException {
        if (kf != null) {
	        saveVariationKeys(kf);
        }
        if (vf != null) {
	        saveVariationValues(vf);
        }
    }
    
    private void saveVariationKeys(File f) throws IOException {
        OutputStream os = null;
        PropertyWriter pw = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(f));
            pw = new PropertyWriter(os);
            if (headerNames != null) {
                pw.print("headerNames", headerNames);
            }
            if (cookieVariations != null) {
                // If we have an old style sig, then write out the signature back to that form
                boolean oldStyle = true;
                CookieVariationDescriptor desc;
                // Old style means no descriptor has a default. In that case only the names are
                // written as cookieNames, and loadVariationInfo turns them back into descriptors
                // with null defaults. A single non-null default, say lang with default en, makes
                // the whole set be written as cookieVariations instead.
                for (Iterator<CookieVariationDescriptor> i = cookieVariations.iterator(); i.hasNext(); ) {
                    desc = i.next();
                    if (desc.getDefaultValue() != null) {
                        oldStyle = false;
                        break;
                    }
                }
                if (oldStyle) {
                    Collection<String> names = new ArrayList<String>();
                    for (Iterator<CookieVariationDescriptor> i = cookieVariations.iterator(); i.hasNext(); ) {
                        desc = i.next();
                        names.add(desc.getName());
                    }
                    pw.print("cookieNames", names);
                } else {
                    pw.print("cookieVariations", cookieVariations);
                }
            }
            if (headerExistenceNames != null) {
                pw.print("headerExistenceNames", headerExistenceNames);
            }
            if (cookieExistenceNames != null) {
                pw.print("cookieExistenceNames", cookieExistenceNames);
            }
            if (sessionVariations != null) {
                pw.print("sessionVariations", sessionVariations);
            }
            pw.print("hasQueryString", hasQueryString);
            // Computes and caches the hash from the current names if it was not built yet.
            pw.print("templateHash", getTemplateHash());
        }
        finally {
            // The writer is closed before the stream; an IOException from closing the stream is
            // swallowed, so it cannot replace an exception thrown while writing.
            if (pw != null) {
            	pw.close();
            }
            if (os != null) {
                try {
		    		os.close();
                } catch (IOException ex) {}
	    	}
        }
    }
    
    /**
     * Writes the URIs and every non-null value map; the base query string is written only when
     * hasQueryString is true.
     */
    private void saveVariationValues(File f) throws IOException {
        OutputStream os = null;
        PropertyWriter pw = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(f));
            pw = new PropertyWriter(os);
            pw.print("cacheAddressBaseUri", cacheAddressBaseUri);
            if (hasQueryString) {
	        pw.print("cacheAddressBaseQueryString", cacheAddressBaseQueryString);
            }
            pw.print("regenUri", regenUri);
            pw.print("regenQueryString", regenQueryString);
            if (headerValues != null) {
                pw.print("headerValues", headerValues);
            }
            if (cookieValues != null) {
                pw.print("cookieValues", cookieValues);
            }
            if (headerExistenceValues != null) {
                pw.print("headerExistenceValues", headerExistenceValues);
            }
            if (cookieExistenceValues != null) {
                pw.print("cookieExistenceValues", cookieExistenceValues);
            }
            if (sessionValues != null) {
                pw.print("sessionValues", sessionValues);
            }
            pw.print("hasQueryString", hasQueryString);
            pw.print("templateHash", getTemplateHash());
        }
        finally {
            if (pw != null) {
            	pw.close();
            }
            if (os != null) {
                try {
		    		os.close();
                } catch (IOException ex) {}
	    	}
        }
    }
    
    /**
     * Names are loaded before values, and each pass resets the cached keys.
     */
    public void loadVariationInfo(File kf, File vf) throws IOException, ParseException {
        if (kf != null) {
	        loadVariationInfo(kf);
        }
        if (vf != null) {
	        loadVariationInfo(vf);
        }
    }
    
    private void loadVariationInfo(File f) throws IOException, ParseException {
        // The reader passes each entry to a handler bound to this signature, and the handler
        // supplies sorted collections and the descriptor aliases.
        PropertyReader.readProperties(new StandardRequestReaderHandler(this), f);
        resetCachedKeys();
        
        // Bare names become descriptors only when no cookieVariations were read, so an explicit
        // descriptor set takes precedence over the old list.
        if (cookieNames != null) {
            if (cookieVariations == null) {
                cookieVariations = new TreeSet<CookieVariationDescriptor>();
                for (String name : cookieNames) {
                    cookieVariations.add(new CookieVariationDescriptor(name, null));
                }
            }
        }
    }
    
    /**
     * Clears the lazily built variations key and both cache addresses so the next read rebuilds
     * them from the current fields.
     */
    private void resetCachedKeys() {
        variationsKey = null;
        primaryAddress = null;
        secondaryAddress = null;
    }
    
    
    /**
     * Depends on the base URI alone, so every variation of a page shares this address.
     */
    public CacheAddress getPrimaryAddress() {
        if (primaryAddress == null) {
            primaryAddress = StandardCacheAddress.fromUri(getCacheAddressBaseUri());
        }
        return primaryAddress;
    }
    
    /**
     * With variations the address combines the base URI with the full variations key, e.g. /page
     * with header=[accept=text]. Without variations the secondary address is the primary address
     * object itself.
     */
    public CacheAddress getSecondaryAddress() {
        if (secondaryAddress == null) {
            if (hasVariations()) {
                secondaryAddress = StandardCacheAddress.forVariation(getCacheAddressBaseUri(), getVariationsKey());
            } else {
                secondaryAddress = getPrimaryAddress();
            }
        }
        return secondaryAddress;
    }
    
    /*-----------------------------------
     * template cache functionality - convert the current signature to a template
     */
    public RequestSignature getTemplate() {
        return new StandardRequestSignature(this, true);
    }
    
    /*-----------------------------------
     * template cache functionality
     * build a signature with this signature's variations
     * taken from the given request
     */
    public RequestSignature signatureForRequest(HttpServletRequest request) {
    	// The copy shares this signature's name and descriptor sets. Each add call below stores a
    	// value read from the request and resets the copy's cached keys. Header presence means
    	// getHeader is non-null, and cookie presence means CookieUtil finds a value.
    	StandardRequestSignature rs = new StandardRequestSignature(this, false);
        if (headerNames != null) {
            for (String headerName : headerNames) {
                rs.addHeaderVariation(headerName, request.getHeader(headerName));
            }
        }

        if (hasQueryString) {
            rs.addQueryStringVariation(RequestUtil.getCacheAddressBaseQueryString(request));
        }

        if (cookieVariations != null) {
            Cookie[] cookies = request.getCookies();
            CookieVariationDescriptor desc;
            for (Iterator<CookieVariationDescriptor> i = cookieVariations.iterator(); i.hasNext(); ) {
            	desc = i.next();
                // The two-argument form records only the value, because the copy already shares
                // the cookie descriptors. A missing cookie takes the descriptor's default.
                String cookie = CookieUtil.getCookieValue(desc.getName(), cookies);
                rs.addCookieVariation(desc.getName(), cookie != null ? cookie : desc.getDefaultValue());
            }
        }
        
        if (headerExistenceNames != null) {
            for (String headerExistenceName : headerExistenceNames) {
                rs.addHeaderExistenceVariation(headerExistenceName, (request.getHeader(headerExistenceName) != null));
            }
        }

        if (cookieExistenceNames != null) {
            Cookie[] cookies = request.getCookies();
            for (String cookieExistenceName : cookieExistenceNames) {
                rs.addCookieExistenceVariation(cookieExistenceName, (CookieUtil.getCookieValue(cookieExistenceName, cookies) != null));
            }
        }

        if (sessionVariations != null) {
            // As in loadVariations, getSession() creates a session when the request has none.
            HttpSession session = request.getSession();
            SessionVariationDescriptor desc;
            String attributeName;
            for (Iterator<SessionVariationDescriptor> i = sessionVariations.iterator(); i.hasNext(); ) {
            	desc = i.next();
                attributeName = desc.getName();
                rs.addSessionVariation(attributeName, (session != null ? session.getAttribute(attributeName) : null));
            }
        }
        return rs;
    }

    /*-----------------------------------
     * get a 'GetMethod' object to fetch the regen URI
     * from the given server
     */
    public GetMethod getMethod(String protocol, String host, int port) throws IOException {
        String file = getRegenUri();
        if (regenQueryString != null) {
            file += '?' + regenQueryString;
        }
        URL url = new URL(protocol, host, port, file);
        GetMethod result = new GetMethod(url.toString());
        // The cache-side base URI and query string travel in their own headers, separate from the
        // regen path being fetched.
        result.setRequestHeader("X-Vgn-HPD-Original-Request-URI", getCacheAddressBaseUri());
        result.setRequestHeader("X-Vgn-HPD-Original-Query-String", getCacheAddressBaseQueryString());
        if (headerValues != null) {
            for (String header : headerValues.keySet()) {
                result.setRequestHeader(header, headerValues.get(header));
            }
        }
        if (headerExistenceValues != null) {
            Boolean b;
            for (String header : headerExistenceValues.keySet()) {
            	b = headerExistenceValues.get(header);
            	// A header recorded as present is sent with a placeholder value; a header recorded
            	// as absent, or with no recorded value, is not sent.
            	if (b != null && b.booleanValue()) {
		                result.setRequestHeader(header, "dummy");
            	}
            }
        }
        if (cookieValues != null || cookieExistenceValues != null) {
            // Example: cookieValues {lang=en, theme=null} and cookieExistenceValues {sid=true}
            // give lang=en;sid=dummy. Null values are skipped and pairs are joined by ';' with no
            // space, and no Cookie header is set if nothing was appended.
            StringBuilder cookieBuffer = new StringBuilder(512);
            String val;
            if (cookieValues != null) {
	            for (String cookie : cookieValues.keySet()) {
	                val = cookieValues.get(cookie);
		                if (val != null) {
		                    if (cookieBuffer.length() > 0) {
		                        cookieBuffer.append(';');
		                    }
		                    cookieBuffer.append(cookie).append('=').append(val);
		                }
	            }
            }
            if (cookieExistenceValues != null) {
            	Boolean b;
            	
	            for (String cookie : cookieExistenceValues.keySet()) {
	            	b = cookieExistenceValues.get(cookie);
	            	if (b != null && b) {
	                    if (cookieBuffer.length() > 0) {
	                        cookieBuffer.append(';');
	                    }
	                    cookieBuffer.append(cookie).append("=dummy");
	            	}
	            }
            }
            if (cookieBuffer.length() > 0) {
                result.setRequestHeader("Cookie", cookieBuffer.toString());
            }
        }
        if (sessionValues != null) {
            // All session values go in one header, encoded together by StringUtil.urlEncodeMap.
            result.setRequestHeader("X-Vgn-HPD-Regen-Session-Attrs", StringUtil.urlEncodeMap(sessionValues));
        }
        return result;
    }
    
    /**
     * Hashes the base URI, a '?', and the names-only key, e.g. /page?header=[accept=]. Because
     * values are left out, signatures with the same URI and names get the same hash.
     */
    public String getTemplateHash() {
        if (templateHash == null) {
            StringBuilder sb = new StringBuilder(128);
            sb.append(getCacheAddressBaseUri()).append('?');
            getVariationsKey(sb, false);
            templateHash = Util.md5(sb.toString());
        }
        return templateHash;
    }
    
    private String getCacheAddressBaseUri() {
        return cacheAddressBaseUri;
    }
    
    private String getCacheAddressBaseQueryString() {
        return cacheAddressBaseQueryString;
    }
    
    /**
     * Public access to the base URI the cache addresses are built from.
     */
    public String getUri() {
        return getCacheAddressBaseUri();
    }

    public String getRegenUri() {
        return regenUri;
    }
    
    /*-------------------
     *
     * Class to read property files for standard request signatures
     * 
     */
    private static Map<String, Class> aliases = new HashMap<String, Class>();
    static {
        aliases.put("cookieDescriptor", CookieVariationDescriptor.class);
        aliases.put("sessionDescriptor", SessionVariationDescriptor.class);
    }
    /**
     * Returns TreeSet and TreeMap for collections and maps read from files, so loaded names and
     * values iterate in sorted order and the variations key does not depend on the order of
     * entries in a file.
     */
    private class StandardRequestReaderHandler extends PropertyReaderHandler {
    	
        public StandardRequestReaderHandler(Object target) {
            super(target);
            setClassMap(aliases);
        }
        
        @Override
        public Collection newCollection() {
            return new TreeSet<Object>();
        }
        
        @Override
        public Map newMap() {
            return new TreeMap<Object, Object>();
        }
    }
}
