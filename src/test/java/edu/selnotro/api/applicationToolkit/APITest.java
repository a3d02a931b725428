/*
 * Runs API calls against the local service on port 8090, signed in once as alice through an OAuth
 * 2 password grant, and checks both the returned objects and what the service stored, read
 * directly from standIn's collections. Each test covers one endpoint group: profile, streams,
 * mail, files, notifications, print jobs or the organize tree. Error cases assert the APIException
 * errno that the service's error replies turn into. The tests share one token and one API, and the
 * service keeps its data between tests, so each test finds its own entries by name, by id or by
 * position counted from a saved size.
 */
package edu.selnotro.api.applicationToolkit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import edu.selnotro.api.applicationToolkit.model.Access;
import edu.selnotro.api.applicationToolkit.model.CanvasFile;
import edu.selnotro.api.applicationToolkit.model.Mail;
import edu.selnotro.api.applicationToolkit.model.MailStatus;
import edu.selnotro.api.applicationToolkit.model.Profile;
import edu.selnotro.api.applicationToolkit.model.Stream;
import edu.selnotro.oauth.applicationToolkit.OAuth2Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.StandIn;

class APITest {
	static final String APP_ID = "demo-app";
	static final String APP_SECRET = "f9ed296b7932f1b3adfabeb5a53b2138b30d676eef9dc2a9";
	/**
	 * Fixed image bytes for uploads; pixel.bin, the name they are sent under, has no image
	 * extension.
	 */
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	private static StandIn standIn;
	private static String token;
	private static API api;

	@BeforeAll
	static void signIn() throws Exception {
		standIn = StandIn.running();
		// The token from this one sign-in serves every call below that needs one.
		token = OAuth2Util.getToken(APP_ID, APP_SECRET, "alice", "alice-pw", 1L).getAccessToken();
		api = new API();
		api.setBaseApiUri("http://127.0.0.1:8090");
	}

	@Test
	void getProfileReadsTheTokensUserAndRefusesAnUnknownToken() throws Exception {
		Profile profile = api.getProfile(token);
		assertEquals("alice", profile.getAccount());
		assertEquals("Physics Lab", profile.getOrganize().getName());
		// The service answers errno -4 for an unknown token, which the test expects to come out as
		// ERR_ACCESS_DENIED.
		assertEquals(APIException.ERR_ACCESS_DENIED, assertThrows(APIException.class, () -> api.getProfile("no-such-token")).getErrno());
	}

	@Test
	void putStreamSendsTheAccessList() throws Exception {
		Stream stream = new Stream();
		stream.setName("stream-test");
		Access access = new Access();
		access.addCircle("c1");
		access.addUser("bob");
		stream.setAccess(access);
		api.putStream(token, stream);
		// Streams are stored in arrival order, so the test finds its own by name; the service adds
		// the account from the token's grant, which gives alice.
		JsonObject stored = standIn.streams.stream().filter(s -> s.get("name").getAsString().equals("stream-test")).findFirst().get();
		assertEquals("alice", stored.get("account").getAsString());
		// Index 1 holds bob because the circle was added first; the expected text also fixes the
		// field order, kind before id.
		assertEquals("{\"kind\":\"canvas.profile\",\"id\":\"bob\"}", stored.getAsJsonObject("access").getAsJsonArray("items").get(1).toString());
	}

	@Test
	void putMailSendsAndChangeMailStatusMarksRead() throws Exception {
		api.putMail(token, "mail-test", "bob@example.edu", "text/plain", "hello");
		// Mails are keyed by a generated id, so the test finds its own by name; the service sets
		// the status to unread when the mail arrives.
		JsonObject mail = standIn.mails.values().stream().filter(m -> m.get("name").getAsString().equals("mail-test")).findFirst().get();
		assertEquals("bob@example.edu", mail.getAsJsonArray("to").get(0).getAsJsonObject().get("email").getAsString());
		assertEquals("unread", mail.get("status").getAsString());
		// mail is the stored object itself, which the service changes in place, so reading it
		// again shows read.
		api.changeMailStatus(token, mail.get("id").getAsString(), MailStatus.read);
		assertEquals("read", mail.get("status").getAsString());
		// A Mail with no recipients is refused with errno -3, which the test expects as
		// ERR_BADREQUEST.
		assertEquals(APIException.ERR_BADREQUEST, assertThrows(APIException.class, () -> api.putMail(token, new Mail())).getErrno());
	}

	/**
	 * Each call uploads a new file, so each test works on its own file id.
	 */
	private static CanvasFile upload() throws APIException {
		return api.putFile(token, new ByteArrayInputStream(PNG), "pixel.bin");
	}

	@Test
	void putFileDetectsTheTypeFromTheBytes() throws Exception {
		CanvasFile file = upload();
		// The service records the media type declared on the uploaded part, so image/png has to
		// come from putFile looking at the bytes, not from the .bin name.
		assertEquals("image/png", file.getMime());
		assertEquals("pixel.bin", file.getName());
		assertEquals(PNG.length, file.getSize());
		// A local file that does not exist makes putFile throw APIException.
		assertThrows(APIException.class, () -> api.putFile(token, new File("no/such/file.txt")));
	}

	@Test
	void putFileWithIdReplacesTheContent() throws Exception {
		CanvasFile file = upload();
		File text = File.createTempFile("notes", ".txt");
		Files.writeString(text.toPath(), "plain notes");
		CanvasFile replaced = api.putFile(token, file.getId(), text);
		assertEquals("text/plain", replaced.getMime());
		// 11 is the byte length of "plain notes", whose characters are each one byte in UTF-8.
		assertEquals(11, replaced.getSize());
		// The name stays pixel.bin because the service sets a name only when it creates a file;
		// mime, size and lastModified are replaced.
		assertEquals("pixel.bin", replaced.getName());
	}

	@Test
	void getFileReadsTheMetadataAndRefusesAnUnknownId() throws Exception {
		CanvasFile file = upload();
		// createTime is set once, at creation, so the metadata read back must carry the upload's
		// value.
		assertEquals(file.getCreateTime(), api.getFile(token, file.getId()).getCreateTime());
		// no-such-file matches no stored id, so the service answers errno -3.
		assertThrows(APIException.class, () -> api.getFile(token, "no-such-file"));
	}

	@Test
	void modifyFileChangesTheMetadata() throws Exception {
		CanvasFile file = upload();
		file.setTags("a,b");
		file.setThumbsizes(List.of("64x64"));
		file.setMeta(Map.of("k", "v"));
		// The service copies only tags, meta and thumbsizes from the change into the stored file.
		api.modifyFile(token, file);
		CanvasFile read = api.getFile(token, file.getId());
		assertEquals("a,b", read.getTags());
		assertEquals(List.of("64x64"), read.getThumbsizes());
		assertEquals(Map.of("k", "v"), read.getMeta());
	}

	@Test
	void notificationsGoByMailSmsOrBoth() throws Exception {
		// All notifications go into one shared list; counting from its earlier size lets the test
		// take exactly the three it sends, in order.
		int before = standIn.notifications.size();
		api.putEmailNotification(token, List.of("bob@example.edu"), "subject", "<b>hi</b>", true);
		api.putSmsNotification(token, List.of("13800000002"), "sms");
		api.putEmailAndSmsNotification(token, List.of("bob@example.edu"), List.of("13800000002"), null, "body", false, "sms");
		List<JsonObject> sent = standIn.notifications.subList(before, before + 3);
		assertEquals("<b>hi</b>", sent.get(0).get("html").getAsString());
		// The SMS-only notification names just the sms channel, and the combined one names email
		// and then sms.
		assertEquals("[\"sms\"]", sent.get(1).get("channels").toString());
		assertEquals("[\"email\",\"sms\"]", sent.get(2).get("channels").toString());
		// Null phones with the sms channel leave that channel without an address, refused with
		// errno -3.
		assertEquals(APIException.ERR_BADREQUEST,
				assertThrows(APIException.class, () -> api.putSmsNotification(token, null, "no phones")).getErrno());
	}

	@Test
	void createPrintThenEnablePrint() throws Exception {
		// The service hands out a numeric id and stores the job disabled until enablePrint.
		int id = api.createPrint(token, "bob", Map.of("name", "report.pdf")).getDocumentId();
		JsonObject print = standIn.prints.get(id);
		assertEquals("report.pdf", print.getAsJsonObject("document").get("name").getAsString());
		assertFalse(print.get("enabled").getAsBoolean());
		api.enablePrint(token, id);
		assertTrue(print.get("enabled").getAsBoolean());
		// -1 matches no stored print job, so enabling it fails.
		assertThrows(APIException.class, () -> api.enablePrint(token, -1));
	}

	@Test
	void getIndependentOrganizeWalksUpTheTree() throws Exception {
		// These two organizes name each other as parent, a loop that a walk up from 8001 runs
		// into; they stay in the shared data afterwards.
		standIn.data.getAsJsonArray("organizes").add(StandIn.GSON.toJsonTree(Map.of("organizeId", "8001", "parentOrganizeId", "8002")));
		standIn.data.getAsJsonArray("organizes").add(StandIn.GSON.toJsonTree(Map.of("organizeId", "8002", "parentOrganizeId", "8001")));
		API fresh = new API();
		fresh.setBaseApiUri("http://127.0.0.1:8090");
		// From the same start, true and false give different ancestors: true the one with id 1100,
		// false the one named University.
		assertEquals("1100", fresh.getIndependentOrganize("1110", true).getId());
		assertEquals("University", fresh.getIndependentOrganize("1110", false).getName());
		// An unknown id gives null rather than an exception.
		assertNull(fresh.getIndependentOrganize("9999", true));
		// The walk from 8001 must stop on the loop and give null for this to pass.
		assertNull(fresh.getIndependentOrganize("8001", false));
	}
}
