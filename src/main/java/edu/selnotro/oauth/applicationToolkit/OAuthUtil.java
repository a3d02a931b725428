/*
 * Obtains an access token in one call from the user's name, password and scope at a fixed token
 * endpoint, with no browser redirect. Each call builds its own provider and consumer and returns
 * only the token string.
 */
package edu.selnotro.oauth.applicationToolkit;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

public class OAuthUtil {
    private static final String TOKEN_ENDPOINT_URL = "https://login.example/oauth/at_for_app";

    public static String getToken(final String appId, final String appSecret, final String userName,
            final String userPwd, final long scopes) throws OAuthCommunicationException, OAuthExpectationFailedException,
            OAuthNotAuthorizedException, OAuthMessageSignerException {
        // The scope bitmask is sent as its decimal text, e.g. 5 becomes "5".
        return getToken(appId, appSecret, userName, userPwd, String.valueOf(scopes));
    }

    public static String getToken(final String appId, final String appSecret, final String userName,
            final String userPwd, final String scopes) throws OAuthCommunicationException,
            OAuthExpectationFailedException, OAuthNotAuthorizedException, OAuthMessageSignerException {
        // Only the access-token URL is given because this call does no request-token or
        // authorization step.
        DefaultOAuthProvider provider = new DefaultOAuthProvider(null, TOKEN_ENDPOINT_URL, null);
        OAuthConsumer consumer = new DefaultOAuthConsumer(appId, appSecret);
        // The consumer gets a token and secret before the exchange since no request token precedes
        // it.
        consumer.setTokenWithSecret("", "");
        // No verifier is passed; name, password and scope go to the endpoint as extra OAuth
        // parameters.
        provider.retrieveAccessToken(consumer, null, "oauth_username", userName, "oauth_password", userPwd,
                "oauth_scope", scopes);
        // Returns the token set by the exchange; the token secret the consumer also holds is not
        // returned.
        return consumer.getToken();
    }
}
