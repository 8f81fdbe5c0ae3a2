<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://www.garderen.com/hpd/taglib" prefix="hpd" %>
<%-- A cacheable page, one entry per article id: kept for five minutes (or ?ttl=),
     regenerated on update, removed when its article is deleted. --%>
<hpd:cacheable value="true"/>
<hpd:timeToLive value="${empty param.ttl ? '5min' : param.ttl}"/>
<hpd:regenPolicy value="${empty param.regen ? 'always' : param.regen}"/>
<hpd:varyByQueryString/>
<hpd:dependency scope="article" id="${empty param.id ? '1' : param.id}" critical="true"/>
<html><body>
<h1>Article ${empty param.id ? '1' : param.id}</h1>
<p>Generated at <%= System.currentTimeMillis() %>.</p>
</body></html>
