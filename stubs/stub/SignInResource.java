/*
 * Stand-in, not the real service: the sign-in service's token endpoints. It issues tokens and
 * keeps, for each, the app and the account it stands for; it checks no signatures.
 */
package stub;

import static stub.StandIn.GSON;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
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
