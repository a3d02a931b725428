/*
 * Stand-in, not the real service: the platform's REST API under v1, as API.java calls it.
 * Errors use APIException's codes: -4 for an unknown access token, -3 for an unknown id or a
 * missing required field.
 */
package stub;

import static stub.StandIn.GSON;
import static stub.StandIn.array;
import static stub.StandIn.fail;
import static stub.StandIn.reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

@Path("v1")
@Produces(MediaType.APPLICATION_JSON)
public class ApiResource {
	private final StandIn s;

	ApiResource(StandIn s) {
		this.s = s;
	}

	private StandIn.Grant grant(String token) {
		StandIn.Grant grant = token == null ? null : s.tokens.get(token);
		if (grant == null) {
			throw fail(-4, "unknown access token");
		}
		return grant;
	}

	private static JsonObject body(String json) {
		JsonObject o = GSON.fromJson(json, JsonObject.class);
		return o == null ? new JsonObject() : o;
	}

	@GET
	@Path("me/profile")
	public String profile(@QueryParam("access_token") String token) {
		String account = grant(token).account();
		if (account == null) {
			throw fail(-4, "the access token stands for no user");
		}
		JsonObject profile = s.find("users", "account", account).deepCopy();
		profile.remove("password");
		return reply(0, "", profile);
	}

	@PUT
	@Path("stream")
	public String putStream(@QueryParam("access_token") String token, String json) {
		JsonObject entry = body(json);
		entry.addProperty("account", grant(token).account());
		s.streams.add(entry);
		System.out.println("stored stream entry " + entry);
		return reply(0, "");
	}

	@PUT
	@Path("mail")
	public String putMail(@QueryParam("access_token") String token, String json) {
		grant(token);
		JsonObject mail = body(json);
		if (array(mail, "to").isEmpty()) {
			throw fail(-3, "a mail needs a recipient");
		}
		String id = s.nextId();
		mail.addProperty("id", id);
		mail.addProperty("status", "unread");
		s.mails.put(id, mail);
		System.out.println("stored mail " + mail);
		return reply(0, "");
	}

	@POST
	@Path("mail/{id}")
	public String postMail(@QueryParam("access_token") String token, @PathParam("id") String id, String json) {
		grant(token);
		JsonObject mail = known(s.mails, id, "mail");
		JsonObject change = body(json);
		if (change.has("status")) {
			mail.add("status", change.get("status"));
		}
		System.out.println("stored mail " + mail);
		return reply(0, "");
	}

	/** The stored entry of that id, or an error reply -3. */
	private static <K> JsonObject known(Map<K, JsonObject> stored, K id, String what) {
		JsonObject entry = stored.get(id);
		if (entry == null) {
			throw fail(-3, "unknown " + what + " " + id);
		}
		return entry;
	}

	/** Takes the uploaded part's media type and size into the file, and its name into a new one. */
	private String store(JsonObject file, FormDataBodyPart part) {
		byte[] content = part.getValueAs(byte[].class);
		long now = System.currentTimeMillis();
		if (!file.has("id")) {
			String id = s.nextId();
			file.addProperty("id", id);
			file.addProperty("kind", "canvas.file");
			file.addProperty("uri", "/v1/file/" + id);
			file.addProperty("createTime", now);
			file.addProperty("name", part.getContentDisposition().getFileName());
		}
		file.addProperty("mime", part.getMediaType().toString());
		file.addProperty("size", content.length);
		file.addProperty("lastModified", now);
		s.files.put(file.get("id").getAsString(), file);
		System.out.println("stored file " + file);
		return reply(0, "", file);
	}

	@PUT
	@Path("file")
	public String putFile(@QueryParam("access_token") String token, @FormDataParam("file") FormDataBodyPart part) {
		grant(token);
		return store(new JsonObject(), part);
	}

	@POST
	@Path("file/{id}")
	public String replaceFile(@QueryParam("access_token") String token, @PathParam("id") String id,
			@FormDataParam("file") FormDataBodyPart part) {
		grant(token);
		return store(known(s.files, id, "file"), part);
	}

	@GET
	@Path("file/{id}/meta")
	public String getFile(@QueryParam("access_token") String token, @PathParam("id") String id) {
		grant(token);
		return reply(0, "", known(s.files, id, "file"));
	}

	@POST
	@Path("file/{id}/meta")
	public String modifyFile(@QueryParam("access_token") String token, @PathParam("id") String id, String json) {
		grant(token);
		JsonObject file = known(s.files, id, "file");
		JsonObject change = body(json);
		for (String field : new String[] {"tags", "meta", "thumbsizes"}) {
			if (change.has(field)) {
				file.add(field, change.get(field));
			}
		}
		System.out.println("stored file " + file);
		return reply(0, "", file);
	}

	@PUT
	@Path("notification")
	public String putNotification(@QueryParam("access_token") String token, String json) {
		grant(token);
		JsonObject notification = body(json);
		JsonArray channels = array(notification, "channels");
		if (channels.contains(GSON.toJsonTree("email")) && array(notification, "emails").isEmpty()
				|| channels.contains(GSON.toJsonTree("sms")) && array(notification, "phones").isEmpty()) {
			throw fail(-3, "a channel has no address");
		}
		s.notifications.add(notification);
		System.out.println("stored notification " + notification);
		return reply(0, "");
	}

	@POST
	@Path("print/users/{account}/documents")
	public String createPrint(@QueryParam("access_token") String token, @PathParam("account") String account, String json) {
		grant(token);
		JsonObject print = new JsonObject();
		int id = Integer.parseInt(s.nextId());
		print.addProperty("documentId", id);
		print.addProperty("account", account);
		print.add("document", body(json));
		print.addProperty("enabled", false);
		s.prints.put(id, print);
		System.out.println("stored print job " + print);
		JsonObject result = new JsonObject();
		result.addProperty("documentId", id);
		return reply(0, "", result);
	}

	@PUT
	@Path("print/documents/{id}/enabled")
	public String enablePrint(@QueryParam("access_token") String token, @PathParam("id") int id) {
		grant(token);
		JsonObject print = known(s.prints, id, "document");
		print.addProperty("enabled", true);
		System.out.println("stored print job " + print);
		return reply(0, "");
	}

	@GET
	@Path("enterprise/organizes")
	public String organizes() {
		return reply(0, "", s.data.getAsJsonArray("organizes").asList().toArray());
	}
}
