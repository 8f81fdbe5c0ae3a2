<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.garderen.com/hpd/taglib" prefix="hpd" %>
<%-- A cacheable page with one entry per query string and per "lang" cookie (default "en"). --%>
<hpd:cacheable value="true"/>
<hpd:varyByQueryString/>
<hpd:varyByCookie name="lang" defaultValue="en"/>
<html><body>
<p>Query: ${param.q}; language: ${empty cookie.lang ? 'en' : cookie.lang.value}.</p>
<p>Generated at <%= System.currentTimeMillis() %>.</p>
</body></html>
