/*
 * Finds servlet cookies by name, renders a cookie as a Set-Cookie header string with quoted
 * attribute values, and checks a cookie's name against the configured list of cacheable cookies.
 */
package com.garderen.hpd.util;

import com.garderen.hpd.config.Config;

import java.util.List;

import javax.servlet.http.Cookie;

public class CookieUtil
{		
  /**
   * Returns the first cookie whose name matches exactly, so with duplicate names the earlier array
   * entry wins; a null name or array gives null.
   */
  public static Cookie getCookie (String cookieName, Cookie [] cookies)
  {
  	if (cookieName == null) return null;
  	if (cookies == null) return null;
  	
  	for (Cookie cookie : cookies)
  	{
  		if (cookieName.equals(cookie.getName()))
  			return cookie;
  	}
  	
		return null;
  }

  
  public static String getCookieValue (String cookieName, Cookie [] cookies)
  {
  	Cookie cookie = getCookie (cookieName, cookies);
  	return (cookie == null) ? null : cookie.getValue();
  }


  // builds a Set-Cookie entry of the form: name= "value"; Attr= "attrValue"; ...
  public static String constructSetCookieEntry (Cookie cookie)
  {
    StringBuffer buf = new StringBuffer(cookie.getName());
    buf.append("= \"");
    buf.append(cookie.getValue());
    buf.append("\"");
    
    appendAttrValue (buf, "Comment", cookie.getComment());
    appendAttrValue (buf, "Domain", cookie.getDomain());

    int maxAge = cookie.getMaxAge();
    // Only a non-negative max-age is written, so 0 appears as max-age= "0" while the servlet
    // default of -1 is left out.
    if (maxAge > -1)
    	appendAttrValue (buf, "max-age", Integer.toString(maxAge));
    
    appendAttrValue (buf, "Path", cookie.getPath());
    if (cookie.getSecure())
    {
    	buf.append("; ");
    	buf.append("Secure");
    }
    
    int version = cookie.getVersion();
    // Version 0, the servlet default, is left out; any other version is emitted.
    if (version != 0)
    	appendAttrValue(buf, "Version", Integer.toString(version));

    return buf.toString();
  }
		
    
  private static void appendAttrValue (StringBuffer buf, String attrName, String value)
  {
  	// A null or blank value adds no attribute, and a kept value is written trimmed, e.g. " /app "
  	// becomes Path= "/app".
  	if (value != null)
  	{
  		value = value.trim();  		
  		if (value.length() > 0)
  		{  			
  			buf.append("; ");
  			buf.append(attrName);
  			buf.append("= \"");
  			buf.append(value);
  			buf.append("\"");
  		}
  	}
  }
  

  public static boolean isCookieCacheable (Config config, Cookie cookie)
  {  
	  List<com.garderen.hpd.dao.Cookie> cacheableCookies = config.getPageGenerator().getCacheableCookies();
    // Names are compared case-sensitively; with no configured list, nothing is cacheable.
    if (cacheableCookies == null) return false;
    
    for (com.garderen.hpd.dao.Cookie cacheableCookie : cacheableCookies)
    {
      if (cookie.getName().equals (cacheableCookie.getName()))
        return true;
    }
    
    return false;
  }

}
