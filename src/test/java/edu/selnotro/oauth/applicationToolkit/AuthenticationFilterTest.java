/*
 * Drives AuthenticationFilter through whole browser sign-ins against the local sign-in and API
 * service on port 8090. A Browser follows each redirect by hand, keeping cookies so the session
 * survives and recording every address so tests can check the filter's intermediate redirects. The
 * servlets behind the filter show the request's user, profile and token, throw, or log out. An
 * outer filter reads the filter's static accessors after each request to catch a user left on the
 * thread. The tests cover sign-in and sign-out, a wrong password, a failing page, a mismatched
 * canvas_account, a token the server has dropped and a missing appSecret.
 */
package edu.selnotro.oauth.applicationToolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.StandIn;

/** The filter in an embedded Jetty, in front of a page and a logout, against the stand-in. */
class AuthenticationFilterTest {
    private static final String APP_ID = "demo-app";
    private static final String APP_SECRET = "f9ed296b7932f1b3adfabeb5a53b2138b30d676eef9dc2a9";

    private static StandIn standIn;
    private static Server server;
    private static String base;
    /** Set when a user is still held by the thread after the filter's request ended. */
    private static volatile boolean userLeftOnThread;

    @BeforeAll
    static void startJetty() throws Exception {
        standIn = StandIn.running();
        // Port 0 lets the system pick a free port; base is built from the port actually bound once
        // the server has started.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        // SESSIONS gives the context HTTP sessions, which the browser's cookie carries from one
        // request to the next.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // Registered before AuthenticationFilter on the same path, this filter wraps it, so its
        // finally block runs on the same thread after the authentication filter and the servlet
        // have both returned, also when they throw.
        context.addFilter(new FilterHolder((request, response, chain) -> {
            try {
                chain.doFilter(request, response);
            } finally {
                // |= keeps the flag set once any request leaves a profile or token readable;
                // volatile makes a Jetty worker's write visible to the test thread.
                userLeftOnThread |= AuthenticationFilter.getProfile() != null || AuthenticationFilter.getAccessToken() != null;
            }
        }), "/*", EnumSet.of(DispatcherType.REQUEST));
        FilterHolder filter = context.addFilter(AuthenticationFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        filter.setInitParameter("appId", APP_ID);
        filter.setInitParameter("appSecret", APP_SECRET);
        // serverPrefix and apiBaseUrl point the filter at the local service: sign-in under /oauth
        // and the REST API at the root.
        filter.setInitParameter("serverPrefix", "http://127.0.0.1:8090/oauth");
        filter.setInitParameter("apiBaseUrl", "http://127.0.0.1:8090");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                // The body is the remote user, the profile name and whether a token is held,
                // joined with |; getProfile() is not null-checked, so this page relies on the
                // filter having set a profile.
                response.getWriter().print(request.getRemoteUser() + "|" + AuthenticationFilter.getProfile().getName() + "|"
                        + (AuthenticationFilter.getAccessToken() != null));
            }
        }), "/page");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                throw new IllegalStateException("page failed");
            }
        }), "/fail");
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                // The test expects following this logout's redirects to end at the sign-in form.
                new OAuthManager().logout(request, response, "/page");
            }
        }), "/logout");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + server.getURI().getPort();
    }

    @AfterAll
    static void stopJetty() throws Exception {
        server.stop();
    }

    /** A browser with its own cookies, that keeps the addresses it went to and the last page. */
    private static class Browser {
        /**
         * HttpClient follows no redirects by default, which lets send() see every Location; the
         * CookieManager keeps Jetty's session cookie between requests.
         */
        final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        final List<String> visited = new ArrayList<>();
        String page = "";

        /** One request; the redirect it answers, if any, as the next one. */
        HttpRequest send(HttpRequest request) throws Exception {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            visited.add(request.uri().toString());
            // page keeps the status and the body together, so tests can check for 200 or 500 with
            // startsWith.
            page = response.statusCode() + " " + response.body();
            String location = response.headers().firstValue("Location").orElse(null);
            // Location is resolved against the request's address, so relative redirects work; the
            // follow-up is built as a GET, also after the sign-in POST.
            return location == null ? null : HttpRequest.newBuilder(request.uri().resolve(location)).build();
        }

        /** Follows the redirects to the end and returns the page there. */
        String go(HttpRequest request) throws Exception {
            while (request != null) {
                request = send(request);
            }
            return page;
        }

        String get(String url) throws Exception {
            return go(HttpRequest.newBuilder(URI.create(url)).build());
        }

        /** Sends the stand-in's login form, which is the last page. */
        HttpRequest signIn(String account, String password) {
            // Pulls the hidden oauth_token value out of the sign-in form; if the page has no such
            // field, the regex does not match and the whole page text is used unchanged.
            String token = page.replaceAll("(?s).*name=\"oauth_token\" value=\"([^\"]*)\".*", "$1");
            // The values go into the body unencoded; the accounts and passwords used here need no
            // encoding.
            return HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/oauth/authorize"))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("oauth_token=" + token + "&account=" + account + "&password=" + password))
                    .build();
        }
    }

    @Test
    void signsInShowsTheUserAndSignsOut() throws Exception {
        Browser browser = new Browser();
        // A request without a signed-in user is sent on to the sign-in form, whose page contains
        // the words Sign in.
        assertTrue(browser.get(base + "/page?x=1").contains("Sign in"));
        // On the way, the filter first redirects back to the same page with __p3p_redirect=true
        // appended to the query.
        assertTrue(browser.visited.contains(base + "/page?x=1&__p3p_redirect=true"));
        // A wrong password gets the form again with status 200 and no Location, so go stops there.
        assertTrue(browser.go(browser.signIn("alice", "wrong")).contains("Wrong account or password."));
        // The right password redirects to the callback and then to the page, which shows alice's
        // account, her profile name and a held token.
        assertEquals("200 alice|Alice Wang|true", browser.go(browser.signIn("alice", "alice-pw")));
        // The second-last address is the callback: the original query x=1 is kept, and the sign-in
        // service appends oauth_token after an & because that query already has a ?.
        assertTrue(browser.visited.get(browser.visited.size() - 2).startsWith(base + "/page?x=1&oauth_token="));
        // After logout, the same cookies no longer carry a user, so the browser is sent to sign in
        // again.
        assertTrue(browser.get(base + "/logout").contains("Sign in"));
    }

    @Test
    void noUserStaysOnTheThreadAfterTheCallbackOrAFailingPage() throws Exception {
        Browser browser = new Browser();
        // Without a user, /fail only leads to the sign-in form; signing in then ends on /fail
        // after the callback.
        browser.get(base + "/fail");
        browser.go(browser.signIn("alice", "alice-pw"));
        // Now signed in, /fail throws inside the filter's chain, which gives 500.
        assertTrue(browser.get(base + "/fail").startsWith("500"));
        // Neither the callback nor the failing page may leave a profile or token readable on the
        // thread.
        assertFalse(userLeftOnThread);
    }

    @Test
    void anotherCanvasAccountThanTheSignedInUserFails() throws Exception {
        Browser browser = new Browser();
        // canvas_account asks for bob while alice is the one who signs in.
        browser.get(base + "/page?canvas_account=bob");
        String page = browser.go(browser.signIn("alice", "alice-pw"));
        assertTrue(page.startsWith("500"));
        // Besides the 500, the page servlet must not have run, since its output would begin with
        // alice|.
        assertFalse(page.contains("alice|"));
    }

    @Test
    void anAccessTokenTheServerNoLongerKnowsIsDropped() throws Exception {
        Browser browser = new Browser();
        browser.get(base + "/page");
        // the callback stores the access token; the profile is fetched on the request after it
        HttpRequest afterCallback = browser.send(browser.send(browser.signIn("bob", "bob-pw")));
        // Removing bob's grants makes the stored access token unknown to the service, so the
        // profile fetch gets errno -4.
        standIn.tokens.values().removeIf(grant -> "bob".equals(grant.account()));
        assertTrue(browser.go(afterCallback).startsWith("500"));
        // The dropped token is not kept, so the next request starts a new sign-in.
        assertTrue(browser.get(base + "/page").contains("Sign in"));
    }

    @Test
    void initRefusesAFilterWithoutAppSecret() {
        // Only appId is answered; appSecret, like every other parameter, is null, and there is no
        // servlet context.
        FilterConfig config = new FilterConfig() {
            public String getFilterName() {
                return "authentication";
            }

            public ServletContext getServletContext() {
                return null;
            }

            public String getInitParameter(String name) {
                return "appId".equals(name) ? APP_ID : null;
            }

            public Enumeration<String> getInitParameterNames() {
                return null;
            }
        };
        // init must refuse this config with a ServletException.
        assertThrows(ServletException.class, () -> new AuthenticationFilter().init(config));
    }
}
