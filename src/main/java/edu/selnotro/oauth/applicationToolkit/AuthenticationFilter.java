/*
 * Lets an HTTP request through only after OAuthManager.checkLogin returns non-null, using a
 * manager configured in init from filter parameters. It then reads the profile and access token
 * from the session and puts them in thread-locals and in an OAuthPrincipal on a wrapped request.
 * The thread-locals are cleared once the chain returns. The package-private setters and
 * invalidateLogin keep the session attributes and the thread-locals in step.
 */
package edu.selnotro.oauth.applicationToolkit;

import edu.selnotro.api.applicationToolkit.model.Profile;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AuthenticationFilter implements Filter{
    /**
     * Prefixing the class name keeps these session attribute names from colliding with other
     * attributes.
     */
    private static final String ATTRIBUTE_ACCESSTOKEN = AuthenticationFilter.class.getName().concat("_ACCESSTOKEN");
    private static final String ATTRIBUTE_PROFILE = AuthenticationFilter.class.getName().concat("_PROFILE");
    
    /**
     * Per-thread copies let code running under doFilter read the current user through the static
     * getters without needing the request object.
     */
    private static final ThreadLocal<String> ACCESSTOKEN_HOLDER = new ThreadLocal<String>();
    private static final ThreadLocal<Profile> PROFILE_HOLDER = new ThreadLocal<Profile>();

    /**
     * Returns null outside a filtered request, since doFilter clears the holder in its finally
     * block.
     */
    public static String getAccessToken() {
    	return ACCESSTOKEN_HOLDER.get();
    }

    public static Profile getProfile() {
    	return PROFILE_HOLDER.get();
    }
    
    private OAuthManager oauthManager = null;
    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        // Non-HTTP requests end here without reaching the rest of the chain.
        if (!(req instanceof HttpServletRequest)) {
            return;
        }
        if (! (res instanceof HttpServletResponse)) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            // A null result ends the request here without calling the chain.
            if (oauthManager.checkLogin(request, response) == null) {
                return;
            }
            // Both values are read back from the session after the check, and both are null when
            // the request has no session.
            Profile profile = AuthenticationFilter.getProfile(request);
            String accessToken = AuthenticationFilter.getAccessToken(request); 

            PROFILE_HOLDER.set(profile);
            ACCESSTOKEN_HOLDER.set(accessToken);
            
            OAuthPrincipal principal = new OAuthPrincipalImpl(profile, accessToken);
            
            chain.doFilter(new OAuthHttpServletRequestWrapper(request, principal), res);
        } catch (LoginException e) {
            throw new ServletException("login failed", e);
        } finally {
            // Clearing runs even on exceptions, so a pooled container thread cannot carry this
            // user into the next request.
            ACCESSTOKEN_HOLDER.remove();
            PROFILE_HOLDER.remove();
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // appId and appSecret are required; a missing or empty value fails filter startup with
        // ServletException.
        String consumerKey = config.getInitParameter("appId");
        if (consumerKey == null || consumerKey.isEmpty()) {
            throw new ServletException("Require parameter appId");
        }
        String consumerSecret = config.getInitParameter("appSecret");
        if (consumerSecret == null || consumerSecret.isEmpty()) {
            throw new ServletException("Require parameter appSecret");
        }
        oauthManager = new OAuthManager();
        oauthManager.setAppId(consumerKey);
        oauthManager.setAppSecret(consumerSecret);
        
        // These overrides are optional: a null or empty value means the matching setter is never
        // called on the manager.
        String serverPrefix = config.getInitParameter("serverPrefix");
        if (serverPrefix != null && !serverPrefix.isEmpty()) {
            oauthManager.setServerPrefix(serverPrefix);
        }

        String apiBaseUrl = config.getInitParameter("apiBaseUrl");
        if (apiBaseUrl != null && !apiBaseUrl.isEmpty()) {
            oauthManager.setApiBaseUrl(apiBaseUrl);
        }

    }
    
    /**
     * getSession() creates a session if needed. The thread-local is set as well, so the rest of
     * the current request sees the new value at once.
     */
    static void setAccessToken(HttpServletRequest request, String accessToken) {
    	HttpSession session = request.getSession();
    	session.setAttribute(ATTRIBUTE_ACCESSTOKEN, accessToken);
    	ACCESSTOKEN_HOLDER.set(accessToken);
    }
    
    static String getAccessToken(HttpServletRequest request) {
    	// getSession(false) avoids creating a session just to read from it; with no session the
    	// result is null.
    	HttpSession session = request.getSession(false);
    	if (session == null) return null;
    	return (String)session.getAttribute(ATTRIBUTE_ACCESSTOKEN);
    }
    
    static void setProfile(HttpServletRequest request, Profile profile) {
    	HttpSession session = request.getSession();
    	session.setAttribute(ATTRIBUTE_PROFILE, profile);
    	PROFILE_HOLDER.set(profile);
    }
    
    static Profile getProfile(HttpServletRequest request) {
    	HttpSession session = request.getSession(false);
    	if (session == null) return null;
    	return (Profile)session.getAttribute(ATTRIBUTE_PROFILE);
    }
    
    /**
     * Clears both attributes and both thread-locals but leaves the session itself alive.
     */
    static void invalidateLogin(HttpServletRequest request) {
    	HttpSession session = request.getSession(false);
    	if (session != null) {
    		session.removeAttribute(ATTRIBUTE_ACCESSTOKEN);
    		session.removeAttribute(ATTRIBUTE_PROFILE);
    	}
    	ACCESSTOKEN_HOLDER.remove();
    	PROFILE_HOLDER.remove();
    }
    
}
