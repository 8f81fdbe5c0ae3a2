package com.garderen.hpd.filters.reader;

import com.garderen.hpd.api.CachingContextUtil;
import com.garderen.hpd.api.HPDException;
import com.garderen.hpd.cache.BodyEntry;
import com.garderen.hpd.cache.CacheReader;
import com.garderen.hpd.cache.CacheReaderStats;
import com.garderen.hpd.cache.memory.MemoryCache;
import com.garderen.hpd.cache.reader.CacheReadAudit;
import com.garderen.hpd.cache.reader.CacheReadStatus;
import com.garderen.hpd.config.AbstractConfigurableClient;
import com.garderen.hpd.config.CacheReaderConfigInfo;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.jmx.util.JmxUtil;
import com.garderen.hpd.util.EntityTag;
import com.garderen.hpd.util.RequestUtil;
import com.garderen.hpd.util.UUIDGenerator;
import com.garderen.hpd.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A servlet filter that serves GET and HEAD requests from the local cache reader and forwards
 * everything else down the chain. It also exposes the reader's statistics over JMX.
 */
public class CacheReaderFilter extends AbstractConfigurableClient
		implements
			Filter,
			CacheReaderFilterMBean
{

/*
 * Controller servlet filter
 * checks the cache for a matching request and serves the cached response;
 * if there is no match, the request is forwarded down the filter chain.
 */
	
    private final Logger log = Logger.getLogger(getClass());

    private CacheReader cacheReader;
    private boolean enabled = true;
    private Config config;

    public void setConfig(Config config)
    {
        this.config = config;
    }

    /**
     * Only one local definition is used. If several are listed, the last one wins, which is also
     * the one named in the warning. Remote-only definitions disable the filter and leave
     * cacheReader null, and no definitions at all fails startup. setConfig must run first.
     */
    public void initReader() 
    {
		if (cacheReader == null) {
			List definitions = config.getAllCacheReaders();
			CacheReaderConfigInfo localCacheReaderDefinition =null;
			int nLocal = 0;
			int nRemote = 0;

			for (Iterator it = definitions.iterator(); it.hasNext();) {
				CacheReaderConfigInfo definition = (CacheReaderConfigInfo) it
						.next();
				if (definition.isLocal()) {
					nLocal++;
					localCacheReaderDefinition = definition;
				} else {
					nRemote++;
				}
			}
			
			if (nLocal > 0) {
				if (nLocal > 1) {
					log.warn("Should only have one local cache reader defined;"
							+ " using definition for cache reader "
							+ localCacheReaderDefinition.getQuotedName());
				}
				if (nRemote > 0) {
					log
							.warn("Ignoring remote cache reader definitions since"
									+ " local cache reader is defined");
				}
			} else if (nRemote > 0) {
				log
						.warn("Only remote cache reader definition(s) supplied;"
								+ " disabling cache reader filter");
				// cacheReader stays null here, so a later call repeats the scan and doFilter
				// declines without auditing.
				setEnabled(false);
			} else {
				throw new RuntimeException(
						"No cache reader definitions supplied");
			}

			if (enabled) {
				try {
					cacheReader = new MemoryCache(localCacheReaderDefinition);
					subscribe(localCacheReaderDefinition);
					JmxUtil.registerMBean(this, JmxUtil.getObjectName(
							"CacheReader", localCacheReaderDefinition.getName(),
							"runtime"));
				} catch (HPDException e) {
					throw new RuntimeException(e);
				}
			}
		} else {
			log.info("Skipping redundant cache reader initialization"); 
		}
    }

	public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    public void destroy() {
       //does nothing.
    }
    
    public void doFilter(
				    final ServletRequest servletRequest,
				    final ServletResponse servletResponse,
				    final FilterChain filterChain)
    throws IOException, ServletException {
    	
    	// The audit is fetched before any branch so that every exit path records exactly one
    	// status.
    	CacheReadAudit audit = CacheReadAudit.get(servletRequest);

    	if (!(servletRequest instanceof HttpServletRequest))
        {
    		audit.log(CacheReadStatus.DECLINED, REASON_UNSUPPORTED_PROTOCOL);
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
    	
        // record who made this request by setting the requester attribute here.
    	HttpServletRequest request = (HttpServletRequest)servletRequest;
    	String requester = RequestUtil.getRequester(request);
    	if (requester == null) {
    		requester = UUIDGenerator.getUUID();
            // The generated id is stored on the request so that code further down the chain can
            // see the same requester.
            request.setAttribute("X-Vgn-HPD-Requester", requester);
    	}
    	audit.addKeyValue("requester", requester);
    	if (!isEnabled())
    	{
    		// if we have a cache reader, it's really disabled
    		if (cacheReader != null) {
    			audit.log(CacheReadStatus.DECLINED, REASON_DISABLED);
    		}
    		filterChain.doFilter(servletRequest, servletResponse);
    		return;
    	}
    	
    	
    	
    	HttpServletResponse response = (HttpServletResponse) servletResponse;
    	// if there is a parent filter with caching context, skip the reader filter.
    	if (CachingContextUtil.getCachingContext(request) != null) {
			audit.log(CacheReadStatus.DECLINED, REASON_CACHING_CONTEXT_SET);
			log.debug(REASON_CACHING_CONTEXT_SET);
			filterChain.doFilter(request, response);
			return;
		}

    	String method = request.getMethod();
		if ( !"GET".equals(method) 
    		&& !"HEAD".equals(method))
    	{
			audit.log(CacheReadStatus.DECLINED, REASON_UNSUPPORTED_METHOD + request.getMethod() + ". ");
    		// Nothing is done to cache for any method other than GET and HEAD.
    		filterChain.doFilter(request, response);
    		return;
    	}


    	// Regeneration requests skip the cache so that the chain produces a fresh response.
    	if (request.getHeader("X-Vgn-HPD-Regen") != null) {
			audit.log(CacheReadStatus.DECLINED, REASON_REGEN);
			filterChain.doFilter(request, response);
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Handling " + request.getMethod() + " "
					+ request.getRequestURI());
		}
		
		BodyEntry entry;
		
		try {
			entry = cacheReader.check(request);
			if (log.isTraceEnabled())
				log.trace("\n" + getStats());
		} catch (HPDException e) {
			// TODO are we supposed to be silently marching on?!
			// If so, this could be a problem.
			if (log.isEnabledFor(Level.WARN))
				log.warn(REASON_CACHE_READ_ERROR, e);
			audit.log(CacheReadStatus.DECLINED, REASON_CACHE_READ_ERROR);
			filterChain.doFilter(request, response);
			return;
		}
		
		if ( entry == null)
		{
			audit.log(CacheReadStatus.CACHE_MISS);
			filterChain.doFilter(request, response);
		}
		else
		{
			try {
				this.serveCachedResponse( request, response, entry);
				audit.log();
			}
			catch( Exception e)
			{
				if (log.isEnabledFor(Level.WARN))
					log.warn(REASON_ERROR_SERVING, e);
				
				audit.log(CacheReadStatus.DECLINED, REASON_ERROR_SERVING);
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
    }
    
    private static final String MAX_AGE_DIRECTIVE = "max-age";
    
    private static final String REASON_DISABLED =
    	"Cache Reader is disabled. ";
    private static final String REASON_UNSUPPORTED_PROTOCOL =
    	"Skipping non-HTTP request. ";
    private static final String REASON_UNSUPPORTED_METHOD =
    	"Unsupported HTTP method ";
    private static final String REASON_REGEN =
    	"Forwarding regeneration request. ";
    private static final String REASON_CACHE_READ_ERROR =
    	"Error reading cache. ";
    private static final String REASON_ERROR_SERVING =
    	"Error serving cached response. ";
    private static final String REASON_CACHING_CONTEXT_SET =
    	"Skipping request because caching context was previously set.";

    
	/**
	 * Conditional checks run in a fixed order: If-Match (412), then If-None-Match, then
	 * If-Modified-Since (304), and only then are the cached headers and body sent. The entry must
	 * have a non-null last-modified date.
	 */
	protected void serveCachedResponse( HttpServletRequest request, HttpServletResponse response,
			BodyEntry entry) throws IOException, ParseException
	{
		response.setHeader("x-vgn-hpd-cached", "true");
		// Find out the last-modified time
		Date lastModified = entry.getLastModified();
		long lastModifiedTime = lastModified.getTime();
		
		// First, check the "If-Modified-Since" header.  If the last modified time is not newer,
		// return a 304 Not Modified as we should.
		long ifModifiedSince = request.getDateHeader("If-Modified-Since");
		
		EntityTag entityTag = null;
		String etagValue = entry.getHeaders().getEtag();
		if (etagValue != null)
			entityTag = EntityTag.parse(etagValue);

		// Next, check the "If-Match" header.  If it exists and it doesn't match, return a 412
		// failed precondition.
		String ifMatchHeader = request.getHeader("If-Match");
		// An entry without an ETag fails every If-Match.
		if (ifMatchHeader != null
			&& (entityTag == null || ! entityTag.matchesHeader(ifMatchHeader, true)))
		{
			if (log.isDebugEnabled())
				log.debug("Precondition failed on conditional request, sending 412 response");
			response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);

			return;
		}
		
		// Next, check the "If-None-Match" header.  If it exists and it matches, return "304 not modified"

		boolean ifNoneMatchPassed = true;
		String ifNoneMatchHeader = request.getHeader("If-None-Match");
		if (ifNoneMatchHeader != null)
		{
			if ("*".equals(ifNoneMatchHeader) || (entityTag != null && entityTag.matchesHeader(ifNoneMatchHeader, false)))
			{
				// The spec says that IRO GET/HEAD requests should return "Not modified" even
				// if the "last modified" date is not present.
				if (ifModifiedSince == -1)
				{
					sendNotModified(response, entityTag);
					return;
				}
			}
			else
			{
				// A non-matching If-None-Match blocks the date-based 304 below, so the full
				// response is sent.
				ifNoneMatchPassed = false;
			}
		}

		// Tolerate up to 999 ms difference, since HTTP dates have one-second resolution.
		if (ifNoneMatchPassed && lastModifiedTime != 0 && ifModifiedSince != -1 && lastModifiedTime <= ifModifiedSince + 999)
		{
			// Dates are compared with a 999 ms allowance. For example, last modified at
			// 12:00:00.750 against If-Modified-Since 12:00:00 gives 750 <= 0 + 999, so 304. A
			// last-modified time of 0 counts as unknown and never yields a 304 here.
			sendNotModified(response, entityTag);
			return;
		}
		
		// Cached headers go out first, so the Last-Modified and stale-header checks below see them
		// on the response.
		entry.getHeaders().emitCachedHeaders(response);
		// Set the Last-Modified header when the cached headers have none,
		// except for SSI responses.
		boolean setLastModified = !"true".equals(entry.getHeaders().getSetHeaders().get("X-Vgn-HPD-SSI"));
		if (setLastModified && lastModifiedTime > 0 && !entry.getHeaders().hasLastModified())
		{
			response.setDateHeader("Last-Modified", lastModifiedTime); 
		}
		
		// HEAD gets headers only, without stale headers or a body.
		if ("HEAD".equals(request.getMethod()))
		{
			
			if (log.isDebugEnabled())
				log.debug("Serving 200 response to HEAD request");
			response.setStatus(HttpServletResponse.SC_OK);
			return;
		}
		
		if (log.isDebugEnabled())
			log.debug("Serving response from " + entry.getInputStreamDescription());
		Date now = new Date();
		// Staleness is judged at serve time, so an expired entry is still served but marked stale.
		if (entry.isExpired(now))
		{
			addStaleHeaders(response, entry, now);
		}
		serveInputStream(entry.getContentLength(), entry.getInputStream(), response);    
	}
	
	/**
	 * If this response is stale according to its "Cache-Control" and "Expires"
	 * headers and it has been handed back as-is from the cache, 
	 * then it must have one of these headers added.
	 * (No, HPD is not a proper HTTP cache.)
	 * @param response the response being served
	 * @param entry the response entry, used to get additional headers needed
	 * @param now current date/time
	 */
	private void addStaleHeaders(HttpServletResponse response, BodyEntry entry, Date now)
	{
		// This checks headers already emitted from the cache entry, not the stored copy.
		if (response.containsHeader("Cache-Control"))
		{
			//if the response contains Cache-Control header, but does not contains an Expires header,
			//we need to supply one, or else, according to the HTTP 1.1 spec
			//http://www.w3.org/Protocols/rfc2616/rfc2616-sec14.html#sec14.9.3
			//if max-age or s-maxage is present in the response, then the clients can accept 
			//a stale response, even if no "Expires" header in the response.
			//therefore, the stale part can only be determined by the clients
			//IE in some cases, will interpret the stale response as fresh response, 
			//which is kind of wierd
			//so here, we have a hack for IE, 
			//if this response contains Cache-Control, we need to check if there is no "Expires" header
			//if so, we calculate one based on the original Cache-Control's max-age. 
			//if it doesn't exist, we use 0 as the max-age.
			if (!response.containsHeader("Expires"))
			{
				long maxAge = 0 ;
				String originalCacheControl = entry.getHeaders().getSetHeaders().get("Cache-Control");
				if(originalCacheControl != null){
					// Splitting on '=', ',' and space turns "public, max-age=60" into public,
					// max-age, 60, so maxAge becomes 60000 ms and Expires is now + 60 s. If
					// max-age is the last token or is not a number, this throws, and doFilter then
					// hands the request to the chain.
					StringTokenizer st= new StringTokenizer(originalCacheControl, "=, ", false);
					while(st.hasMoreTokens()){
						String token = st.nextToken();
						if(MAX_AGE_DIRECTIVE.equals(token)){
							maxAge = Integer.parseInt(st.nextToken()) * 1000L;
							break;
						}
					}
				}
				long expires = now.getTime() + maxAge;
				if (log.isTraceEnabled()) {
					log.trace("Stale response has Cache-Control: "+originalCacheControl);
					log.trace("                  adding Expires: " 
						+new Date(expires));
				}
				response.addDateHeader("Expires", expires);
			}
		}
		else
		{
			// Response contains no Cache-Control
			if (response.containsHeader("Expires"))
			{
				long expires = entry.getHeaders().getExpires();
				// Integer division truncates toward zero: an Expires 2500 ms ahead gives
				// max-age=2, and one 1500 ms past gives -1, which is clamped to 0.
				String cacheControl = MAX_AGE_DIRECTIVE + "=" 
					+ Math.max(0, (expires - now.getTime()) / 1000);
				
				if (log.isTraceEnabled())
				{
					log.trace("Stale response Expires: " + new Date(expires));
					log.trace("  adding Cache-Control: " + cacheControl);
				}
				// This is best way to make a response stale from this cache & all others.
				response.addHeader("Cache-Control", cacheControl);
			}
			else
			{
				// Neither Expires nor Cache-Control.
				if (log.isTraceEnabled())
				{
					log.trace("Stale response has no Cache-Control or Expires header");
					log.trace("adding \"Cache-Control: " + MAX_AGE_DIRECTIVE + "=0\" and "
						+ "\"Expires: " + now + "\"");
				}
				// With neither header present, both are added so the response expires immediately.
				response.addHeader("Cache-Control", MAX_AGE_DIRECTIVE + "=0");
				response.addDateHeader("Expires", now.getTime());
			}
		}
	}
	
	private void sendNotModified(HttpServletResponse response, EntityTag etag)
	{
		log.debug("Not modified");
		// The 304 repeats the ETag so clients can keep matching it.
		if (etag != null)
			response.setHeader("ETag", etag.toString());
		response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
	}
    
    private String dumpDate(long millis)
    {
        Date date = new Date(millis);
        StringBuilder sb = new StringBuilder();
        return sb.append(date.toString()).append(" (").append(millis).append(")").toString();
    }
    
    private String dumpDate(Date date)
    {
        StringBuilder sb = new StringBuilder();
        return sb.append(date.toString())
        		.append(" (").append(date.getTime()).append(")").toString();
    }

    
    private void serveInputStream(long contentLength, InputStream in, 
    		HttpServletResponse response) throws IOException {
    	
    	// Lengths above Integer.MAX_VALUE leave Content-Length unset, and the body is still
    	// streamed.
    	if (contentLength <= Integer.MAX_VALUE)
            response.setContentLength((int) contentLength); 

    	try {
    			ServletOutputStream os = null;
    			try
    			{
    		    	// Assume that the stream was successfully a ServletOutputStream;
    		    	// it isn't easy to test for that.
    				os = response.getOutputStream();
	    			Util.xferStream(in, os);
    			}
    			catch (IllegalStateException e)
    			{
    				// Apparently this is not a ServletOutputStream;
    				// assume that it previously called response.getWriter, which hoses us.
    			PrintWriter w = null;
    			try
    			{
	    			w = response.getWriter();
		    		// The bytes are decoded with the response encoding, so the writer re-encodes
		    		// them in the same charset.
		    		Reader r = new InputStreamReader(in, response.getCharacterEncoding());
		    		Util.xferChars(r, w);
    			}
    			finally
    			{
    				if (w != null)
    					try { w.close(); } catch (Exception ee) {}
    			}
    		}
	    	finally
	    	{
	    		if (os != null)
	    			try { os.close(); } catch (Exception ex) {}
	    	}
    	}
    	finally
    	{
    		// if we got this far, close the input stream in case it isn't a Bodyentry
    		if (in != null)
    			try { in.close(); } catch (Exception ex) {}
    	}
    }

   // JMX-related methods - decorate pass through to the cache reader.
    private CacheReaderStats getStats() {
		return cacheReader.getStats();
	}
	public long getDiskHits() {
		return getStats().getDiskHits();
	}
	public long getHits() {
		return getStats().getHits();
	}
	public long getMemoryEntries() {
		return getStats().getMemoryEntries();
	}
	public long getMemoryHits() {
		return getStats().getMemoryHits();
	}
	public long getMemoryUsageBytes() {
		return getStats().getMemoryUsageBytes();
	}
	public void resetStats() {
		getStats().resetStats();
	}
	public boolean isRunning() {
		return getStats().isRunning();
	}
	public long getRequests() {
		return getStats().getRequests();
	}
	public long getMisses() {
		return getStats().getMisses();
	}
	public long getMemCacheValidOnLookup() {
		return getStats().getMemCacheValidOnLookup();
	}
	public long getMemCacheValidatedOnLookup() {
		return getStats().getMemCacheValidatedOnLookup();
	}
	public long getMemCacheRefreshedOnLookup() {
		return getStats().getMemCacheRefreshedOnLookup();
	}
	public long getBodyEntriesWithData() {
		return getStats().getBodyEntriesWithData();
	}
	public long getBodyEntriesWithoutData() {
		return getStats().getBodyEntriesWithoutData();
	}
	public long getVariationEntries() {
		return getStats().getVariationEntries();
	}
	public int getRevalidationInterval() {
		return cacheReader.getRevalidationInterval();
	}
	public void setRevalidationInterval(int interval) {
		cacheReader.setRevalidationInterval(interval);
	}
	public String[][] getMruAddresses(int n) {
		String[][] result = getStats().getMruAddresses(n);
		if (log.isDebugEnabled())
			log.debug(result.length + " MRU addresses found");
		if (log.isTraceEnabled()) {
			for (int i = 0; i < result.length; i++) {
				// Only the first and last 10 rows are traced. For example, 25 rows print 0–9, one
				// "...", then 15–24.
				if (i < 10 || i + 10 >= result.length) {
					String[] strings = result[i];
					StringBuilder buf = new StringBuilder(" [");
					for (int j = 0; j < strings.length; j++) {
						if (j > 0)
							buf.append(", ");
						buf.append(strings[j]);
					}
					buf.append("]");
					log.trace(buf);
				} else if (i == 10)
					log.trace(" ...");
			}
		}
		return result;
	}
	public boolean canTouchParams() {
		return cacheReader.canTouchParams();
	}
	public String getVersion() {
		return getStats().getVersion();
	}
	
}
