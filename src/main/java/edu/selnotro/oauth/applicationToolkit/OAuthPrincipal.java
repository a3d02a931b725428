/*
 * Principal that also carries the user's Profile and access token and can be serialized.
 */
package edu.selnotro.oauth.applicationToolkit;

import edu.selnotro.api.applicationToolkit.model.Profile;

import java.io.Serializable;
import java.security.Principal;

public interface OAuthPrincipal extends Principal, Serializable {
    public Profile getProfile();

    public String getAccessToken();
}
