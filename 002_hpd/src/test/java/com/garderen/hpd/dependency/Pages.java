/*
 * Runs pages through the capture filter and then reads back what the program stored for them.
 * PageServlet marks each GET cacheable with a never-regenerate policy, declares the dependencies
 * and sets named in its query, and can write throwaway output before a reset. page() starts from a
 * request to an app that start() returned. It polls the vgn_set_sig table for the page's row, then
 * polls the cache directory until a body file exists for the address it found. The remaining
 * helpers open the data source, the Spring bean factory and the dependency manager's runtime
 * MBean.
 */
package com.garderen.hpd.dependency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.context.access.ContextSingletonBeanFactoryLocator;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garderen.hpd.HPD;
import com.garderen.hpd.HpdWebApp;
import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.DependencySet;
import com.garderen.hpd.api.HPDException;

/**
 * Pages for the dependency manager's tests: a servlet behind the capture filter that declares the
 * dependencies named in its query string through the api (dep=name, set=setName:name,name), that
 * takes back a first output and header with reset=buffer or reset=all, and look-ups of what the program then holds in its database, cache and MBeans.
 */
public class Pages
{
    /**
     * Scope given to every DependencyName that name() builds, so dep and set values carry only the
     * id part.
     */
    public static final String SCOPE = "test";

    public static class PageServlet extends HttpServlet
    {
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
        {
            try {
                // Both calls pass "test page" as their second argument; they run before any
                // dependency is added.
                CachingContext cc = CachingContextUtil.getCachingContext(req);
                cc.setCacheable("test page");
                cc.setRegenPolicy(CachingContext.REGEN_NEVER, "test page");
                // Each dep value becomes one dependency: ?dep=a&dep=b adds names a and b in scope
                // test.
                for (String dep : values(req, "dep")) {
                    CachingContextUtil.addDependency(name(dep), req);
                }
                // For the value "s:a,b" the text after the first colon, split on commas, gives
                // members a and b, and the text before it names set s. A value without a colon
                // makes substring(0, -1) throw StringIndexOutOfBoundsException when the set is
                // named.
                for (String set : values(req, "set")) {
                    DependencySet<DependencyName> members = cc.newDependencySet();
                    for (String member : set.substring(set.indexOf(':') + 1).split(",")) {
                        members.add(name(member));
                    }
                    cc.addDependencySet(name(set.substring(0, set.indexOf(':'))), members);
                }
            } catch (HPDException e) {
                // doGet may only throw IOException, so the api's checked exception is wrapped and
                // nothing further is written.
                throw new IOException(e);
            }
            // The header and the word "discarded" are written first so that a test can check that
            // the reset took them back out of both the response and the cached copy.
            String reset = req.getParameter("reset");
            if (reset != null) {
                resp.setHeader("X-Discarded", reset);
                resp.getWriter().write("discarded");
                // Any value other than "buffer" does a full reset, which clears the headers and
                // the status as well as the body.
                if (reset.equals("buffer")) resp.resetBuffer(); else resp.reset();
            }
            resp.setContentType("text/html");
            // getRequestURI has no query string, so one path gives the same text whatever its
            // parameters.
            resp.getWriter().write("<html><body>" + req.getRequestURI() + "</body></html>");
        }

        private static String[] values(HttpServletRequest req, String name)
        {
            String[] values = req.getParameterValues(name);
            // An absent parameter yields an empty array, so the for-each loops above run zero
            // times.
            return values == null ? new String[0] : values;
        }
    }

    public static DependencyName name(String id)
    {
        return new DependencyName(SCOPE, id);
    }

    public static HpdWebApp start() throws Exception
    {
        return new HpdWebApp().addServlet(PageServlet.class, "/page/*").start();
    }

    /** Generates /page/{path}?{query} and returns its cache address once it is cached. */
    public static String page(HpdWebApp app, String path, String query) throws Exception
    {
        // The pageUri column holds the path without the query, so that is what both queries match
        // on.
        final String uri = "/page/" + path;
        assertEquals(200, app.request("GET", uri + "?" + query).getResponseCode());
        await(new Callable<Boolean>() {
            // The wait needs exactly one row. A second page at the same path, for example with
            // another query, keeps the count above 1 until await fails.
            public Boolean call() { return jdbc().queryForInt("SELECT COUNT(*) FROM vgn_set_sig WHERE pageUri=?", uri) == 1; }
        });
        String stored = jdbc().queryForObject("SELECT setName FROM vgn_set_sig WHERE pageUri=?", String.class, uri);
        // The address is whatever follows the first '#'. With no '#', indexOf gives -1 and the
        // whole setName is used.
        final String address = stored.substring(stored.indexOf('#') + 1);
        // The signature row can appear before the body is written, so this second wait covers the
        // file.
        await(new Callable<Boolean>() {
            public Boolean call() { return cached(address); }
        });
        return address;
    }

    /** Whether the cache holds a body for the page at this address. */
    public static boolean cached(String address)
    {
        // Bodies sit two levels deep under the first configured cache's root: address "abcd12" is
        // looked up in "ab/cd". An address shorter than four characters throws.
        File dir = new File(HPD.getConfig().getCaches().get(0).getCacheRoot(),
            address.substring(0, 2) + "/" + address.substring(2, 4));
        // list() returns null when the directory does not exist yet; the loop guard treats that as
        // not cached.
        String[] names = dir.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].startsWith(address + ".") && names[i].endsWith(".body")) return true;
        }
        return false;
    }

    public static void awaitUncached(final String... addresses) throws Exception
    {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Passes only once none of the addresses has a body file; with no addresses it
                // passes on the first call.
                for (String address : addresses) if (cached(address)) return false;
                return true;
            }
        });
    }

    /** Waits up to 20 seconds for the condition. */
    public static void await(Callable<Boolean> condition) throws Exception
    {
        // Up to 200 checks 100 ms apart, then one more call decides the assertion. The condition
        // can therefore run up to 202 times and must tolerate being called repeatedly.
        for (int i = 0; i < 200 && !condition.call(); i++) Thread.sleep(100);
        assertTrue("condition not met in time", condition.call());
    }

    public static JdbcTemplate jdbc()
    {
        return new JdbcTemplate(HPD.getDataSource());
    }

    public static Object bean(String name)
    {
        // Takes the bean factory from the singleton locator. Releasing it in finally hands back
        // the reference even when getBean throws.
        BeanFactoryReference ref = ContextSingletonBeanFactoryLocator
            .getInstance(HPD.DMC_BEANREFFACTORY_XML).useBeanFactory(HPD.HPD_FACTORY_NAME);
        try {
            return ref.getFactory().getBean(name);
        } finally {
            ref.release();
        }
    }

    /** An attribute of the dependency manager's runtime MBean. */
    public static long stat(String attribute) throws Exception
    {
        MBeanServer server = HPD.getJmx().getRuntimeServer();
        // Matches the first MBean in any domain with these two keys. If none is registered, next()
        // throws NoSuchElementException.
        ObjectName name = server.queryNames(
            new ObjectName("*:componenttype=DependencyManager,resourcename=runtime,*"), null).iterator().next();
        // Goes through Number so that an int or a long attribute both come back as long.
        return ((Number) server.getAttribute(name, attribute)).longValue();
    }
}
