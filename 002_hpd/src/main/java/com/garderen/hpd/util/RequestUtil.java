package com.garderen.hpd.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Request values the cache works with. Each is read from a request attribute first, then from the
 * header that regeneration requests carry, then from the request itself.
 */
public class RequestUtil
{
    private static final String VARIATIONS_KEY_ATTRIBUTE = HeaderUtil.X_VGN_HPD_VARIATIONS_KEY;

    private static String attributeOrHeader(HttpServletRequest request, String name)
    {
        Object value = request.getAttribute(name);
        return value != null ? value.toString() : request.getHeader(name);
    }

    /** The requester CacheReaderFilter recorded, else the header, else null. */
    public static String getRequester(HttpServletRequest request)
    {
        return attributeOrHeader(request, HeaderUtil.X_VGN_HPD_REQUESTER);
    }

    /** The URI the cache address is built from; never null. */
    public static String getCacheAddressBaseURI(HttpServletRequest request)
    {
        String uri = attributeOrHeader(request, HeaderUtil.X_VGN_HPD_ORIGINAL_REQUEST_URI);
        return uri != null ? uri : request.getRequestURI();
    }

    public static void setCacheAddressBaseURI(HttpServletRequest request, String uri)
    {
        request.setAttribute(HeaderUtil.X_VGN_HPD_ORIGINAL_REQUEST_URI, uri);
    }

    public static String getCacheAddressBaseQueryString(HttpServletRequest request)
    {
        if (request.getAttribute(HeaderUtil.X_VGN_HPD_ORIGINAL_QUERY_STRING) != null
            || request.getHeader(HeaderUtil.X_VGN_HPD_ORIGINAL_QUERY_STRING) != null) {
            return attributeOrHeader(request, HeaderUtil.X_VGN_HPD_ORIGINAL_QUERY_STRING);
        }
        return request.getQueryString();
    }

    public static void setCacheAddressBaseQueryString(HttpServletRequest request, String queryString)
    {
        request.setAttribute(HeaderUtil.X_VGN_HPD_ORIGINAL_QUERY_STRING, queryString);
    }

    /** The URI a regeneration request is sent to: the request's own. */
    public static String getRegenURI(HttpServletRequest request)
    {
        return request.getRequestURI();
    }

    public static String getRegenQueryString(HttpServletRequest request)
    {
        return request.getQueryString();
    }

    public static void setVariationsKey(HttpServletRequest request, String key)
    {
        request.setAttribute(VARIATIONS_KEY_ATTRIBUTE, key);
    }

    public static String getVariationsKey(HttpServletRequest request)
    {
        return (String) request.getAttribute(VARIATIONS_KEY_ATTRIBUTE);
    }

    /** Logs the request line and headers at trace level. */
    public static void trace(HttpServletRequest request, Logger log)
    {
        if (!log.isTraceEnabled()) return;
        StringBuilder sb = new StringBuilder(request.getMethod()).append(' ').append(request.getRequestURI());
        if (request.getQueryString() != null) sb.append('?').append(request.getQueryString());
        for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String) names.nextElement();
            sb.append("\n  ").append(name).append(": ").append(request.getHeader(name));
        }
        log.trace(sb.toString());
    }
}
