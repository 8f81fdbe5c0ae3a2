/*
 * Builds a caching context for a request in two steps. The subclass allocates the context, then
 * the base class stores it in the request, marks any non-GET method non-cacheable and adds the
 * early dependencies recorded for the request.
 */
package com.garderen.hpd.cache;

import com.garderen.hpd.api.DependencyName;
import com.garderen.hpd.api.HPDException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractCachingContextFactory implements CachingContextFactory {

  public InternalCachingContext newCachingContext(HttpServletRequest req) throws HPDException {
    InternalCachingContext cc = allocateCachingContext(req);
    init(req, cc);
    return cc;
  }

  protected abstract InternalCachingContext allocateCachingContext(HttpServletRequest req);
	
  protected void init(HttpServletRequest req, InternalCachingContext cc) throws HPDException {
    
    /*
     * Save the CC into the request for later use.
     */
    CachingContextUtilHelper.setCachingContext(req, cc);
    
    /*
     * Set the cacheability of this context
     */
    if (!req.getMethod().equals("GET")) {
      // A POST request, for example, gets the reason "POST request is not cacheable".
      cc.setNonCacheable(req.getMethod() + " request is not cacheable");
    }
    
    /*
     * Add early dependencies if defined
     */
    List<DependencyName> earlyDeps = CachingContextUtilHelper.getEarlyDependencies(req);
    // Null means the request recorded no early dependencies.
    if (earlyDeps != null) {
      for (DependencyName earlyDep : earlyDeps) {
        cc.addDependency(earlyDep);
      }
    }
  }


}
