/*
 * Gets tokens from the local service on port 8090 through OAuthUtil's OAuth 1 flow and
 * OAuth2Util's client-credentials, password and refresh grants, and checks each by reading a
 * profile through API or by the grant the service stored. It also checks that OAuthManager's
 * encrypt output, once URL-decoded, is Triple DES text that decrypts with the app secret's hex
 * bytes and not with another key, and checks the null cases of JACrypt and encrypt.
 */
package edu.selnotro.oauth.applicationToolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import edu.selnotro.api.applicationToolkit.API;
import edu.selnotro.utils.HexEncoding;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.StandIn;

class TokenTest {
    private static final String APP_ID = "demo-app";
    private static final String APP_SECRET = "f9ed296b7932f1b3adfabeb5a53b2138b30d676eef9dc2a9";

    private static StandIn standIn;
    private static API api;

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = StandIn.running();
        api = new API();
        api.setBaseApiUri("http://127.0.0.1:8090");
    }

    @Test
    void oauthUtilGetsAUsersTokenAndRefusesAWrongPassword() throws Exception {
        // The OAuth 1 token comes from the at_for_app endpoint, which takes the user name and
        // password from the Authorization header.
        assertEquals("Bob Li", api.getProfile(OAuthUtil.getToken(APP_ID, APP_SECRET, "bob", "bob-pw", 3L)).getName());
        // A wrong password gets 401 there, which signpost raises as OAuthNotAuthorizedException.
        assertThrows(OAuthNotAuthorizedException.class, () -> OAuthUtil.getToken(APP_ID, APP_SECRET, "bob", "wrong", "3"));
    }

    @Test
    void oauth2UtilGetsAndRefreshesTokens() throws Exception {
        OAuthToken app = OAuth2Util.getToken(APP_ID, APP_SECRET, "1");
        // A client-credentials grant stands for the app alone, with no account.
        assertEquals(new StandIn.Grant(APP_ID, null), standIn.tokens.get(app.getAccessToken()));
        OAuthToken user = OAuth2Util.getToken(APP_ID, APP_SECRET, "alice", "alice-pw", 1L);
        OAuthToken refreshed = OAuth2Util.refreshToken(APP_ID, APP_SECRET, user);
        // Refreshing issues a new access token for the same grant, so the token differs but still
        // reads alice's profile.
        assertNotEquals(user.getAccessToken(), refreshed.getAccessToken());
        assertEquals("alice", api.getProfile(refreshed.getAccessToken()).getAccount());
        // A wrong password leaves the password grant empty, and the service answers 400 with error
        // invalid_grant.
        assertEquals("invalid_grant", assertThrows(OAuthProblemException.class,
                () -> OAuth2Util.getToken(APP_ID, APP_SECRET, "alice", "wrong", "1")).getError());
        // A wrong secret fails the client-credentials check and is refused the same way.
        assertThrows(OAuthProblemException.class, () -> OAuth2Util.getToken(APP_ID, "wrong", 1L));
    }

    @Test
    void encryptedTextDecryptsOnlyWithItsKey() throws Exception {
        OAuthManager manager = new OAuthManager();
        manager.setAppSecret(APP_SECRET);
        // encrypt returns URL-encoded text, so it is decoded before decrypting.
        String encrypted = URLDecoder.decode(manager.encrypt("密文 text", null), StandardCharsets.UTF_8);
        assertEquals("密文 text", JACrypt.tripleDESDecrypt(encrypted, HexEncoding.getBytes(APP_SECRET)));
        // Turning each f into 0 gives another key; decrypting with it must not give the text back,
        // whether it yields other text or null.
        assertNotEquals("密文 text", JACrypt.tripleDESDecrypt(encrypted, HexEncoding.getBytes(APP_SECRET.replace('f', '0'))));
        assertNull(JACrypt.tripleDESEncrypt(null, HexEncoding.getBytes(APP_SECRET)));
        assertNull(JACrypt.tripleDESDecrypt(null, HexEncoding.getBytes(APP_SECRET)));
        // Text that is not hex makes HexEncoding return null for the key, and encrypt then returns
        // null.
        manager.setAppSecret("not hex");
        assertNull(manager.encrypt("text", null));
    }
}
