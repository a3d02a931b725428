/*
 * Walks a servlet request through a three-legged OAuth login and returns the signed-in user's
 * Profile, or null once it has already sent a redirect. checkLogin first sends a GET that has no
 * cookies back to itself with an extra query parameter so a session cookie can be set. It then
 * reuses a Profile kept by AuthenticationFilter, or spreads the OAuth steps over several requests:
 * get a request token and redirect to authorize, swap the verifier for an access token, then fetch
 * the Profile through the API. A per-session OAuthProvider and OAuthConsumer carry token state
 * between those requests.
 */
package edu.selnotro.oauth.applicationToolkit;

import edu.selnotro.api.applicationToolkit.API;
import edu.selnotro.api.applicationToolkit.APIException;
import edu.selnotro.api.applicationToolkit.model.Profile;
import edu.selnotro.utils.HexEncoding;

import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 鉴权管理器，负责处理鉴权流程
 */
public final class OAuthManager {
    private static Logger log = LoggerFactory.getLogger(OAuthManager.class);

    private static final String DEFAULT_SERVER_PREFIX = "https://login.example/oauth";
    private static final String OAUTH_REQUEST_TOKEN_URI = "/request_token";
    private static final String OAUTH_ACCESS_TOKEN_URI = "/access_token";
    private static final String OAUTH_AUTHORIZATION_URI = "/authorize";
    private static final String DEFAULT_API_BASE_URL = "https://service.example/v1";

    /**
     * Session attribute keys under which getOAuthProvider and getOAuthConsumer keep one provider
     * and one consumer per session.
     */
    private static final String ATTRIBUTE_OAUTH_PROVIDER = "__x_oauth_provider";
    private static final String ATTRIBUTE_OAUTH_CONSUMER = "__x_oauth_consumer";

    private static final String PARAMETER_P3P_REDIRECT = "__p3p_redirect";

    /**
     * The endpoint and credential fields are read only when a session's provider or consumer is
     * first built, so changing them later leaves existing sessions on the old values.
     */
    private String serverPrefix = DEFAULT_SERVER_PREFIX;
    private String appId;
    private String appSecret;

    private String requestTokenUri = OAUTH_REQUEST_TOKEN_URI;
    private String accessTokenUri = OAUTH_ACCESS_TOKEN_URI;
    private String authorizationUri = OAUTH_AUTHORIZATION_URI;
    private String apiBaseUrl = DEFAULT_API_BASE_URL;

    /**
     * Returns null whenever a redirect has already been written, so callers must end the request
     * without writing more output; a non-null return is the logged-in user.
     */
    public Profile checkLogin(final HttpServletRequest request, final HttpServletResponse response) throws IOException,
            LoginException {
        final String qs = request.getQueryString();
        // Rebuilds the path plus query, e.g. "/app" with query "x=1" gives "/app?x=1"; this string
        // is used for the bounce, the OAuth callback and the final redirect.
        String requestUrl = String.format("%s%s", request.getRequestURI(), qs == null ? "" : "?".concat(qs));
        if ("GET".equals(request.getMethod())) {
            response.addHeader("P3P", "CP=NOI ADM DEV COM NAV OUR STP");    // handle P3P
            response.addHeader("X-XSS-Protection", "0");    // disable browser XSS filter

            final Cookie[] cookies = request.getCookies();
            // 1st visit
            if (request.getParameter(PARAMETER_P3P_REDIRECT) == null) {
                if (cookies == null || cookies.length == 0) {
                    // no cookies found
                    request.getSession(true);   // generate a new session ID
                    // E.g. "/app?x=1" redirects to "/app?x=1&__p3p_redirect=true", and "/app" to
                    // "/app?__p3p_redirect=true"; a first GET that does carry cookies skips this
                    // and goes on to the login checks.
                    response.sendRedirect(String.format("%s%c%s=true", requestUrl, requestUrl.indexOf('?') == -1 ? '?'
                            : '&', PARAMETER_P3P_REDIRECT));
                    return null;
                }
            }
            // 2nd visit
            else if (cookies != null && cookies.length > 0) {
                if (hasText(requestUrl)) {
                    final int index = requestUrl.indexOf(PARAMETER_P3P_REDIRECT);
                    if (index != -1) {
                        // Cuts from the separator before the parameter to the end, so
                        // "/app?x=1&__p3p_redirect=true" goes back to "/app?x=1"; anything after
                        // the parameter is dropped too. If cookies are still missing on this
                        // visit, the bounce is not repeated and the login checks run.
                        response.sendRedirect(requestUrl.substring(0, index - 1));
                        return null;
                    }
                }
            }
        }

        Profile profile = AuthenticationFilter.getProfile(request);

        if (profile != null) {
            // A session Profile for a different account than canvas_account is discarded, which
            // starts a fresh OAuth login below.
            final String canvasAccount = request.getParameter("canvas_account");
            if (hasText(canvasAccount) && !canvasAccount.equals(profile.getAccount())) {
                AuthenticationFilter.invalidateLogin(request);
                profile = null;
            }
        }

        // Marks a Profile fetched in this request, so only a fresh Profile is logged and stored in
        // the session.
        boolean newLogin = false;
        // 从session中取回AccessToken并检查其有效性
        if (profile == null) {
            newLogin = true;
            String accessToken = AuthenticationFilter.getAccessToken(request);
            try {
                if (accessToken == null) {
                    OAuthProvider provider = getOAuthProvider(request);
                    OAuthConsumer consumer = getOAuthConsumer(request);

                    // Strips the token and everything after it, e.g.
                    // "/app?a=1&oauth_token=T&oauth_verifier=V" becomes "/app?a=1", so the
                    // callback and the final redirect never carry an old token.
                    int index = requestUrl.lastIndexOf("&oauth_token=");
                    if (index == -1) {
                        index = requestUrl.lastIndexOf("?oauth_token=");
                    }
                    if (index != -1) {
                        requestUrl = requestUrl.substring(0, index);
                    }

                    final String oauthToken = request.getParameter("oauth_token");
                    final String oauthVerifier = request.getParameter("oauth_verifier");

                    // This request counts as the authorization callback only if both parameters
                    // are present, the session consumer already has a token secret from an earlier
                    // retrieveRequestToken, and the returned token matches the consumer's; in any
                    // other case a new request-token round starts.
                    if (oauthToken == null || oauthVerifier == null || consumer.getTokenSecret() == null
                            || !oauthToken.equals(consumer.getToken())) {
                        final String scheme = request.getScheme();
                        final int port = request.getServerPort();
                        String callbackUrl;
                        if (scheme.equals("http") && port == 80 || scheme.equals("https") && port == 443) {
                            callbackUrl = String.format("%s://%s%s", scheme, request.getServerName(), requestUrl);
                        } else {
                            callbackUrl = String.format("%s://%s:%d%s", scheme, request.getServerName(), port,
                                    requestUrl);
                        }
                        // retrieveRequestToken stores the request token and secret in the session
                        // consumer and returns the authorization URL the browser is sent to.
                        response.sendRedirect(provider.retrieveRequestToken(consumer, callbackUrl));
                        return null;
                    }

                    // The exchange replaces the consumer's token with the access token; after it
                    // is saved, the redirect to the cleaned URL lets the next request take the
                    // branch that fetches the Profile.
                    provider.retrieveAccessToken(consumer, oauthVerifier);
                    accessToken = consumer.getToken();
                    AuthenticationFilter.setAccessToken(request, accessToken);
                    response.sendRedirect(requestUrl);
                    return null;
                }

                final API api = new API();
                api.setBaseApiUri(apiBaseUrl);

                profile = api.getProfile(accessToken);
            } catch (final APIException e) {
                log.error("failed to invoke api.", e);
                // Only an access-denied error clears the stored token, so the next request starts
                // the OAuth steps again; other API errors keep it.
                if (e.getErrno() == APIException.ERR_ACCESS_DENIED) {    // 清理掉session中的AccessToken
                    AuthenticationFilter.setAccessToken(request, null);
                }
                throw new LoginException(String.format("调用Profile API获取用户信息失败。详细信息：%s", e.getMessage()), e);
            } catch (final OAuthNotAuthorizedException e) {
                log.error("failed to retrieve rt/at.", e);
                throw new LoginException(String.format("和OAuth服务器交互失败，应用系统的密钥失效可能导致此情况发生。详细错误信息：%s", e.getMessage()), e);
            } catch (final OAuthException e) {
                log.error("failed to retrieve access token.", e);
                throw new LoginException(String.format("获取授权失败。详细错误信息：%s", e.getMessage()), e);
            }
        }

        // Runs for a Profile from the session and for a newly fetched one; a newly fetched Profile
        // whose account differs from canvas_account ends the login and fails instead of
        // restarting.
        final String canvasAccount = request.getParameter("canvas_account");
        if (hasText(canvasAccount) && !canvasAccount.equals(profile.getAccount())) {
            AuthenticationFilter.invalidateLogin(request);
            throw new LoginException(String.format("登录用户不一致。当前浏览器在门户中的登录用户为%s，而在JAccount中的登录用户为%s，请在门户中重新登录", canvasAccount,
                    profile.getAccount()));
        }

        if (newLogin) {
            log.info(String.format("User '%s' logined", profile.getAccount()));
            AuthenticationFilter.setProfile(request, profile);
        }
        return profile;
    }

    /**
     * Ends the login that this session holds, then redirects to returnURL when it has text.
     * Returns false when the redirect could not be sent.
     */
    public boolean logout(final HttpServletRequest request, final HttpServletResponse response, final String returnURL) {
        AuthenticationFilter.invalidateLogin(request);
        try {
            if (hasText(returnURL)) {
                response.sendRedirect(returnURL);
            }
            return true;
        } catch (final IOException e) {
            log.error("failed to redirect after logout.", e);
            return false;
        }
    }

    public String getServerPrefix() {
        return serverPrefix;
    }

    public void setServerPrefix(String serverPrefix) {
        this.serverPrefix = serverPrefix;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getRequestTokenUri() {
        return requestTokenUri;
    }

    public void setRequestTokenUri(String requestTokenUri) {
        this.requestTokenUri = requestTokenUri;
    }

    public String getAccessTokenUri() {
        return accessTokenUri;
    }

    public void setAccessTokenUri(String accessTokenUri) {
        this.accessTokenUri = accessTokenUri;
    }

    public String getAuthorizationUri() {
        return authorizationUri;
    }

    public void setAuthorizationUri(String authorizationUri) {
        this.authorizationUri = authorizationUri;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Decodes appSecret as hex into the key for JACrypt.tripleDESEncrypt and returns null when
     * HexEncoding yields no bytes.
     */
    protected String encrypt(final String src, final HttpServletRequest request) {
        byte[] siteKey = HexEncoding.getBytes(appSecret);
        if (siteKey == null)
            return null;

        return JACrypt.tripleDESEncrypt(src, siteKey, true);
    }

    private boolean hasText(final String value) {
        return value != null && value.length() > 0;
    }

    private OAuthProvider getOAuthProvider(final HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        // Checked again under the session lock, so concurrent requests of one session share a
        // single provider.
        OAuthProvider provider = (OAuthProvider) session.getAttribute(ATTRIBUTE_OAUTH_PROVIDER);
        if (provider == null) {
            synchronized (session) {
                provider = (OAuthProvider) session.getAttribute(ATTRIBUTE_OAUTH_PROVIDER);
                if (provider == null) {
                    // Joins serverPrefix with each endpoint path to give the request-token,
                    // access-token and authorization URLs.
                    provider = new DefaultOAuthProvider(serverPrefix.concat(requestTokenUri), serverPrefix
                            .concat(accessTokenUri), serverPrefix.concat(authorizationUri));
                    session.setAttribute(ATTRIBUTE_OAUTH_PROVIDER, provider);
                }
            }
        }
        return provider;
    }

    private OAuthConsumer getOAuthConsumer(final HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        // The consumer is created once per session with appId and appSecret and keeps the request
        // token between the redirect and the callback.
        OAuthConsumer consumer = (OAuthConsumer) session.getAttribute(ATTRIBUTE_OAUTH_CONSUMER);
        if (consumer == null) {
            synchronized (session) {
                consumer = (OAuthConsumer) session.getAttribute(ATTRIBUTE_OAUTH_CONSUMER);
                if (consumer == null) {
                    consumer = new DefaultOAuthConsumer(appId, appSecret);
                    session.setAttribute(ATTRIBUTE_OAUTH_CONSUMER, consumer);
                }
            }
        }
        return consumer;
    }
}
