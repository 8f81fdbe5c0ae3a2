/*
 * Creates an InternalCachingContext for an incoming servlet request, declaring HPDException on
 * failure.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.HPDException;

import javax.servlet.http.HttpServletRequest;

public interface CachingContextFactory {
    InternalCachingContext newCachingContext(HttpServletRequest req) throws HPDException;
}
