<%@ page contentType="text/html; charset=UTF-8" %>
<%-- No tags: the URL pattern in hpd-context-defaults.xml makes this page cacheable. --%>
<html><body>
<p>News of ${param.day}, generated at <%= System.currentTimeMillis() %>.</p>
</body></html>
