<%@ page import="edu.selnotro.oauth.applicationToolkit.OAuthManager" %>
<% new OAuthManager().logout(request, response, request.getContextPath() + "/"); %>
