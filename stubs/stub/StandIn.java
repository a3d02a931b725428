/*
 * Stand-in, not the real service: it plays the platform's REST API and its sign-in service,
 * which can't be reached from here. Everything is kept in memory, loaded from stubs/data.json.
 * It serves http://127.0.0.1:8090 (or the port given as the argument) and https on 443, for the
 * fixed token addresses that stubs/hosts points at this machine.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class StandIn {
	public static final Gson GSON = new Gson();
	private static StandIn running;

	/** What a token stands for: an app, and the user it was issued for (null for the app alone). */
	public record Grant(String appId, String account) {}

	public final JsonObject data;
	public final Map<String, Grant> tokens = new ConcurrentHashMap<>();
	final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
	/** OAuth 1.0a request tokens: appId, callback, and once signed in, account and verifier. */
	final Map<String, JsonObject> requestTokens = new ConcurrentHashMap<>();
	public final List<JsonObject> streams = new CopyOnWriteArrayList<>();
	public final List<JsonObject> notifications = new CopyOnWriteArrayList<>();
	public final Map<String, JsonObject> mails = new ConcurrentHashMap<>();
	public final Map<String, JsonObject> files = new ConcurrentHashMap<>();
	public final Map<Integer, JsonObject> prints = new ConcurrentHashMap<>();
	final AtomicInteger ids = new AtomicInteger(100);

	StandIn(String json) {
		data = GSON.fromJson(json, JsonObject.class);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("stand-in ready");
	}

	/** Starts the stand-in once in this process, on port 8090, and returns it. */
	public static synchronized StandIn running() throws Exception {
		if (running == null) {
			running = start(8090);
		}
		return running;
	}

	static StandIn start(int port) throws Exception {
		StandIn s = new StandIn(Files.readString(Path.of("stubs/data.json")));
		JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), s.config());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		JdkHttpServerFactory.createHttpServer(URI.create("https://127.0.0.1:443/"), s.config(), ssl, true);
		return s;
	}

	private ResourceConfig config() {
		return new ResourceConfig().register(MultiPartFeature.class).register(new ApiResource(this)).register(new SignInResource(this));
	}

	String nextId() {
		return String.valueOf(ids.incrementAndGet());
	}

	<T> String issue(Map<String, T> to, T value) {
		String token = UUID.randomUUID().toString().replace("-", "");
		to.put(token, value);
		return token;
	}

	/** The entry of that name whose key field has that value, or null. */
	JsonObject find(String list, String key, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	JsonObject user(String account, String password) {
		JsonObject user = account == null ? null : find("users", "account", account);
		return user != null && user.get("password").getAsString().equals(password) ? user : null;
	}

	boolean app(String appId, String appSecret) {
		JsonObject app = appId == null ? null : find("apps", "appId", appId);
		return app != null && app.get("appSecret").getAsString().equals(appSecret);
	}

	/** A reply in the API's form: {"errno":…,"error":…,"entities":[…]}. */
	static String reply(int errno, String error, Object... entities) {
		JsonObject r = new JsonObject();
		r.addProperty("errno", errno);
		r.addProperty("error", error);
		r.add("entities", GSON.toJsonTree(Arrays.asList(entities)).getAsJsonArray());
		return GSON.toJson(r);
	}

	/** Ends a call with an error reply, sent with status 200 as the API does. */
	static WebApplicationException fail(int errno, String error) {
		return new WebApplicationException(Response.ok(reply(errno, error), MediaType.APPLICATION_JSON_TYPE).build());
	}

	static JsonArray array(JsonObject o, String name) {
		JsonElement e = o.get(name);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}
}
