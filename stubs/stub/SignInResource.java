/*
 * Stand-in, not the real service: the sign-in service's OAuth 1.0a round, with a plain login
 * form, and its token endpoints. It issues tokens and keeps, for each, the app and the account it
 * stands for; it checks no signatures.
 */
package stub;

import static stub.StandIn.GSON;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class SignInResource {
	private final StandIn s;

	SignInResource(StandIn s) {
		this.s = s;
	}

	/** The oauth_ parameters of an "OAuth k="v", …" Authorization header, decoded. */
	static Map<String, String> oauthParams(String header) {
		Map<String, String> params = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					params.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** An OAuth 1 token and its secret, form-encoded, for that grant. */
	private Response token1(StandIn.Grant grant) {
		String token = s.issue(s.tokens, grant);
		return Response.ok("oauth_token=" + token + "&oauth_token_secret=" + s.nextId() + "s",
				MediaType.APPLICATION_FORM_URLENCODED_TYPE).build();
	}

	@POST
	@Path("oauth/request_token")
	public Response requestToken(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) {
		Map<String, String> p = oauthParams(authorization);
		String appId = p.get("oauth_consumer_key");
		if (appId == null || s.find("apps", "appId", appId) == null) {
			return Response.status(401).entity("unknown consumer key").build();
		}
		JsonObject pending = new JsonObject();
		pending.addProperty("appId", appId);
		pending.addProperty("callback", p.get("oauth_callback"));
		String token = s.issue(s.requestTokens, pending);
		return Response.ok("oauth_token=" + token + "&oauth_token_secret=" + s.nextId() + "s&oauth_callback_confirmed=true",
				MediaType.APPLICATION_FORM_URLENCODED_TYPE).build();
	}

	private static String form(String token, String message) {
		return "<html><body><h1>Sign in</h1><p>" + message + "</p><form method=\"post\" action=\"authorize\">"
				+ "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
				+ "Account <input name=\"account\"> Password <input type=\"password\" name=\"password\">"
				+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
	}

	@GET
	@Path("oauth/authorize")
	@Produces(MediaType.TEXT_HTML)
	public String authorize(@QueryParam("oauth_token") String token) {
		return form(token, "");
	}

	@POST
	@Path("oauth/authorize")
	@Produces(MediaType.TEXT_HTML)
	public Response signIn(@FormParam("oauth_token") String token, @FormParam("account") String account,
			@FormParam("password") String password) {
		JsonObject pending = token == null ? null : s.requestTokens.get(token);
		if (pending == null) {
			return Response.status(401).entity("unknown request token").build();
		}
		if (s.user(account, password) == null) {
			return Response.ok(form(token, "Wrong account or password.")).build();
		}
		String verifier = s.nextId();
		pending.addProperty("account", account);
		pending.addProperty("verifier", verifier);
		String callback = pending.get("callback").getAsString();
		return Response.seeOther(URI.create(callback + (callback.indexOf('?') == -1 ? '?' : '&') + "oauth_token=" + token
				+ "&oauth_verifier=" + verifier)).build();
	}

	@POST
	@Path("oauth/access_token")
	public Response accessToken(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) {
		Map<String, String> p = oauthParams(authorization);
		JsonObject pending = p.get("oauth_token") == null ? null : s.requestTokens.remove(p.get("oauth_token"));
		if (pending == null || !pending.has("verifier") || !pending.get("verifier").getAsString().equals(p.get("oauth_verifier"))) {
			return Response.status(401).entity("request token not authorized").build();
		}
		return token1(new StandIn.Grant(pending.get("appId").getAsString(), pending.get("account").getAsString()));
	}

	@POST
	@Path("oauth/at_for_app")
	public Response accessTokenForApp(@HeaderParam(HttpHeaders.AUTHORIZATION) String authorization) {
		Map<String, String> p = oauthParams(authorization);
		if (s.user(p.get("oauth_username"), p.get("oauth_password")) == null) {
			return Response.status(401).entity("wrong user name or password").build();
		}
		return token1(new StandIn.Grant(p.get("oauth_consumer_key"), p.get("oauth_username")));
	}

	@POST
	@Path("oauth2/token")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response accessToken2(@FormParam("grant_type") String grantType, @FormParam("client_id") String clientId,
			@FormParam("client_secret") String clientSecret, @FormParam("username") String userName,
			@FormParam("password") String password, @FormParam("refresh_token") String refreshToken,
			@FormParam("scope") String scope) {
		StandIn.Grant grant = switch (String.valueOf(grantType)) {
			case "client_credentials" -> s.app(clientId, clientSecret) ? new StandIn.Grant(clientId, null) : null;
			case "password" -> s.user(userName, password) != null ? new StandIn.Grant(clientId, userName) : null;
			// Any stored refresh token is accepted here whatever client_id and client_secret come
			// with it, and it stays usable after this call. OAuth 2.0 has the server check that
			// the refresh token was issued to the client presenting it.
			case "refresh_token" -> refreshToken == null ? null : s.refreshTokens.get(refreshToken);
			default -> null;
		};
		JsonObject r = new JsonObject();
		if (grant == null) {
			r.addProperty("error", "invalid_grant");
			r.addProperty("error_description", "grant refused");
			return Response.status(400).entity(GSON.toJson(r)).type(MediaType.APPLICATION_JSON_TYPE).build();
		}
		r.addProperty("access_token", s.issue(s.tokens, grant));
		r.addProperty("token_type", "bearer");
		r.addProperty("expires_in", 3600);
		r.addProperty("refresh_token", s.issue(s.refreshTokens, grant));
		r.addProperty("scope", scope);
		return Response.ok(GSON.toJson(r), MediaType.APPLICATION_JSON_TYPE).build();
	}
}
