/*
 * Wraps a request so that getUserPrincipal and getRemoteUser answer from the given OAuthPrincipal,
 * while all other calls go to the wrapped request.
 */
package edu.selnotro.oauth.applicationToolkit;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Hands the signed-in user down the filter chain as the request's principal.
 */
public class OAuthHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final OAuthPrincipal principal;

    public OAuthHttpServletRequestWrapper(final HttpServletRequest request, final OAuthPrincipal principal) {
        super(request);
        this.principal = principal;
    }

    @Override
    public Principal getUserPrincipal() {
        return principal;
    }

    @Override
    public String getRemoteUser() {
        // The principal is not null-checked, so the wrapper must be built with a non-null one.
        return principal.getName();
    }
}
