<%@ page contentType="text/html; charset=UTF-8" import="edu.selnotro.oauth.applicationToolkit.AuthenticationFilter" %>
<html><body>
<p>Remote user: <%= request.getRemoteUser() %></p>
<p>Name: <%= AuthenticationFilter.getProfile().getName() %></p>
<p>Access token set: <%= AuthenticationFilter.getAccessToken() != null %></p>
<p><a href="logout.jsp">Sign out</a></p>
</body></html>
