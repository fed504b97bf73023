<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Log in</title></head>
<body>
<p>The user name or password is not valid, or the user is locked.</p>
<p><a href="login.jsp">Log in</a></p>
</body></html>
