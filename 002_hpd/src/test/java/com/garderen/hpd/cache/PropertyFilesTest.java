/*
 * Writes a cache entry's vary, regen, header and parameter files through one FileFamily, renames
 * each temp file to its final name, then reads them back through a second FileFamily that starts
 * from the page address alone and must reach the same variation. Header maps, signatures and
 * parameters are compared field by field after the round trip. Two smaller tests cover the
 * no-store check and the hex cache address. The request helper at the end builds a dynamic-proxy
 * HttpServletRequest, which StandardCachingContextFactoryTest also uses.
 */
package com.garderen.hpd.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garderen.hpd.config.StandardCacheAddressConfig;
import com.garderen.hpd.util.HeaderMap;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a cache entry's header, parameter and signature files the way CacheWriterImpl does, and
 * reads them back through FileFamily the way the cache readers do.
 */
public class PropertyFilesTest
{
    /**
     * Every FileFamily in this test gets this array, so the writer and the readers use one
     * directory layout under the root.
     */
    private static final int[] NBITS = StandardCacheAddressConfig.DEFAULT_PATH_NBITS;

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryFilesReadBackEqual() throws Exception
    {
        File root = folder.newFolder("cache");
        HttpServletRequest request = request("GET", "/news/item.html", "id=7&page=2", new Cookie("lang", "nl"));

        StandardRequestSignature sig = new StandardRequestSignature(request);
        // The page varies on the lang cookie; the request sends nl, one of the listed values.
        sig.addCookieVariation("lang", "nl", "en");
        sig.addQueryStringVariation("id=7&page=2");

        HeaderMap headers = new HeaderMap();
        headers.setHeader("Content-Type", "text/html");
        // These two names differ only in case; after restore the maps must still be equal, so both
        // values have to survive save and restore.
        headers.addHeader("X-Custom-Tag", "one");
        headers.addHeader("x-CUSTOM-tag", "two");

        StandardCacheControlParams params = new StandardCacheControlParams();
        // Fixed instants, so the dates read back can be compared exactly.
        params.setExpiration(new Date(1700000000000L));
        params.setLastModified(new Date(1600000000000L));
        params.setRegenPolicy(-1);
        params.setStalePolicy(true);
        params.setVersion("7");

        // CacheWriterImpl: version from the params, temp files, then each moved to its final name
        FileFamily writer = new FileFamily(root, NBITS, sig, "w1");
        assertTrue(writer.hasVariations());
        writer.setVersionFrom(params);
        writer.mkdirs();
        sig.saveVariationInfo(writer.getTmpVariationsFile(), writer.getTmpRegenFile());
        headers.save(writer.getTmpHeaderFile());
        // With false the version is left out and with true it is written: the restored variation
        // params have a null version, the main params "7".
        params.save(writer.getTmpVariationsParamFile(), false);
        params.save(writer.getTmpParamFile(), true);
        moveTo(writer.getTmpVariationsFile(), writer.getVariationsFile());
        moveTo(writer.getTmpVariationsParamFile(), writer.getVariationsParamFile());
        moveTo(writer.getTmpHeaderFile(), writer.getHeaderFile());
        moveTo(writer.getTmpParamFile(), writer.getParamFile());
        moveTo(writer.getTmpRegenFile(), writer.getRegenFile());

        // A reader knows only the page address; the vary file leads it to this request's variation.
        FileFamily reader = new FileFamily(root, NBITS, StandardCacheAddress.fromUri("/news/item.html"), "w1");
        // checkVariations reads the vary file and builds the signature from this request's cookie
        // and query.
        StandardRequestSignature fromVary = (StandardRequestSignature) reader.checkVariations(request);
        assertTrue(sig.equals(fromVary));
        // The reader now points at this variation's files, not the page's plain address.
        assertEquals(sig.getSecondaryAddress(), reader.getSecondaryAddress());
        assertEquals("7", reader.getVersion());

        // The regen file holds the values and the vary file the names: together, the whole signature.
        StandardRequestSignature fromFiles = (StandardRequestSignature) reader.checkRegenFile();
        // The second argument is null here, unlike the save call that was given the regen file.
        fromFiles.loadVariationInfo(reader.getVariationsFile(), null);
        assertTrue(sig.equals(fromFiles));

        HeaderMap headersBack = HeaderMap.restore(reader.getHeaderFile());
        assertEquals(headers, headersBack);
        // Lookup ignores case: the header was set as Content-Type.
        assertEquals("text/html", headersBack.getSetHeaders().get("CONTENT-type"));

        StandardCacheControlParams paramsBack = new StandardCacheControlParams();
        paramsBack.restore(reader.getParamFile());
        assertParamsEqual(params, paramsBack);
        assertEquals("7", paramsBack.getVersion());
        StandardCacheControlParams variationParamsBack = new StandardCacheControlParams();
        variationParamsBack.restore(reader.getVariationsParamFile());
        assertParamsEqual(params, variationParamsBack);
        assertNull(variationParamsBack.getVersion());

        // A page with an empty body is read back as empty, not refused.
        assertTrue(reader.getBodyFile().createNewFile());
        assertEquals(0, new BodyEntry(paramsBack, reader, null, true).getBytes().length);

        // Another cookie value is another variation of the same page.
        FileFamily other = new FileFamily(root, NBITS, StandardCacheAddress.fromUri("/news/item.html"), "w1");
        // Same page and query, but lang=de instead of nl.
        other.checkVariations(request("GET", "/news/item.html", "id=7&page=2", new Cookie("lang", "de")));
        assertNotEquals(reader.getSecondaryAddress(), other.getSecondaryAddress());
        // Nothing was written for the de variation, so it has no header file.
        assertFalse(other.getHeaderFile().exists());
    }

    @Test
    public void cacheControlListingNoStoreForbidsCaching()
    {
        HeaderMap headers = new HeaderMap();
        headers.setHeader("Cache-Control", "private, no-store");
        // no-store is the second of two listed directives and still makes the headers uncacheable.
        assertFalse(headers.isCacheable());
    }

    @Test
    public void cacheAddressIsTheSameHexDigestForTheSameUriOnly()
    {
        StandardCacheAddress a = StandardCacheAddress.fromUri("/news/item.html");
        assertTrue(a.getAddress().matches("[0-9a-f]{32}"));
        assertEquals(a.getAddress(), StandardCacheAddress.fromUri("/news/item.html").getAddress());
        assertNotEquals(a.getAddress(), StandardCacheAddress.fromUri("/news/item2.html").getAddress());
        // FileFamily.restoreFromFile rebuilds addresses from their saved hex text
        assertEquals(a, StandardCacheAddress.fromAddress(a.getAddress()));
    }

    /**
     * The version is left out because the two param files differ in it.
     */
    private static void assertParamsEqual(StandardCacheControlParams expected, StandardCacheControlParams actual)
    {
        assertEquals(expected.getExpiration(), actual.getExpiration());
        assertEquals(expected.getLastModified(), actual.getLastModified());
        assertEquals(expected.getRegenPolicy(), actual.getRegenPolicy());
        assertEquals(expected.getStalePolicy(), actual.getStalePolicy());
    }

    private static void moveTo(File from, File to)
    {
        // renameTo reports failure by returning false, not by throwing, so the result is asserted,
        // with both paths in the message.
        assertTrue(from + " -> " + to, from.renameTo(to));
    }

    /** A request with no headers and no session; without cookies, getCookies gives null. */
    static HttpServletRequest request(final String method, final String uri, final String query,
                                      final Cookie... cookies)
    {
        // Backs getAttribute and setAttribute, so whatever code stores on the request can be read
        // back from it.
        final Map<Object, Object> attributes = new HashMap<Object, Object>();
        InvocationHandler handler = new InvocationHandler()
        {
            public Object invoke(Object proxy, Method m, Object[] args)
            {
                String name = m.getName();
                if (name.equals("getRequestURI")) return uri;
                if (name.equals("getQueryString")) return query;
                if (name.equals("getMethod")) return method;
                if (name.equals("getCookies")) return cookies.length == 0 ? null : cookies;
                if (name.equals("getAttribute")) return attributes.get(args[0]);
                if (name.equals("setAttribute")) attributes.put(args[0], args[1]);
                // Every other method returns null, so only methods with an object return type may
                // be called on this proxy: for a primitive return type the proxy throws
                // NullPointerException.
                return null;
            }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, handler);
    }
}
