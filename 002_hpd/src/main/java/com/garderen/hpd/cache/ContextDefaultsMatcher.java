package com.garderen.hpd.cache;

import com.garderen.hpd.util.Defaultable;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <P>
 * A <code>ContextDefaultsMatcher</code> object represents a set of default caching properties that are to be applied
 * to all requests whose URIs match a particular <code>url-pattern</code>. The base matcher holds the built-in
 * defaults; each XML <code>pattern-default</code> element creates a copy of it that is then modified by the settings
 * of that element.
 * </P>
 * 
 * <P>
 * A <code>ContextDefaultsMatcher</code> can be used to match URIs. This is done by calling the <code>match()</code>
 * method with the URI of a request. This method returns <code>true</code> if the URI matches the regular expression
 * specified in the XML <code>url-pattern</code> element. If this is the case, the <code>setDefaults()</code> method
 * can be used to set the defaults on the <code>StandardCachingContext</code> object.
 * </P>
 * 
 */
class ContextDefaultsMatcher {
    /** regular expression pattern that this defaults block matches */
    private Pattern pattern;

    /** context string to show the pattern we matched */
    private String localContext;

    /** is caching disabled */
    private Defaultable<Boolean> noCache;

    /** whether responses are cached by default */
    private Defaultable<Boolean> cacheByDefault;

    /** time to live for responses matched */
    private Defaultable<Long> timeToLive;

    /** whether content can be regenerated in the background */
    private Defaultable<Integer> regenPolicy;

    /** whether stale content may be served */
    private Defaultable<Boolean> stalePolicy;

    /** whether SSI will be parsed for these requests */
    private Defaultable<Boolean> parseSsi;

    /** whether Cache-Control headers will be ignored for these requests */
    private Defaultable<Boolean> ignoreCacheControlHeaders;

    /** names of HTTP headers that vary these responses */
    private String[] headerNames;

    /** names of cookies that vary these responses */
    private CookieVariationDescriptor[] cookieDescriptors;

    /** names of HTTP headers that vary these responses by their presence */
    private String[] headerExistenceNames;

    /** names of cookies that vary these responses by their presence */
    private String[] cookieExistenceNames;

    /** query string varies these responses */
    private Defaultable<Boolean> varyByQueryString;

    /** names of session attributes that vary these responses */
    private SessionVariationDescriptor[] sessionDescriptors;

    /** context string for code-determined defaults */
    private static final String CODE_CONTEXT = "builtin default";

    /**
     * Constructor for the base defaults matcher, which specifies code-determined defaults and no pattern.
     */
    ContextDefaultsMatcher(String context) {
        // The base matcher has no pattern, so match() must not be called on it: it would
        // dereference the null pattern.
        pattern = null;
        localContext = context;
        noCache = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        cacheByDefault = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        // -1 means unlimited; it is the value setTimeToLive stores for any negative input and the
        // value the handler parses from "unlimited".
        timeToLive = new Defaultable<Long>(Long.valueOf(-1), CODE_CONTEXT);
        // 1 is the value the handler parses from "auto".
        regenPolicy = new Defaultable<Integer>(Integer.valueOf(1), CODE_CONTEXT);
        stalePolicy = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        parseSsi = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        ignoreCacheControlHeaders = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        // A null vary array means no variation of that kind; setDefaults skips it.
        headerNames = null;
        cookieDescriptors = null;
        headerExistenceNames = null;
        cookieExistenceNames = null;
        varyByQueryString = new Defaultable<Boolean>(Boolean.FALSE, CODE_CONTEXT);
        sessionDescriptors = null;
    }

    /**
     * Copy constructor, used to create a new <code>ContextDefaultsMatcher</code> object for reading the defaults from
     * an XML <code>pattern-default</code> element.
     * 
     * @param prototype
     *            ContextDefaultsMatcher to make a copy of
     */
    ContextDefaultsMatcher(ContextDefaultsMatcher prototype, String description) {
        // Until setPattern is called, the copy keeps the prototype's pattern and context, so
        // settings read before url-pattern are labelled with the prototype's context.
        pattern = prototype.pattern;
        localContext = prototype.localContext;
        // Each Defaultable is copied so that setting a value on the copy leaves the base matcher
        // unchanged.
        noCache = new Defaultable<Boolean>(prototype.noCache);
        cacheByDefault = new Defaultable<Boolean>(prototype.cacheByDefault);
        timeToLive = new Defaultable<Long>(prototype.timeToLive);
        regenPolicy = new Defaultable<Integer>(prototype.regenPolicy);
        stalePolicy = new Defaultable<Boolean>(prototype.stalePolicy);
        parseSsi = new Defaultable<Boolean>(prototype.parseSsi);
        ignoreCacheControlHeaders = new Defaultable<Boolean>(prototype.ignoreCacheControlHeaders);
        // The arrays are shared with the prototype; no method writes into them, and the setters
        // only replace the reference.
        headerNames = prototype.headerNames;
        cookieDescriptors = prototype.cookieDescriptors;
        headerExistenceNames = prototype.headerExistenceNames;
        cookieExistenceNames = prototype.cookieExistenceNames;
        varyByQueryString = new Defaultable<Boolean>(prototype.varyByQueryString);
        sessionDescriptors = prototype.sessionDescriptors;
    }

    Pattern getPattern() {
        return pattern;
    }

    /**
     * Parameter used by the <code>url-pattern</code> element of the XML file. The parameter is expected to be a
     * regular expression in the syntax defined by the <code>Pattern</code> object.
     * 
     * @param uriPattern
     *            regular expression to be compiled into a <code>Pattern</code> object
     * @param resourceDescription
     *            name of XML resource
     */
    void setPattern(String uriPattern, String resourceDescription) {
        // An invalid expression throws PatternSyntaxException before either field changes, so the
        // old pattern and context stay in place.
        pattern = Pattern.compile(uriPattern);
        localContext = "defaults for pattern [" + uriPattern + "] from " + resourceDescription;
    }

    /**
     * Set the "noCache" flag. This method is called when a <code>cacheable</code> element is encountered that has the
     * value "never", since this has the effect of overriding all other caching properties.
     */
    void setNoCache() {
        noCache.setValue(true, localContext);
    }

    /**
     * Parameter used by the <code>cacheable</code> element of the XML file.
     * 
     * @param cacheByDefault
     *            <code>true</code> to cache by default; <code>false</code> to only cache when there is specific
     *            instruction to do so
     */
    void setCacheByDefault(boolean cacheByDefault) {
        this.cacheByDefault.setValue(cacheByDefault, localContext);
    }

    /**
     * Parameter used by the <code>time-to-live</code> element of the XML file.
     * 
     * @param timeToLive
     *            time to live, or <code>-1</code> if unlimited; any negative value is stored as <code>-1</code>
     */
    void setTimeToLive(long timeToLive) {
        // Example: -5 and -1 are both stored as -1; 0 and 300 are stored unchanged.
        if (timeToLive < 0) {
            timeToLive = -1;
        }
        this.timeToLive.setValue(timeToLive, localContext);
    }

    /**
     * Parameter used by the <code>regen</code> element of the XML file.
     * 
     * @param regenPolicy
     *            new background regeneration policy
     */
    void setRegenPolicy(int regenPolicy) {
        this.regenPolicy.setValue(regenPolicy, localContext);
    }

    /**
     * Parameter used by the <code>allow-stale</code> element of the XML file.
     * 
     * @param n
     *            whether stale content may be served
     */
    void setStalePolicy(boolean n) {
        stalePolicy.setValue(n, localContext);
    }

    /**
     * Parameter used by the <code>parse-ssi</code> element of the XML file.
     * 
     * @param n
     *            whether request will be parsed for SSI
     */
    void setParseSsi(boolean n) {
        parseSsi.setValue(n, localContext);
    }

    /**
     * Parameter used by the <code>ignore-cache-control-headers</code> element of the XML file.
     * 
     * @param n
     *            whether Cache-Control headers will be ignored
     */
    void setIgnoreCacheControlHeaders(boolean n) {
        ignoreCacheControlHeaders.setValue(n, localContext);
    }

    /**
     * Parameter used by the <code>header-name</code> elements of the XML file, which are assumed to be enclosed within
     * a <code>vary-by-header</code> element.
     * 
     * @param list
     *            list of headers to vary by
     */
    void setVaryByHeaderList(List<String> list) {
        // A null list clears this variation rather than keeping the copied one.
        headerNames = (list != null) ? list.toArray(new String[list.size()]) : null;
    }

    void setVaryByHeaderExistenceList(List<String> list) {
        headerExistenceNames = (list != null) ? list.toArray(new String[list.size()]) : null;
    }

    /**
     * Parameter used by the <code>cookie-name</code> and <code>cookie</code> elements of the XML file.
     * 
     * @param list
     *            list of cookies to vary by
     */
    void setVaryByCookieList(List<CookieVariationDescriptor> list) {
        cookieDescriptors = (list != null) ? list.toArray(new CookieVariationDescriptor[list.size()]) : null;
    }

    void setVaryByCookieExistenceList(List<String> list) {
        cookieExistenceNames = (list != null) ? list.toArray(new String[list.size()]) : null;
    }

    void setVaryByQueryString(boolean n) {
        varyByQueryString.setValue(n, localContext);

    }

    /**
     * Parameter used by the <code>attribute</code> elements of the XML file.
     * 
     * @param list
     *            list of attributes to vary by
     */
    void setVaryBySessionList(List<SessionVariationDescriptor> list) {
        sessionDescriptors = (list != null) ? list.toArray(new SessionVariationDescriptor[list.size()]) : null;
    }

    /**
     * returns <code>true</code> if the uri matches the regex pattern of this <code>ContextDefaultsMatcher</code>
     */
    boolean match(String uri) {
        // matches() requires the whole URI to match: pattern "/news/.*" matches "/news/a" but not
        // "/x/news/a".
        Matcher m = pattern.matcher(uri);
        return m.matches();
    }

    /**
     * Sets the values specified in this <code>ContextDefaultsMatcher</code> into the specified
     * <code>StandardCachingContext</code>.
     */
    void setDefaults(StandardCachingContext cc) {
        // noCache overrides everything except parseSsi: none of the other caching defaults or
        // variations are applied.
        if (noCache.getValue()) {
            cc.setNonCacheable(effectiveContext(noCache));
        } else {
            cc.setCacheByDefault(cacheByDefault.getValue(), effectiveContext(cacheByDefault));
            cc.setDefaultTimeToLive(timeToLive.getValue(), effectiveContext(timeToLive));
            cc.setDefaultRegenPolicy(regenPolicy.getValue(), effectiveContext(regenPolicy));
            cc.setDefaultStalePolicy(stalePolicy.getValue(), effectiveContext(stalePolicy));
            cc.setDefaultIgnoreCacheControlHeaders(ignoreCacheControlHeaders.getValue(), effectiveContext(ignoreCacheControlHeaders));

            // Variations are only added here; this method removes none already present on the
            // context.
            if (headerNames != null) {
                for (String headerName : headerNames) {
                    cc.varyByHeader(headerName);
                }
            }

            if (cookieDescriptors != null) {
                for (CookieVariationDescriptor descriptor : cookieDescriptors) {
                    cc.varyByCookie(descriptor.getName(), descriptor.getDefaultValue());
                }
            }

            if (headerExistenceNames != null) {
                for (String headerExistenceName : headerExistenceNames) {
                    cc.varyByHeaderExistence(headerExistenceName);
                }
            }

            if (cookieExistenceNames != null) {
                for (String cookieExistenceName : cookieExistenceNames) {
                    cc.varyByCookieExistence(cookieExistenceName);
                }
            }

            if (varyByQueryString.getValue()) {
                cc.varyByQueryString();
            }

            if (sessionDescriptors != null) {
                for (SessionVariationDescriptor descriptor : sessionDescriptors) {
                    cc.varyBySessionAttribute(descriptor.getName());
                }
            }
        }
        
        // SSI parsing is applied even to non-cacheable requests, so it sits outside the noCache
        // branch.
        cc.setDefaultParseSsi(parseSsi.getValue(), effectiveContext(parseSsi));
    }

    /**
     * Returns the context string for a <code>Defaultable</code> object in the <code>ContextDefaultsMatcher</code>
     * object. If the given object is a default value, its own context is returned; otherwise the local context is
     * returned.
     */
    private String effectiveContext(Defaultable v) {
        // A value still marked default reports the context it carries, such as CODE_CONTEXT; any
        // other value reports this matcher's localContext.
        return (v.isDefault() ? v.getContext() : localContext);
    }
}
