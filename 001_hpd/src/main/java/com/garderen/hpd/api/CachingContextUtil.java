/*
 * Static helpers that find the request's caching context in a request attribute and record
 * dependency names on it. When no context is set yet, the names are queued in a list stored under
 * the dependency attribute instead.
 */
package com.garderen.hpd.api;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class CachingContextUtil
{
  public static final String CACHING_CONTEXT_KEY = "vgn.hpd.requestcontext";
  public static final String DEPENDENCY_KEY = "vgn.hpd.dependencies";

  public static CachingContext getCachingContext(HttpServletRequest request)
  {
    // The literal equals CACHING_CONTEXT_KEY; the result is null when the attribute is absent.
    return (CachingContext)request.getAttribute("vgn.hpd.requestcontext");
  }

  public static void addDependency(DependencyName name, HttpServletRequest request)
    throws HPDException
  {
    CachingContext cachingContext = getCachingContext(request);
    if (cachingContext != null)
    {
      cachingContext.addDependency(name);
    }
    else
    {
      // No caching context yet: collect dependencies on the request
      List<DependencyName> dependencies = (List)request.getAttribute("vgn.hpd.dependencies");
      if (dependencies == null)
      {
        dependencies = new ArrayList<DependencyName>(1);
        dependencies.add(name);
        // The list is stored once; later calls append to the same object, so no second
        // setAttribute is needed.
        request.setAttribute("vgn.hpd.dependencies", dependencies);
      }
      else
      {
        dependencies.add(name);
      }
    }
  }

  public static Invalidator getInvalidator()
    throws HPDException
  {
    return InvalidatorUtil.getInvalidator();
  }
}
