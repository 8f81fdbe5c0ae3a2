/*
 * Captures a servlet response instead of letting it reach the client directly: the body is written
 * into a lazily created ResponseWrapperOutputStream, every header change is forwarded to the
 * wrapped response and mirrored into the caching context's HeaderMap, and the status is recorded
 * locally. Errors, redirects, non-200 statuses, uncacheable cookies and uncacheable headers each
 * mark the caching context non-cacheable. Callers let the page be generated, then call finish() to
 * close the writer or stream and emit pending headers, and then getGeneratedPage() or sendBody()
 * to read or send the captured bytes.
 */
package com.garderen.hpd.filters.capture;

import com.garderen.hpd.HPD;
import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.CachingContextInfo;
import com.garderen.hpd.api.PropertyDetails;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.config.Config;
import com.garderen.hpd.filters.ResponseAnnotator;
import com.garderen.hpd.util.CookieUtil;
import com.garderen.hpd.util.HeaderMap;
import com.garderen.hpd.util.Util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ResponseWrapper extends HttpServletResponseWrapper {

  private InternalCachingContext cachingContext;

  private ResponseAnnotationClosure annotationClosure;

  private static final Logger log = Logger.getLogger(ResponseWrapper.class);

  private static final String PAGE_GENERATION_ERROR = "unspecified page generation error";

  private static final String BYPASS_ERROR = "ResponseWrapper was bypassed by a downchain filter";

  private Config config;

  private ServletOutputStream outputStream;

  private PrintWriter writer;

  private HeaderMap headers;

  private ResponseWrapperOutputStream wrapperStream;

  private int localBufferSize;

  private byte[] page;

  private int status;

  public ResponseWrapper(HttpServletRequest req, HttpServletResponse resp, Config config, ResponseAnnotator annotator) {
    super(resp);
    setConfig(config);
    // The header map is taken only when the request has a caching context; the header overrides
    // below write to it unconditionally.
    cachingContext = (InternalCachingContext) HPD.getCachingContext(req);

    if (cachingContext != null) {
      headers = cachingContext.getHeaderMap();
    }

    // This local value is what getBufferSize() reports, and it sizes the capture stream when that
    // stream is first created.
    localBufferSize = 8192;
    page = null;
    status = HttpServletResponse.SC_OK;

    // Without an annotator the closure stays null and is passed as null to the capture stream.
    if (annotator != null) {
      annotationClosure = new ResponseAnnotationClosure(this, annotator);
    }

  }

  public void setConfig(Config config) {
    this.config = config;
  }

  public Config getConfig() {
    return Util.notNull("config", config);
  }

  public CachingContext getCachingContext() {
    return cachingContext;
  }

  /**
   * Every header setter follows the same pattern: forward to the wrapped response, then record the
   * same value in the HeaderMap so finish() can judge cacheability from it.
   */
  public void setHeader(String headerName, String headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("setting header: " + headerName + ": " + headerVal);
    }
    super.setHeader(headerName, headerVal);
    headers.setHeader(headerName, headerVal);
  }

  public void addHeader(String headerName, String headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("adding header: " + headerName + ": " + headerVal);
    }
    super.addHeader(headerName, headerVal);
    headers.addHeader(headerName, headerVal);
  }

  public void setDateHeader(String headerName, long headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("setting header: " + headerName + ": " + headerVal);
    }
    super.setDateHeader(headerName, headerVal);
    headers.setDateHeader(headerName, headerVal);
  }

  public void addDateHeader(String headerName, long headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("adding header: " + headerName + ": " + headerVal);
    }
    super.addDateHeader(headerName, headerVal);
    headers.addDateHeader(headerName, headerVal);
  }

  public void setIntHeader(String headerName, int headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("setting header: " + headerName + ": " + headerVal);
    }
    super.setIntHeader(headerName, headerVal);
    headers.setIntHeader(headerName, headerVal);
  }

  public void addIntHeader(String headerName, int headerVal) {
    if (log.isTraceEnabled()) {
      log.trace("adding header: " + headerName + ": " + headerVal);
    }
    super.addIntHeader(headerName, headerVal);
    headers.addIntHeader(headerName, headerVal);
  }

  public void setContentType(String contentType) {
    if (log.isTraceEnabled()) {
      log.trace("setting content type: " + contentType);
    }
    super.setContentType(contentType);
    // Records the container's resulting Content-Type rather than the argument, so any charset the
    // container appends is captured too.
    headers.setHeader("Content-Type", super.getContentType());
  }

  public void setCharacterEncoding(String encoding) {
    if (log.isTraceEnabled()) {
      log.trace("setting character encoding: " + encoding);
    }
    super.setCharacterEncoding(encoding);
    // Changing the encoding alters the Content-Type value, so it is re-read and recorded again.
    headers.setHeader("Content-Type", super.getContentType());
  }

  public void setContentLength(int length) {
    if (log.isTraceEnabled()) {
      log.trace("setting content length: " + length);
    }
    super.setContentLength(length);
    headers.setIntHeader("Content-Length", length);
  }

  public void setResponse(ServletResponse servletResponse) {
    if (log.isTraceEnabled()) {
      log.trace("setResponse (" + servletResponse.getClass().getName() + ")");
    }
    super.setResponse(servletResponse);

  }

  public ServletResponse getResponse() {
    log.trace("getResponse");
    return super.getResponse();
  }

  /**
   * A single capture stream is shared by getWriter() and getOutputStream(); its size is fixed from
   * getBufferSize() at creation, so a later setBufferSize() does not resize it.
   */
  private ResponseWrapperOutputStream getWrapperStream() {
    if (wrapperStream == null) {
      wrapperStream = new ResponseWrapperOutputStream(getBufferSize(), annotationClosure);
    }
    return wrapperStream;
  }

  /**
   * Writer and output stream are mutually exclusive; the writer encodes with the wrapped
   * response's character encoding as of its first creation.
   */
  public PrintWriter getWriter() throws IOException {
    log.trace("getWriter");
    if (outputStream != null) {
      throw new IllegalStateException("getOutputStream already called");
    }
    if (writer == null) {
      writer = new PrintWriter(new OutputStreamWriter(getWrapperStream(), getResponse().getCharacterEncoding()));
    }
    return writer;
  }

  public ServletOutputStream getOutputStream() throws IOException {
    log.trace("getOutputStream");
    if (writer != null) {
      throw new IllegalStateException("getWriter() already called");
    }
    if (outputStream == null) {
      outputStream = getWrapperStream();
    }
    return outputStream;
  }

  /**
   * True only when the byte stream was requested, not when the writer was used.
   */
  public boolean hasOutputStream() {
    return (outputStream != null);
  }

  public void addCookie(Cookie cookie) {
    log.trace("addCookie");
    // A cacheable cookie is stored as a Set-cookie entry in the mirrored headers; any other cookie
    // marks the response non-cacheable, unless it already is. Either way the cookie still goes to
    // the wrapped response.
    if (CookieUtil.isCookieCacheable(getConfig(), cookie)) {
      headers.addHeader("Set-cookie", CookieUtil.constructSetCookieEntry(cookie));
    } else if (cachingContext.isCacheable()) {
      cachingContext.setNonCacheable("addition of cookie " + cookie.getName());
    }
    super.addCookie(cookie);
  }

  public boolean containsHeader(String name) {
    log.trace("containsHeader");
    return super.containsHeader(name);
  }

  public String encodeURL(String url) {
    log.trace("encodeURL");
    return super.encodeURL(url);
  }

  public String encodeRedirectURL(String url) {
    log.trace("encodeRedirectURL");
    return super.encodeRedirectURL(url);
  }

  public void sendError(int statusCode, String msg) throws IOException {
    log.debug("sendError");
    status = statusCode;
    // The status is recorded before the context is marked, and a null message is replaced by the
    // generic error reason.
    uncacheable(msg == null ? PAGE_GENERATION_ERROR : msg);
    super.sendError(statusCode, msg);
  }

  public void sendError(int statusCode) throws IOException {
    sendError(statusCode, null);
  }

  public void sendRedirect(String location) throws IOException {
    log.debug("sendRedirect");
    uncacheable("redirected to " + location);
    super.sendRedirect(location);
  }

  public void setStatus(int statusCode) {
    log.trace("setStatus");
    status = statusCode;
    // Any status other than 200, for example 201 or 304, makes the response non-cacheable.
    if (statusCode != HttpServletResponse.SC_OK) {
      uncacheable(PAGE_GENERATION_ERROR);
    }
    super.setStatus(statusCode);
  }

  /**
   * Marks the context non-cacheable only when the cacheable flag is currently true or still at its
   * default; a flag explicitly set to false is left as it is.
   */
  private void uncacheable(String msg) {
    CachingContextInfo info = cachingContext.getInfo();
    PropertyDetails<Boolean> details = info.getCacheableDetails();
    if ((details.getValue().booleanValue()) || (details.isDefault())) {
      cachingContext.setNonCacheable(msg);
    }
  }

  public int getStatus() {
    return status;
  }

  public Locale getLocale() {
    log.trace("getLocale");
    return super.getLocale();
  }

  public String getContentType() {
    log.trace("getContentType");
    return super.getContentType();
  }

  public String getCharacterEncoding() {
    log.trace("getCharacterEncoding");
    return super.getCharacterEncoding();
  }

  public int getBufferSize() {
    log.trace("getBufferSize");
    return localBufferSize;
  }

  // Output is held in the wrapper stream, so there is nothing to flush here.
  public void flushBuffer() throws IOException {
    log.trace("flushBuffer");
  }

  public boolean isCommitted() {
    log.trace("isCommitted");
    return super.isCommitted();
  }

  /**
   * Also drops the captured body, the mirrored headers and the recorded status.
   */
  public void reset() {
    log.trace("reset");
    super.reset();
    resetBuffer();
    headers.clear();
    status = HttpServletResponse.SC_OK;
  }

  /**
   * Also drops the body captured so far, including characters still held by the writer.
   */
  public void resetBuffer() {
    log.trace("resetBuffer");
    super.resetBuffer();
    // Flushing first pushes characters held by the encoder into the capture stream, so its reset
    // discards them instead of letting them surface later.
    if (writer != null) writer.flush();
    if (wrapperStream != null) wrapperStream.reset();
  }

  public void setLocale(Locale locale) {
    log.trace("setLocale");
    super.setLocale(locale);
  }

  /**
   * Closing the writer flushes its encoder into the capture stream before the headers are judged.
   */
  public void finish() throws IOException {
    log.trace("finish");
    if (writer != null) {
      writer.close();
    } else if (outputStream != null) {
      outputStream.close();
    }

    if (cachingContext.isCacheable()) {
      // Pending headers are emitted to the wrapped response only when the context ignores
      // cache-control headers or the mirrored headers are themselves cacheable; otherwise the
      // response is marked non-cacheable with the reason "response headers".
      if (cachingContext.getIgnoreCacheControlHeaders() || (headers.isCacheable())) {
        headers.emitPendingHeaders(((HttpServletResponse) getResponse()));
      } else {
        cachingContext.setNonCacheable("response headers");
      }
    }
  }

  public void setBufferSize(int len) {
    log.trace("setBufferSize");
    // Kept locally because getBufferSize() reports this value instead of asking the container.
    localBufferSize = len;
    super.setBufferSize(len);
  }

  public HeaderMap getHeaderMap() {
    return headers;
  }

  public String getHeader(String header) {
    // Answers from the mirrored set-header map, not from the wrapped response.
    return headers.getSetHeaders().get(header);
  }

  /**
   * The page is built once: the capture stream is closed and its bytes kept, so later calls return
   * the same array. If nothing was ever written, an empty stream is created and closed.
   */
  public byte[] getGeneratedPage() throws IOException {
    if (page == null) {
      ResponseWrapperOutputStream wrapperStream = getWrapperStream();
      wrapperStream.close();
      page = wrapperStream.getBytes();
    }
    return page;
  }

  public void sendBody() throws IOException {
    log.debug("sendBody");
    ServletResponse response = getResponse();
    ServletOutputStream os = null;
    try {
      os = response.getOutputStream();
      byte[] bytes = getGeneratedPage();
      // Goes through this class's own override, so the length is also recorded in the mirrored
      // headers before the bytes are written.
      setContentLength(bytes.length);
      os.write(bytes);
    } catch (IllegalStateException e) {
      if (log.isEnabledFor(Level.ERROR)) {
        log.error(BYPASS_ERROR + ", response will not be cached", e);
      }
      cachingContext.setNonCacheable(BYPASS_ERROR + ": " + e.getMessage());
    } finally {
      if (os != null) os.close();
    }
  }

}
