/*
 * Stores a caching context on a servlet request and reads back a dependency-name list from another
 * request attribute, so code handling the same request can share both.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.api.DependencyName;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for storing and reading caching data in request attributes.
 */
public class CachingContextUtilHelper {

    static void setCachingContext(HttpServletRequest request,
                                  CachingContext cachingContext) {
        // Setting this attribute replaces any context already stored on the request.
        request.setAttribute("vgn.hpd.requestcontext", cachingContext);
    }

    @SuppressWarnings("unchecked")
    static List<DependencyName> getEarlyDependencies(HttpServletRequest request) {
        // Returns null if the attribute is unset; because the cast is unchecked, wrongly typed
        // elements fail only when they are read.
        return (List<DependencyName>) request.getAttribute("vgn.hpd.dependencies");
    }

}
