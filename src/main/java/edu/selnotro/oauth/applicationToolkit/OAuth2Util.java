/*
 * Fetches and refreshes OAuth 2 access tokens from one fixed token endpoint using Apache Oltu.
 * Each method builds a form-body token request for its grant type, sends it with a new
 * URL-connection client and returns the token parsed from the JSON response. Nothing is cached and
 * no exception is caught.
 */
package edu.selnotro.oauth.applicationToolkit;

import org.apache.oltu.oauth2.client.OAuthClient;
import org.apache.oltu.oauth2.client.URLConnectionClient;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.client.response.OAuthJSONAccessTokenResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.token.OAuthToken;

public class OAuth2Util {
	private static final String TOKEN_ENDPOINT_URL = "https://jaccount.selnotro.edu.cn/oauth2/token";

	/**
	 * Scopes given as a number are sent as their decimal text; for example, 3 becomes "3".
	 */
	public static OAuthToken getToken(String appId, String appSecret,
			long scopes) throws OAuthSystemException, OAuthProblemException {
		return getToken(appId, appSecret, String.valueOf(scopes));
	}

	/**
	 * Client-credentials grant: the app authenticates as itself with appId and appSecret, and no
	 * user is involved.
	 */
	public static OAuthToken getToken(String appId, String appSecret,
			String scopes) throws OAuthSystemException, OAuthProblemException {
		OAuthClientRequest request = OAuthClientRequest
				.tokenLocation(TOKEN_ENDPOINT_URL)
				.setGrantType(GrantType.CLIENT_CREDENTIALS).setClientId(appId)
				.setClientSecret(appSecret).setScope(scopes)
				.buildBodyMessage();
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthJSONAccessTokenResponse response = client.accessToken(request,
				OAuthJSONAccessTokenResponse.class);
		return response.getOAuthToken();
	}

	/**
	 * Converts a numeric scope to text in the same way as the client-credentials overload.
	 */
	public static OAuthToken getToken(String appId, String appSecret,
			String userName, String userPwd, long scopes)
			throws OAuthSystemException, OAuthProblemException {
		return getToken(appId, appSecret, userName, userPwd,
				String.valueOf(scopes));
	}

	/**
	 * Password grant: the user's name and password travel in the request body alongside the app
	 * credentials.
	 */
	public static OAuthToken getToken(String appId, String appSecret,
			String userName, String userPwd, String scopes)
			throws OAuthSystemException, OAuthProblemException {
		OAuthClientRequest request = OAuthClientRequest
				.tokenLocation(TOKEN_ENDPOINT_URL)
				.setGrantType(GrantType.PASSWORD).setClientId(appId)
				.setClientSecret(appSecret).setUsername(userName)
				.setPassword(userPwd).setScope(scopes).buildBodyMessage();
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthJSONAccessTokenResponse response = client.accessToken(request,
				OAuthJSONAccessTokenResponse.class);
		return response.getOAuthToken();
	}

	/**
	 * Sends only the refresh token taken from the given token, with no scope, and returns the new
	 * token from the response.
	 */
	public static OAuthToken refreshToken(String appId, String appSecret,
			OAuthToken token) throws OAuthSystemException, OAuthProblemException {
		OAuthClientRequest request = OAuthClientRequest
				.tokenLocation(TOKEN_ENDPOINT_URL)
				.setGrantType(GrantType.REFRESH_TOKEN).setClientId(appId)
				.setClientSecret(appSecret)
				.setRefreshToken(token.getRefreshToken()).buildBodyMessage();
		OAuthClient client = new OAuthClient(new URLConnectionClient());
		OAuthJSONAccessTokenResponse response = client.accessToken(request,
				OAuthJSONAccessTokenResponse.class);
		return response.getOAuthToken();
	}
}
