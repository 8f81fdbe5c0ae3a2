/*
 * Chooses the annotation pattern for a response from its MIME type, returning null whenever no
 * annotation applies. The type is looked up as given and then with its parameters stripped,
 * responses carrying any configured skip header are excluded, and ${cacheAddress} is filled in
 * from the request signature.
 */
package com.garderen.hpd.filters.capture;

import com.garderen.hpd.api.CachingContext;
import com.garderen.hpd.cache.InternalCachingContext;
import com.garderen.hpd.filters.ResponseAnnotator;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

public class StandardResponseAnnotator implements ResponseAnnotator {

  private Map<String, String> mimeTypePatterns;

  private Set<String> skipHeaders;

  public Map<String, String> getMimeTypePatterns() {
    return mimeTypePatterns;
  }

  /**
   * Takes a raw Map, which is stored unchecked as a String-to-String map.
   */
  public void setMimeTypePatterns(Map mimeTypePatterns) {
    this.mimeTypePatterns = mimeTypePatterns;
  }

  public void setSkipResponsesWithHeaders(Set<String> skipHeaders) {
    this.skipHeaders = skipHeaders;
  }

  public String annotateResponse(String mimeType, CachingContext cachingContext, HttpServletResponse response)
    throws IOException {
    if (mimeType == null) {
      return null;
    }

    if (mimeTypePatterns == null) {
      return null;
    }

    String pattern = mimeTypePatterns.get(mimeType);
    if (pattern == null) {
      // Falls back to the bare type, e.g. "text/html; charset=UTF-8" is looked up again as
      // "text/html".
      int semi = mimeType.indexOf(';');
      if (semi >= 0) {
        mimeType = mimeType.substring(0, semi);
        pattern = mimeTypePatterns.get(mimeType);
      }
    }

    if (pattern == null) {
      return null;
    }

    // Any single skip header already present on the response suppresses annotation.
    if ((skipHeaders != null) && (!skipHeaders.isEmpty())) {
      for (String header : skipHeaders) {
          if (response.containsHeader(header)) {
              return null;
          }
      }
    }

    // For other context types the placeholder is left in the pattern as it stands.
    if (cachingContext instanceof InternalCachingContext) {
      InternalCachingContext icc = (InternalCachingContext) cachingContext;
      pattern = pattern.replace("${cacheAddress}", icc.getRequestSignature().getSecondaryAddress().getAddress());
    }

    return pattern;
  }
}
