/*
 * Writes a defaults document to a temp file, loads it into a StandardCachingContextFactory, and
 * checks the contexts it builds for GET and POST requests. Settings come from the first
 * url-pattern that matches the URI; any setting it leaves out comes from the global default, and a
 * URI matching no pattern gets the global default alone.
 */
package com.garderen.hpd.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.garderen.hpd.api.CachingContextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;

public class StandardCachingContextFactoryTest
{
    /**
     * Order matters: an archive URI matches both patterns and takes the archive one because it is
     * listed first. The assertions show regen "never" giving policy 0 and "always" giving -1.
     */
    private static final String DEFAULTS =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE defaults [<!ELEMENT defaults ANY><!ELEMENT global-default ANY>\n"
        + "  <!ELEMENT pattern-default ANY><!ELEMENT url-pattern (#PCDATA)><!ELEMENT cacheable (#PCDATA)>\n"
        + "  <!ELEMENT time-to-live (#PCDATA)><!ELEMENT regen (#PCDATA)><!ELEMENT vary-by-query-string (#PCDATA)>]>\n"
        + "<defaults>\n"
        + "  <global-default>\n"
        + "    <cacheable>default-no</cacheable>\n"
        + "    <time-to-live>120</time-to-live>\n"
        + "    <regen>always</regen>\n"
        + "  </global-default>\n"
        + "  <pattern-default>\n"
        + "    <url-pattern>/news/archive/.*</url-pattern>\n"
        + "    <cacheable>default-yes</cacheable>\n"
        + "    <time-to-live>3600</time-to-live>\n"
        + "  </pattern-default>\n"
        + "  <pattern-default>\n"
        + "    <url-pattern>/news/.*</url-pattern>\n"
        + "    <cacheable>default-yes</cacheable>\n"
        + "    <time-to-live>600</time-to-live>\n"
        + "    <regen>never</regen>\n"
        + "    <vary-by-query-string>true</vary-by-query-string>\n"
        + "  </pattern-default>\n"
        + "</defaults>\n";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandardCachingContextFactory factory;

    @Before
    public void readDefaults() throws Exception
    {
        // Each test gets a freshly written file and a new factory.
        File file = folder.newFile("context-defaults.xml");
        OutputStream out = new FileOutputStream(file);
        out.write(DEFAULTS.getBytes("UTF-8"));
        out.close();
        factory = new StandardCachingContextFactory();
        // The defaults resource is set before init is called.
        factory.setCacheDefaults(new FileSystemResource(file));
        factory.init();
    }

    @Test
    public void matchingPatternSettingsApply() throws Exception
    {
        HttpServletRequest request = PropertyFilesTest.request("GET", "/news/today.html", "id=7");
        InternalCachingContext cc = factory.newCachingContext(request);
        // The proxy request's attribute map is the only place it can keep the context, so this
        // checks that the factory stored it there.
        assertSame(cc, CachingContextUtil.getCachingContext(request));
        assertTrue(cc.isCacheable());
        assertEquals(600, cc.getTimeToLive());
        assertEquals(0, cc.getRegenPolicy());
        RequestSignature sig = cc.getRequestSignature();
        // The /news/ pattern varies by query string, so id=7 gives a secondary address other than
        // the primary.
        assertNotEquals(sig.getPrimaryAddress(), sig.getSecondaryAddress());

        // A POST is never cached, whatever the defaults say.
        assertFalse(factory.newCachingContext(PropertyFilesTest.request("POST", "/news/today.html", "id=7")).isCacheable());
    }

    @Test
    public void firstMatchingPatternWinsOverLaterOnes() throws Exception
    {
        InternalCachingContext cc = factory.newCachingContext(PropertyFilesTest.request("GET", "/news/archive/2019.html", "id=7"));
        assertTrue(cc.isCacheable());
        assertEquals(3600, cc.getTimeToLive());
        // not set by the pattern: taken from the global default
        assertEquals(-1, cc.getRegenPolicy());
        RequestSignature sig = cc.getRequestSignature();
        // The archive pattern does not vary by query string, so both addresses are the same.
        assertEquals(sig.getPrimaryAddress(), sig.getSecondaryAddress());
    }

    @Test
    public void requestMatchingNoPatternGetsTheGlobalDefault() throws Exception
    {
        // A null query string, as a request without one gives.
        InternalCachingContext cc = factory.newCachingContext(PropertyFilesTest.request("GET", "/about.html", null));
        assertFalse(cc.isCacheable());
        assertEquals(-1, cc.getRegenPolicy());
        // page code may still make it cacheable; it then lives for the global time to live
        cc.setCacheable("page");
        assertTrue(cc.isCacheable());
        // 120 is the global time-to-live.
        assertEquals(120, cc.getTimeToLive());
    }
}
