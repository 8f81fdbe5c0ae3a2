/*
 * Creates a StandardCachingContext for each request and seeds its defaults from an optional XML
 * resource. init() parses that resource with a validating, namespace-aware SAX parser into one
 * global matcher and an ordered array of URI-pattern matchers; without a readable resource both
 * stay null and only the built-in code defaults apply. For each request, the two-argument init
 * applies the global defaults first and then those of the first matching pattern, so pattern
 * values are layered over the global ones.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class StandardCachingContextFactory extends AbstractCachingContextFactory
{
    private static final Logger log = Logger.getLogger(StandardCachingContextFactory.class);
    /**
     * Set before init(); may be null or point at a resource that does not exist, and both cases
     * are logged as warnings.
     */
    private Resource cacheDefaults;
    private ContextDefaultsMatcher[] matchers;
    private ContextDefaultsMatcher defaultMatcher;
    
    public void setCacheDefaults(Resource res)
    {
        cacheDefaults = res;
    }

    @Override
    protected InternalCachingContext allocateCachingContext(HttpServletRequest request)
    {
        return new StandardCachingContext(request);
    }
    
    @Override
    protected void init(HttpServletRequest request, InternalCachingContext icc) throws HPDException
    {
        super.init(request, icc);
        // The cast holds because allocateCachingContext always creates a StandardCachingContext.
        StandardCachingContext cc = (StandardCachingContext)icc;
        if (defaultMatcher != null)
        {
            defaultMatcher.setDefaults(cc);
        }
        if (matchers != null)
        {
            String uri = request.getRequestURI();
            // Matchers are tried in document order; the first match applies its defaults and
            // returns, so later matching patterns are ignored.
            for (ContextDefaultsMatcher matcher : matchers)
            {
                if (matcher.match(uri))
                {
                    if (log.isDebugEnabled())
                        log.debug("Request matches context initializer pattern" + matcher.getPattern().pattern());
                    matcher.setDefaults(cc);
                    return;
                }
            }            
        }
        // Also reached when no resource was read and matchers is null.
        log.debug("Request matches no context initializer patterns");
    }

    public void init() throws IOException
    {
        if (cacheDefaults != null && cacheDefaults.exists())
        {
            if (log.isInfoEnabled())
                log.info("Reading " + cacheDefaults.getDescription() + " for CachingContext factory defaults:");
            readDefaults(cacheDefaults);
        }
        else if (log.isEnabledFor(Level.WARN))
        {
            if (cacheDefaults == null)
            {
                log.warn("No resource specified for default values for CachingContext factory; using built-in defaults.");
            }
            else
            {
                log.warn("Cannot locate " + cacheDefaults.getDescription()
                        + " specified for CachingContext factory defaults; using built-in defaults.");            
            }
        }
    }
    
    private void readDefaults(Resource defaults)
    {
        InputStream is = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();

            factory.setValidating(true);
            factory.setNamespaceAware(true);
            // external general entities are not resolved
            try
            {
                // Parsers that do not support this feature throw a SAXException, which is logged
                // at debug level while parsing continues.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            }
            catch (SAXException e)
            {
                log.debug(e);
            }
            SAXParser parser = factory.newSAXParser();
            ArrayList<ContextDefaultsMatcher> list = new ArrayList<ContextDefaultsMatcher>();

            // Created before parsing and filled in by the handler, which also appends one matcher
            // per pattern to the list in document order.
            defaultMatcher = new ContextDefaultsMatcher("global defaults from " + defaults.getDescription());
            is = defaults.getInputStream();
            parser.parse(is, new ContextDefaultsSAXHandler(defaultMatcher, list, defaults.getDescription()));

            // Assigned only after a successful parse; any parse, configuration or I/O failure is
            // logged and rethrown as a RuntimeException, which fails init().
            matchers = list.toArray(new ContextDefaultsMatcher[list.size()]);
            if (log.isInfoEnabled())
                log.info("Successfully parsed the document; " + list.size() + " matchers found");
        }
        catch (SAXParseException e)
        {
            log.error(e);
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            log.error(e);
            throw new RuntimeException(e);
        }
        catch (ParserConfigurationException e)
        {
            log.error(e);
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            log.error(e);
            throw new RuntimeException(e);
        }
        finally
        {
            // The stream is closed on every path, and a failure to close it is ignored.
            if (is != null)
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // Ignore
                }
        }

    }

}
