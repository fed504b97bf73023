<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Log in</title></head>
<body>
<form method="post" action="j_security_check">
  <label>User <input type="text" name="j_username"></label>
  <label>Password <input type="password" name="j_password"></label>
  <input type="submit" value="Log in">
</form>
</body></html>
