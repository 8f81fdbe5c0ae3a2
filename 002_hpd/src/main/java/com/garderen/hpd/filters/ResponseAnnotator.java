/*
 * Contract for producing text to add to a captured response, given its content type, caching
 * context and servlet response.
 */
package com.garderen.hpd.filters;

import com.garderen.hpd.api.CachingContext;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public interface ResponseAnnotator {
   String annotateResponse(String contentType, CachingContext cachingContext, HttpServletResponse response)
      throws IOException;
}
