<%@ page contentType="text/html;charset=UTF-8" %>
<%!
    // Writes a value inside a double-quoted HTML attribute.
    String attr(Object value) {
        return value == null ? "" : value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
%>
<!DOCTYPE html>
<html>
<head><title>Authentication Portal</title></head>
<% if (request.getAttribute("samlResponse") == null) { %>
<body>
<h1>Sign in</h1>
<% if (request.getAttribute("error") != null) { %>
<p class="error"><%= attr(request.getAttribute("error")) %></p>
<% } %>
<form method="post" action="ProcessResponseServlet">
    <input type="hidden" name="SAMLRequest" value="<%= attr(request.getParameter("SAMLRequest")) %>"/>
    <input type="hidden" name="RelayState" value="<%= attr(request.getParameter("RelayState")) %>"/>
    <p><label>Username <input type="text" name="username"/></label></p>
    <p><label>Password <input type="password" name="password"/></label></p>
    <p><label>One-time code <input type="text" name="otc" autocomplete="off"/></label></p>
    <p><input type="submit" value="Sign in"/></p>
</form>
</body>
<% } else { %>
<body onload="document.forms[0].submit()">
<form method="post" action="<%= attr(request.getAttribute("recipitantURL")) %>">
    <input type="hidden" name="SAMLResponse" value="<%= attr(request.getAttribute("samlResponse")) %>"/>
    <input type="hidden" name="RelayState" value="<%= attr(request.getAttribute("RelayState")) %>"/>
    <noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
<% } %>
</html>
