<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Log in</title></head>
<body>
<p>This user already has a session.</p>
<form method="post" action="LoginServlet">
  <button type="submit" name="action" value="force">Log in here and end the other session</button>
  <button type="submit" name="action" value="cancel">Cancel</button>
</form>
</body></html>
