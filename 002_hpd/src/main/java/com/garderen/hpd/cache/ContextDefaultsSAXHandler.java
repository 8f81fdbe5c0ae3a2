package com.garderen.hpd.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <P>
 * A <code>ContextDefaultsSAXHandler</code> object parses the XML defaults file into
 * <code>ContextDefaultsMatcher</code> objects.
 * </P>
 * 
 * 
 */
public class ContextDefaultsSAXHandler extends DefaultHandler {

    private static final Logger log = Logger.getLogger(ContextDefaultsSAXHandler.class);

    /** SAX event character buffer */
    private StringBuilder buffer = new StringBuilder();

    /** list of defaults blocks, to be built up */
    private List<ContextDefaultsMatcher> matcherList;

    /** defaults block used while parsing */
    private ContextDefaultsMatcher matcher;

    /** hard-coded defaults object */
    private ContextDefaultsMatcher defaultMatcher;

    /** element string buffer, used for repeated-elements such as header-name */
    private List<String> nameList = null;

    /** header names collected from a vary-by-header element */
    private List<String> headerList = null;

    /** cookies collected from cookie-name and cookie elements */
    private List<CookieVariationDescriptor> cookieList = null;

    /** header names collected from a vary-by-header-existence element */
    private List<String> headerExistenceList = null;

    /** cookie names collected from a vary-by-cookie-existence element */
    private List<String> cookieExistenceList = null;

    /** session attributes collected from attribute elements */
    private List<SessionVariationDescriptor> sessionList = null;

    /** description of the resource we're parsing */
    private String description;

    private CookieVariationDescriptor cookieDescriptor = null;

    private SessionVariationDescriptor sessionDescriptor = null;

    /**
     * dm is the base matcher, which global-default modifies in place and each pattern-default
     * copies; l receives each finished pattern matcher in document order.
     */
    ContextDefaultsSAXHandler(ContextDefaultsMatcher dm, List<ContextDefaultsMatcher> l, String resourceDescription) {
        defaultMatcher = dm;
        matcherList = l;
        description = resourceDescription;
    }

    @Override
    public void startElement(String nameSpaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        // Each start tag clears the text, so endElement sees only the text after the last start
        // tag, which is the content of a leaf element. The text is not trimmed.
        buffer = new StringBuilder();

        // Element names are compared case-insensitively. localName is empty unless the parser is
        // namespace-aware, in which case no element name matches.
        localName = localName.toLowerCase();

        // global-default must come before the pattern-default blocks: each pattern block copies
        // the base matcher when it starts, so global settings made later are not inherited.
        if (localName.equals("global-default")) {
            // the global block modifies the base matcher itself
            matcher = defaultMatcher;
            // The lists are reset for each block so that names from an earlier block never leak
            // into this one.
            nameList = null;
            headerList = null;
            cookieList = null;
            headerExistenceList = null;
            cookieExistenceList = null;
            sessionList = null;

        } else if (localName.equals("pattern-default")) {
            // each pattern block starts from a copy of the base matcher
            matcher = new ContextDefaultsMatcher(defaultMatcher, description);
            nameList = null;
            headerList = null;
            cookieList = null;
            headerExistenceList = null;
            cookieExistenceList = null;
            sessionList = null;

        } else if (localName.equals("cookie")) {
            // This marks a cookie in the <vary-by-cookie> section of the XML file
            cookieDescriptor = new CookieVariationDescriptor();

        } else if (localName.equals("attribute")) {
            // This marks an attribute in the <vary-by-session-attribute> section of the XML file
            sessionDescriptor = new SessionVariationDescriptor();
        }
    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {

        localName = localName.toLowerCase();

        String s = buffer.toString();

        if (localName.equals("url-pattern")) {
            matcher.setPattern(s, description);

        } else if (localName.equals("cacheable")) {
            // "never" sets noCache, which no later cacheable element clears; "default-yes" caches
            // by default, and any other text, such as "default-no", does not.
            if (s.equalsIgnoreCase("never")) {
                matcher.setNoCache();
            } else {
                matcher.setCacheByDefault(s.equalsIgnoreCase("default-yes"));
            }

        } else if (localName.equals("cache-by-default")) {
            // deprecated element: only a warning is logged
            log.warn("<cache-by-default> element is deprecated; use <cacheable> instead");

        } else if (localName.equals("time-to-live")) {
            // Example: "unlimited" gives -1, "none" gives 0, and "300" gives 300.
            matcher.setTimeToLive(parseTimespan(s));

        } else if (localName.equals("stale-lifetime")) {
            // deprecated element: only a warning is logged
            log.warn("<stale-lifetime> element is deprecated; use <allow-stale> instead");

        } else if (localName.equals("allow-stale")) {
            // Boolean.valueOf is true only for "true" in any case; "yes", or "true" padded with
            // spaces, gives false.
            matcher.setStalePolicy(Boolean.valueOf(s));

        } else if (localName.equals("parse-ssi")) {
            matcher.setParseSsi(Boolean.valueOf(s));

        } else if (localName.equals("ignore-cache-control-headers")) {
            matcher.setIgnoreCacheControlHeaders(Boolean.valueOf(s));

        } else if (localName.equals("regen")) {
            // Example: "auto" gives 1, "always" gives -1, "never" gives 0; any other text is
            // parsed as an int.
            matcher.setRegenPolicy(parseRegenPolicy(s));

        } else if (localName.equals("header-name")) {
            if (nameList == null) {
                nameList = new ArrayList<String>();
            }
            // the list is taken over when the enclosing vary-by-... element ends
            nameList.add(s);

        } else if (localName.equals("cookie-name")) {
            // append the new cookie name to the vary cookie list
            if (cookieList == null) {
                cookieList = new ArrayList<CookieVariationDescriptor>();
            }
            // the list is handed to the matcher when the enclosing defaults block ends
            cookieList.add(new CookieVariationDescriptor(s));

        } else if (localName.equals("cookie")) {
            // append the new cookie name to the vary cookie list
            if (cookieList == null) {
                cookieList = new ArrayList<CookieVariationDescriptor>();
            }
            // the list is handed to the matcher when the enclosing defaults block ends
            cookieList.add(cookieDescriptor);
            // Cleared so that a later name or default element outside any cookie element is
            // rejected.
            cookieDescriptor = null;

        } else if (localName.equals("attribute")) {
            // append the new attribute name to the vary session list
            if (sessionList == null) {
                sessionList = new ArrayList<SessionVariationDescriptor>();
            }
            sessionList.add(sessionDescriptor);
            sessionDescriptor = null;

        } else if (localName.equals("name")) {
            // A name goes to the open cookie descriptor first, and only otherwise to the open
            // attribute descriptor.
            if (cookieDescriptor != null) {
                cookieDescriptor.setName(s);

            } else if (sessionDescriptor != null) {
                sessionDescriptor.setName(s);

            } else {
                throw new SAXException("<name> element apparently not within <cookie> or <attribute> element");
            }

        } else if (localName.equals("default")) {
            if (cookieDescriptor != null) {
                cookieDescriptor.setDefaultValue(s);

            } else {
                throw new SAXException("<default> element apparently not within <cookie> element");
            }

        } else if (localName.equals("vary-by-header")) {
            // Takes every header-name collected since the last vary-by-... element ended; nameList
            // is reset so those names do not also go into the next list.
            headerList = nameList;
            nameList = null;

        } else if (localName.equals("vary-by-cookie")) {
            // nothing to do; the cookie list is already complete

        } else if (localName.equals("vary-by-query-string")) {
            matcher.setVaryByQueryString(Boolean.valueOf(s));

        } else if (localName.equals("vary-by-header-existence")) {
            headerExistenceList = nameList;
            nameList = null;

        } else if (localName.equals("vary-by-cookie-existence")) {
            cookieExistenceList = nameList;
            nameList = null;

        } else if (localName.equals("vary-by-session-attribute")) {
            // nothing to do; the session list is already complete

        } else if (localName.equals("global-default")) {
            // These lists replace the matcher's; a block that names none sets them to null, so
            // pattern blocks never inherit the global block's variations.
            matcher.setVaryByHeaderList(headerList);
            matcher.setVaryByCookieList(cookieList);
            matcher.setVaryByHeaderExistenceList(headerExistenceList);
            matcher.setVaryByCookieExistenceList(cookieExistenceList);
            matcher.setVaryBySessionList(sessionList);

        } else if (localName.equals("pattern-default")) {
            matcher.setVaryByHeaderList(headerList);
            matcher.setVaryByCookieList(cookieList);
            matcher.setVaryByHeaderExistenceList(headerExistenceList);
            matcher.setVaryByCookieExistenceList(cookieExistenceList);
            matcher.setVaryBySessionList(sessionList);

            // Add the matcher to the list
            matcherList.add(matcher);

        } else if (localName.equals("defaults")) {
            // parsing is complete, do nothing
        } else {
            // An unknown element is ignored at its start tag and rejected only when it ends.
            throw new SAXException("unexpected element: \"" + localName + "\"");

        }

    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        buffer.append(ch, start, length);
    }

    public static void warning(SAXException e) {
        if (log.isEnabledFor(Level.WARN)) {
            log.warn(getMessage(e));
        }
    }

    @Override
    public void warning(SAXParseException e) throws SAXException {
        warning((SAXException) e);
    }

    @Override
    public void error(SAXParseException e) throws SAXException {
        error((SAXException) e);
    }

    /**
     * Logs and rethrows, so an error stops parsing; warnings are only logged.
     */
    public static void error(SAXException e) throws SAXException {
        // rethrow the exception
        log.error(getMessage(e));
        throw e;
    }

    /**
     * Parse exceptions get their line number and system id appended so the failing spot can be
     * found.
     */
    private static String getMessage(SAXException e) {
        if (e instanceof SAXParseException) {
            SAXParseException spe = (SAXParseException) e;
            StringBuilder sb = new StringBuilder(spe.getMessage());
            sb.append(" at line ");
            sb.append(spe.getLineNumber());
            sb.append(" in ");
            sb.append(spe.getSystemId());
            return sb.toString();

        } else {
            return e.getMessage();

        }

    }

    /**
     * Text other than the keywords must parse as an int; otherwise NumberFormatException is
     * thrown, not SAXException.
     */
    private static long parseTimespan(String s) {
        if ("unlimited".equalsIgnoreCase(s)) {
            return -1;
        } else if ("none".equalsIgnoreCase(s)) {
            return 0;
        } else {
            return Integer.parseInt(s);
        }
    }

    private static int parseRegenPolicy(String s) {
        if ("auto".equalsIgnoreCase(s)) {
            return 1;
        } else if ("always".equalsIgnoreCase(s)) {
            return -1;
        } else if ("never".equalsIgnoreCase(s)) {
            return 0;
        } else {
            return Integer.parseInt(s);
        }
    }

}
