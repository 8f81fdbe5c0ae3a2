<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h1>HPD page cache</h1>
<p>Served at <%= new java.util.Date() %>.</p>
</body></html>
