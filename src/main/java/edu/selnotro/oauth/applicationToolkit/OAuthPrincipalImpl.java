/*
 * Immutable OAuthPrincipal whose name is the Profile's account. Equality and hash code use only
 * that name, so principals for one account are equal even when their tokens differ.
 */
package edu.selnotro.oauth.applicationToolkit;

import edu.selnotro.api.applicationToolkit.model.Profile;

public class OAuthPrincipalImpl implements OAuthPrincipal {
    private final String name;
    private final Profile profile;
    private final String accessToken;

    public OAuthPrincipalImpl(final Profile profile, final String accessToken) {
        // getAccount is called before the asserts, so a null profile throws NullPointerException
        // here; the asserts run only when assertions are enabled.
        this.name = profile.getAccount();
        this.profile = profile;
        this.accessToken = accessToken;
        assert name != null;
        assert profile != null;
        assert accessToken != null;
    }

    public final String getName() {
        return name;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null)
            return false;

        // Any OAuthPrincipal implementation with the same name compares equal.
        if (!(o instanceof OAuthPrincipal))
            return false;

        return getName().equals(((OAuthPrincipal) o).getName());
    }

    @Override
    public int hashCode() {
        // Built from the name alone, so it agrees with equals.
        return 37 * getName().hashCode();
    }
}
