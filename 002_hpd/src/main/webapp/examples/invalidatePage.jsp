<%@ page contentType="text/plain; charset=UTF-8" %>
<%@ taglib uri="http://www.garderen.com/hpd/taglib" prefix="hpd" %>
<%-- Invalidates the one page at the cache address ?address=: ?op=update regenerates it,
     ?op=delete removes it. --%>
<% if ("delete".equals(request.getParameter("op"))) { %>
<hpd:invalidatePageForDelete address="${param.address}"/>
<% } else { %>
<hpd:invalidatePageForUpdate address="${param.address}"/>
<% } %>
invalidated ${param.op} page ${param.address}
