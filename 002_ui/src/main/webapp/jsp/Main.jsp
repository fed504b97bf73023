<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Home</title></head>
<body>
<p>Logged in as <%= request.getRemoteUser() %></p>
<p><a href="<%= request.getContextPath() %>/ibm_security_logout?logoutExitPage=/login.jsp">Log out</a></p>
</body></html>
