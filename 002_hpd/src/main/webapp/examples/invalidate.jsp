<%@ page contentType="text/plain; charset=UTF-8" %>
<%@ taglib uri="http://www.garderen.com/hpd/taglib" prefix="hpd" %>
<%-- Invalidates the pages that depend on scope/id: ?op=update regenerates them, ?op=delete
     removes them. --%>
<% if ("delete".equals(request.getParameter("op"))) { %>
<hpd:invalidateForDelete scope="${param.scope}" id="${param.id}"/>
<% } else { %>
<hpd:invalidateForUpdate scope="${param.scope}" id="${param.id}"/>
<% } %>
invalidated ${param.op} ${param.scope}/${param.id}
