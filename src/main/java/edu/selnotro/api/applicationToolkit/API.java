/*
 * Wraps a backend HTTP API behind plain Java calls for profiles, streams, mail, file upload and
 * metadata, notifications, print jobs and an organization tree. Each public call builds a URL
 * under baseApiUri, usually passes the token as the access_token query parameter, and reads the
 * body as a string. It checks the HTTP status, then parses a JSON envelope whose errno must equal
 * APIException.ERR_SUCCEED. Any other failure is logged and rethrown as APIException.
 * setBaseApiUri must run before any request method, and the organization lookups share a map cache
 * guarded by a read/write lock.
 */
package edu.selnotro.api.applicationToolkit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import edu.selnotro.api.applicationToolkit.model.CanvasFile;
import edu.selnotro.api.applicationToolkit.model.InternalOrganize;
import edu.selnotro.api.applicationToolkit.model.Mail;
import edu.selnotro.api.applicationToolkit.model.Mail.User;
import edu.selnotro.api.applicationToolkit.model.MailStatus;
import edu.selnotro.api.applicationToolkit.model.Notification;
import edu.selnotro.api.applicationToolkit.model.NotificationChannel;
import edu.selnotro.api.applicationToolkit.model.Organize;
import edu.selnotro.api.applicationToolkit.model.PrintResult;
import edu.selnotro.api.applicationToolkit.model.Profile;
import edu.selnotro.api.applicationToolkit.model.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.tika.detect.Detector;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.glassfish.jersey.media.multipart.file.StreamDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds one Jersey client and one base URI, so requests to different backends need
 * separate instances; the Gson converter is static and shared by all of them.
 */
public class API {
	private static Logger log = LoggerFactory.getLogger(API.class);
	
	/**
	 * Built once in the static block; Gson instances are thread-safe, so concurrent requests may
	 * share it.
	 */
	private static Gson gson = null;

	/**
	 * Stays null until setBaseApiUri is called; every request method reads it when building its
	 * target.
	 */
	private String baseApiUri;
	/**
	 * Created once in the constructor and reused for every request, carrying the timeouts and
	 * multipart support set there.
	 */
	private Client client;

	static {
        GsonBuilder builder = new GsonBuilder();
        // Only fields annotated with @Expose are written or read, so model fields without it never
        // reach the server and are never filled from responses.
        builder.excludeFieldsWithoutExposeAnnotation();
        builder.setPrettyPrinting();
        gson = builder.create();
	}
	
	public API() {
		ClientConfig configuration = new ClientConfig();  
        // Both timeouts are in milliseconds, so a slow connect or a stalled read fails after 10
        // seconds and ends up wrapped as APIException by the callers.
        configuration.property(ClientProperties.CONNECT_TIMEOUT, 10000);
        configuration.property(ClientProperties.READ_TIMEOUT,    10000);
		// MultiPartFeature must be registered here, or the FormDataMultiPart bodies built by the
		// putFile methods could not be serialized.
		client = ClientBuilder.newBuilder().withConfig(configuration).register(MultiPartFeature.class).build();
	}
	
	/**
	 * 设置后台API的基地址
	 * 
	 * @param baseApiUri - 后台API的基地址
	 */
	public void setBaseApiUri(String baseApiUri) {
		// Not synchronized, so it should be set before the instance is shared between threads.
		this.baseApiUri = baseApiUri;
	}

	/**
	 * 调用API获取档案
	 * 
	 * @param accessToken - 调用API的授权码
	 * @return 档案内容
	 * @throws APIException
	 */
	public Profile getProfile(String accessToken) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			response = target
					.path("v1")
					.path("me")
					.path("profile")
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.get();
			// The body is read as a string before the status is checked, so error responses can
			// quote the server's text in their message.
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			// A non-200 status throws a RuntimeException, which the Throwable handler below logs
			// at error level and wraps in APIException.
			if (status != 200) {
				throw new RuntimeException(String.format("profile api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<Profile> result = null;
				try {
					// The TypeToken keeps the generic Profile type, so Gson builds Profile
					// entities instead of untyped maps.
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<Profile>>() {}.getType());
				} catch (Exception e) {
					// Unlike the stream and mail calls, a parse failure here is raised as
					// APIException directly, so it reaches the warn-level handler below instead of
					// being wrapped again.
					throw new APIException("error on convert profile api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
				// Only the first entity is returned; an empty entity list throws
				// IndexOutOfBoundsException, which the Throwable handler turns into APIException.
				return result.getEntities().get(0);
			}
		} catch (APIException e) {
			// Envelope errors are logged at warn level and rethrown unchanged, so callers can
			// still read the server's errno.
			log.warn(String.format("get profile api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			// Every other failure, such as a timeout, a bad status or a null base URI, is wrapped
			// with the base URI in its message.
			final String msg = String.format("failed to call get profile api @ %s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 调用API更新在线用户
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param stream - 在线用户
	 * @throws APIException
	 */
	public void putStream(String accessToken, Stream stream) throws APIException {
		// Serializes with the shared Gson, so only @Expose fields of the stream are sent; the
		// string overload does the HTTP work.
		putStream(accessToken, gson.toJson(stream));
	}
	
	/**
	 * 调用API更新在线用户
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param json - JSON格式在线用户
	 * @throws APIException
	 */
	public void putStream(String accessToken, String json) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			response = target
					.path("v1")
					.path("stream")
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.put(Entity.entity(json, MediaType.APPLICATION_JSON_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("stream api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<?> result = null;
				try {
					// Only errno and error are read from this envelope, so it is parsed with the
					// raw Response class and no entity type.
					result = gson.fromJson(output, edu.selnotro.json.Response.class);
				} catch (Exception e) {
					// This RuntimeException is caught by the Throwable handler below and wrapped,
					// unlike the APIException thrown for the same case in getProfile.
					throw new RuntimeException("error on convert stream api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
			}
		} catch (APIException e) {
			log.warn(String.format("Put stream api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call put stream api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 修改邮件状态
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param mailId - 邮件ID
	 * @param status - 邮件状态
	 * @throws APIException
	 */
	public void changeMailStatus(String accessToken, String mailId, MailStatus status) throws APIException {
		Mail mail = new Mail();
		// Only the status is set, and Gson leaves out null fields by default, so the posted JSON
		// holds little more than the new status name.
		mail.setStatus(status.name());
		// Mail status changes go through POST to v1/mail/{mailId}; new mail goes through PUT in
		// putMail.
		postMail(accessToken, mailId, gson.toJson(mail));
	}
	
	/**
	 * 调用API发送邮件，适用于非富文本的内容
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param subject - 邮件主题
	 * @param to - 收件人
	 * @param contentType - 邮件内容类型
	 * @param content - 邮件内容
	 * @throws APIException
	 */
	public void putMail(String accessToken, String subject, String to, String contentType, String content) throws APIException {
		// The subject is stored as the mail's name.
		Mail mail = new Mail();
		mail.setName(subject);
		mail.setContentType(contentType);
		mail.setContent(content);
		// Wraps the single address in a one-element recipient list, because Mail holds recipients
		// only as a List of User.
		List<User> allTo = new ArrayList<User>();
		User singleTo = new User();
		singleTo.setEmail(to);
		allTo.add(singleTo);
		mail.setTo(allTo);
		putMail(accessToken, mail);
	}

	/**
	 * 调用API发送邮件，适用于任何内容
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param mail - 邮件详细内容
	 * @throws APIException
	 */
	public void putMail(String accessToken, Mail mail) throws APIException {
		// Converts the Mail to JSON and hands it to the string overload, which sends it through
		// putJsonWithoutReturn.
		putMail(accessToken, gson.toJson(mail));
	}
	
	/**
	 * Posts raw JSON to v1/mail/{mailId} and returns nothing; it only checks the HTTP status and
	 * the envelope errno.
	 */
	public void postMail(String accessToken, String mailId, String json) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			// The mailId becomes its own path segment, so it is URL-encoded by the client rather
			// than interpreted as extra segments.
			response = target
					.path("v1")
					.path("mail")
					.path(mailId)
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(json, MediaType.APPLICATION_JSON_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("mail api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<?> result = null;
				try {
					result = gson.fromJson(output, edu.selnotro.json.Response.class);
				} catch (Exception e) {
					throw new RuntimeException("error on convert mail api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
			}
		} catch (APIException e) {
			log.warn(String.format("Post mail api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call post mail api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 调用API发送邮件，适用于任何内容
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param json - 邮件详细内容
	 * @throws APIException
	 */
	public void putMail(String accessToken, String json) throws APIException {
		// Issues PUT to v1/mail through the shared helper that also serves notifications.
		putJsonWithoutReturn(accessToken, json, "v1", "mail");
	}
	
	/**
	 * 调用API获取文件信息
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param id - 要获取文件的文件编码
	 * @return 文件信息
	 * @throws APIException
	 */
	public CanvasFile getFile(String accessToken, String id) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			// Reads metadata from v1/file/{id}/meta; the file content itself is not fetched.
			response = target
					.path("v1")
					.path("file")
					.path(id)
					.path("meta")
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.get();
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("file api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<CanvasFile> result = null;
				try {
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<CanvasFile>>() {}.getType());
				} catch (Exception e) {
					throw new APIException("error on convert file api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
				// Returns the first entity of the envelope; an empty list ends up as a wrapped
				// APIException.
				return result.getEntities().get(0);
			}
		} catch (APIException e) {
			log.warn(String.format("Get file meta api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call get file meta api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 修改文件信息
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param file - 要更新到文件信息
	 * @return 文件信息
	 * @throws APIException
	 */
	public CanvasFile modifyFile(String accessToken, CanvasFile file) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			// POSTs the serialized file to the same meta path it reads from, taking the id from
			// the object itself; a null id fails before any request is sent.
			response = target
					.path("v1")
					.path("file")
					.path(file.getId())
					.path("meta")
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(gson.toJson(file), MediaType.APPLICATION_JSON_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("file api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<CanvasFile> result = null;
				try {
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<CanvasFile>>() {}.getType());
				} catch (Exception e) {
					throw new APIException("error on convert file api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
				return result.getEntities().get(0);
			}
		} catch (APIException e) {
			log.warn(String.format("Modify file meta api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call modify file meta api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}

	/**
	 * 调用API发送文件
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param fileContent - 要发送的文件内容
	 * @param fileName - 文件名
	 * @return 文件信息
	 * @throws APIException
	 */
	public CanvasFile putFile(String accessToken, InputStream fileContent, String fileName) throws APIException {
		Response response = null;
		try {
			FormDataMultiPart fdmp = new FormDataMultiPart();
			StreamDataBodyPart sdbp = null;
			// Try-with-resources closes the buffered stream, and through it the caller's stream,
			// only after the upload and the response parsing finish.
			try (BufferedInputStream bis = new BufferedInputStream(fileContent)) {
			    MediaType mediaType = null;
			    // Tika detects the content type from the first bytes of the stream and from the
			    // file name, before anything is uploaded.
			    AutoDetectParser parser = new AutoDetectParser();
			    Detector detector = parser.getDetector();
			    Metadata md = new Metadata();
			    // Giving the file name lets Tika use the extension when the bytes alone are
			    // ambiguous.
			    md.add(Metadata.RESOURCE_NAME_KEY, fileName);
			    // Tika's detector needs a stream with mark/reset support, which
			    // BufferedInputStream gives; it resets the stream after peeking, so the full
			    // content is still uploaded.
			    org.apache.tika.mime.MediaType type = detector.detect(bis, md);
			    if (type != null) {
				    // Converts Tika's type to a JAX-RS MediaType; only type and subtype are
				    // copied, so parameters such as charset are dropped.
				    mediaType = new MediaType(type.getType(), type.getSubtype());
			    }
				// The part is named "file" and carries the original file name; if detection
				// returned null, the media type stays null.
				sdbp = new StreamDataBodyPart("file", bis, fileName, mediaType);
				fdmp.bodyPart(sdbp);
				WebTarget target = client.target(baseApiUri);
				// The request is sent while the stream is still open inside the try block; moving
				// it past the block would upload a closed stream.
				response = target
						.path("v1")
						.path("file")
						.queryParam("access_token", accessToken)
						.request(MediaType.APPLICATION_JSON_TYPE)
						.put(Entity.entity(fdmp, fdmp.getMediaType()));
				// The response is read while the stream is still open; the envelope handling that
				// follows matches the metadata calls.
				String output = response.readEntity(String.class);
				int status = response.getStatus();
				if (status != 200) {
					throw new RuntimeException(String.format("file api return error http code %d, detail: \n%s", status, output));
				} else {
					edu.selnotro.json.Response<CanvasFile> result = null;
					try {
						result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<CanvasFile>>() {}.getType());
					} catch (Exception e) {
						throw new APIException("error on convert file api return value", e);
					}
					int errno = result.getErrno();
					if (errno != APIException.ERR_SUCCEED) {
						throw new APIException(errno, result.getError());
					}
					return result.getEntities().get(0);
				}
			}
		} catch (APIException e) {
			log.warn(String.format("Put file api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call put file api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}

	/**
	 * 调用API发送文件
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param file - 要发送的文件
	 * @return 文件信息
	 * @throws APIException
	 */
	public CanvasFile putFile(String accessToken, File file) throws APIException {
		try {
			// The FileInputStream opened here is closed by the stream overload's
			// try-with-resources; a missing file throws FileNotFoundException, which is wrapped in
			// APIException below.
			return putFile(accessToken, new FileInputStream(file), file.getName());
		} catch (APIException e) {
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call put file api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}

	/**
	 * 调用API发送文件
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param id - 要修改内容文件的文件ID
	 * @param file - 要修改内容的文件
	 * @return 文件信息
	 * @throws APIException
	 */
	public CanvasFile putFile(String accessToken, String id, File file) throws APIException {
		Response response = null;
		try {
			FormDataMultiPart fdmp = new FormDataMultiPart();
			// FileDataBodyPart streams straight from the file and picks its media type itself, so
			// no Tika detection happens in this overload.
			FileDataBodyPart fdbp = new FileDataBodyPart("file", file);
			fdmp.bodyPart(fdbp);
			WebTarget target = client.target(baseApiUri);
			// Replaces the content of an existing file by POSTing to v1/file/{id}, while a new
			// upload uses PUT on v1/file.
			response = target
					.path("v1")
					.path("file")
					.path(id)
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(fdmp, MediaType.MULTIPART_FORM_DATA_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("file api return error http code %d, detail: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<CanvasFile> result = null;
				try {
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<CanvasFile>>() {}.getType());
				} catch (Exception e) {
					throw new APIException("error on convert file api return value", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
				return result.getEntities().get(0);
			}
		} catch (APIException e) {
			log.warn(String.format("Put file api report errno: %d, message: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call put file api@%s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 调用API发送邮件通知，同时保存Notification
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param to - 收件人
	 * @param subject - 邮件主题
	 * @param body - 邮件内容
	 * @param html - 是否为html格式文本
	 * @throws APIException
	 */
	public void putEmailNotification(String accessToken, List<String> to, String subject, String body, boolean html) throws APIException {
		Notification notification = new Notification();
		// A null subject becomes an empty name.
		notification.setName(subject == null ? "" : subject);
		// For HTML the body goes into the html field and the plain content is set to empty; a null
		// HTML body is passed on as is.
		if (html) {
			notification.setHtml(body);
			notification.setContent("");
		} else {
			// A null plain-text body becomes an empty string.
			notification.setContent(body == null ? "" : body);
		}
		notification.setEmails(to);
		notification.setChannels(Arrays.asList(NotificationChannel.email));
		putNotification(accessToken, notification);
	}
	
	/**
	 * 调用API发送短信通知，同时保存Notification
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param to - 收件人
	 * @param message - 短信内容
	 * @throws APIException
	 */
	public void putSmsNotification(String accessToken, List<String> to, String message) throws APIException {
		Notification notification = new Notification();
		// SMS notifications set the name and content to empty strings and send the text only in
		// abstractText.
		notification.setName("");
		notification.setContent("");
		// The SMS text is stored as the abstract; the phone numbers in "to" become the recipients.
		notification.setAbstractText(message);
		notification.setPhones(to);
		notification.setChannels(Arrays.asList(NotificationChannel.sms));
		putNotification(accessToken, notification);
	}

	/**
	 * 调用API发送邮件和短信通知，同时保存Notification
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param emails - 收件人邮箱地址
	 * @param phones - 收件人手机号码
	 * @param subject - 邮件主题
	 * @param body - 邮件内容
	 * @param html - 是否为html格式文本
	 * @param message - 短信内容
	 * @throws APIException
	 */
	public void putEmailAndSmsNotification(String accessToken, List<String> emails, List<String> phones, String subject, String body, boolean html, String message) throws APIException {
		Notification notification = new Notification();
		notification.setName(subject == null ? "" : subject);
		if (html) {
			notification.setHtml(body);
			notification.setContent("");
		} else {
			notification.setContent(body == null ? "" : body);
		}
		notification.setAbstractText(message);
		notification.setEmails(emails);
		notification.setPhones(phones);
		// Both channels are listed, so one PUT sends the mail body to the email list and the
		// abstract text to the phone list.
		notification.setChannels(Arrays.asList(NotificationChannel.email, NotificationChannel.sms));
		putNotification(accessToken, notification);
	}
	
	/**
	 * 调用API发送通知
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param notification - 要保存和发送的通知内容
	 * @throws APIException
	 */
	public void putNotification(String accessToken, Notification notification) throws APIException {
		// Serializes with the shared Gson, then PUTs to v1/notification through the string
		// overload.
		putNotification(accessToken, gson.toJson(notification));
	}
	
	/**
	 * 调用API发送通知
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param json - JSON格式要保存和发送的通知内容
	 * @throws APIException
	 */
	public void putNotification(String accessToken, String json) throws APIException {
		putJsonWithoutReturn(accessToken, json, "v1", "notification");
	}
	
	/**
	 * 调用无返回值的API
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param json - JSON格式请求内容
	 * @param version - API版本
	 * @param api - API相对根地址
	 * @throws APIException
	 */
	private void putJsonWithoutReturn(String accessToken, String json, String version, String api) throws APIException {
		// Shared by putMail and putNotification: PUTs JSON to {base}/{version}/{api} with the
		// token and checks only status and errno, discarding any entities.
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			response = target
					.path(version)
					.path(api)
					.queryParam("access_token", accessToken)
					.request(MediaType.APPLICATION_JSON_TYPE)
					.put(Entity.entity(json, MediaType.APPLICATION_JSON_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				// The api segment appears in every message, so logs show which endpoint failed.
				throw new RuntimeException(String.format("%s api return error http code %d, detail: \n%s", api, status, output));
			} else {
				edu.selnotro.json.Response<?> result = null;
				try {
					result = gson.fromJson(output, edu.selnotro.json.Response.class);
				} catch (Exception e) {
					// A parse failure is raised as RuntimeException and wrapped by the Throwable
					// handler below, not passed through as an envelope error.
					throw new RuntimeException(String.format("error on convert %s api return value", api), e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
			}
		} catch (APIException e) {
			log.warn(String.format("Put %s api report errno: %d, message: %s.", api, e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("Failed to call put %s api@%s", api, baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 创建打印任务
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param account - 要打印的用户账号
	 * @param data - 要打印任务信息
	 * @return 打印任务创建结果
	 * @throws APIException
	 */
	public PrintResult createPrint(String accessToken, String account, Map data) throws APIException {
		Response response = null;
		try {
			// The map is serialized with the shared Gson before the request is built, so a
			// serialization error is wrapped like any other failure.
			final String json = gson.toJson(data);
			WebTarget target = client.target(baseApiUri);
			// The path nests the document under the user account,
			// v1/print/users/{account}/documents, and adds a fixed customer query parameter next
			// to the token.
			response = target
					.path("v1")
					.path("print")
					.path("users")
					.path(account)
					.path("documents")
					.queryParam("access_token", accessToken)
					.queryParam("customer", "SJTU")
					.request(MediaType.APPLICATION_JSON_TYPE)
					.post(Entity.entity(json, MediaType.APPLICATION_JSON_TYPE));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("打印任务创建API返回HTTP响应码 %d, 响应内容: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<PrintResult> result = null;
				try {
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<PrintResult>>() {}.getType());
				} catch (Exception e) {
					log.error("解析打印任务创建API返回信息失败, 服务端响应信息为：\n{}", output, e);
					throw new RuntimeException("解析打印任务创建API返回信息失败", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
				// Returns the first PrintResult; its fields feed later calls such as enablePrint
				// with a document number.
				return result.getEntities().get(0);
			}
		} catch (APIException e) {
			log.warn(String.format("调用打印任务创建API失败, 错误码: %d, 错误信息: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("调用打印任务创建API失败，服务端基准地址 %s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}
	
	/**
	 * 启用打印任务
	 * 
	 * @param accessToken - 调用API的授权码
	 * @param documentId - 文档编号
	 * @throws APIException
	 */
	public void enablePrint(String accessToken, int documentId) throws APIException {
		Response response = null;
		try {
			WebTarget target = client.target(baseApiUri);
			// Enables a print document with a PUT to v1/print/documents/{documentId}/enabled and
			// an empty text body; the int id is turned into a path segment.
			response = target
					.path("v1")
					.path("print")
					.path("documents")
					.path(String.valueOf(documentId))
					.path("enabled")
					.queryParam("access_token", accessToken)
					.queryParam("customer", "SJTU")
					.request(MediaType.APPLICATION_JSON_TYPE)
					.put(Entity.text(""));
			String output = response.readEntity(String.class);
			int status = response.getStatus();
			if (status != 200) {
				throw new RuntimeException(String.format("打印任务启用API返回HTTP响应码 %d, 响应内容: \n%s", status, output));
			} else {
				edu.selnotro.json.Response<?> result = null;
				try {
					// The body is parsed as a PrintResult envelope, but only errno and error are
					// read.
					result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<PrintResult>>() {}.getType());
				} catch (Exception e) {
					log.error("解析打印任务启用API返回信息失败, 服务端响应信息为：\n{}", output, e);
					throw new RuntimeException("解析打印任务启用API返回信息失败", e);
				}
				int errno = result.getErrno();
				if (errno != APIException.ERR_SUCCEED) {
					throw new APIException(errno, result.getError());
				}
			}
		} catch (APIException e) {
			log.warn(String.format("调用打印任务启用API失败, 错误码: %d, 错误信息: %s.", e.getErrno(), e.getError()));
			throw e;
		} catch (Throwable t) {
			final String msg = String.format("调用打印任务启用API失败，服务端基准地址 %s", baseApiUri);
			log.error(msg, t);
			throw new APIException(msg, t);
		}
	}

	/**
	 * Cache of the organization tree, keyed by organize id, rebuilt as a whole by
	 * updateOrganizeMap and read by getIndependentOrganize.
	 */
	private Map<String, InternalOrganize> organizeMap = new HashMap<String, InternalOrganize>();
	/**
	 * The write lock is held only while the map is cleared and refilled; readers take the read
	 * lock, so they never see a half-built map.
	 */
	private ReadWriteLock organizeReadWriteLock = new ReentrantReadWriteLock();
	/**
	 * Holds the earliest time in milliseconds of the next refresh, not the time of the last one;
	 * the initial 0 makes the first call fetch.
	 */
	private long organizeMapUpdateTimestamp = 0L;

	/**
	 * Refreshes the cache only once the hour set after the last successful load has passed.
	 */
	public void updateOrganizes() {
		updateOrganizeMap(false);
	}
	
	/**
	 * With force set, the time check is skipped; otherwise a call before
	 * organizeMapUpdateTimestamp returns at once without any request.
	 */
	private void updateOrganizeMap(boolean force) {
		long now = System.currentTimeMillis();
		// Example: a load finishing at now=1,000,000 sets the timestamp to 4,600,000, so calls
		// before that moment reuse the cache.
		if (!force && now < this.organizeMapUpdateTimestamp) {
			return;
		}
		
		// This request sends no access token; network or client exceptions here are not caught and
		// reach the caller of updateOrganizes or getIndependentOrganize.
		WebTarget target = client.target(baseApiUri);
		Response response = target
				.path("v1")
				.path("enterprise")
				.path("organizes")
				.request(MediaType.APPLICATION_JSON_TYPE)
				.get();
		String output = response.readEntity(String.class);
		int status = response.getStatus();
		// A bad status, a parse failure or a nonzero errno logs and returns without touching the
		// timestamp, so the next call tries again and the old map stays in use.
		if (status != 200) {
			log.error("调用组织机构API返回信息失败, 服务端返回HTTP响应码 {}，响应内容为：\n{}", status, output);
			return;
		} else {
			edu.selnotro.json.Response<InternalOrganize> result = null;
			try {
				result = gson.fromJson(output, new TypeToken<edu.selnotro.json.Response<InternalOrganize>>() {}.getType());
			} catch (Exception e) {
				log.error("解析组织机构API返回信息失败, 服务端响应信息为：\n{}", output, e);
				return;
			}
			int errno = result.getErrno();
			if (errno != APIException.ERR_SUCCEED) {
			log.error("调用组织机构API返回信息失败, 服务端返回错误码 {}，错误信息：\n{}", errno, result.getError());
				return;
			}
			// The fetch and parsing happen before the lock is taken, so readers are blocked only
			// while the map is rebuilt.
			Lock writeLock = this.organizeReadWriteLock.writeLock();
			try {
				writeLock.lock();
				// Clearing first means organizations missing from the new response drop out; a
				// repeated id keeps the last entity returned.
				this.organizeMap.clear();
				for (InternalOrganize o: result.getEntities()) {
					this.organizeMap.put(o.getOrganizeId(), o);
				}
			} finally {
				// 缓存一小时后再重新获取
				this.organizeMapUpdateTimestamp = now + 3600*1000;
				writeLock.unlock();
			}
		}
	}
	
	/**
	 * Walks up the parent chain from organizeId and returns the first independent organization
	 * when useIndependentFlag is set, otherwise the root; it returns null for an unknown id or a
	 * cycle.
	 */
	public Organize getIndependentOrganize(String organizeId, boolean useIndependentFlag) {
		// May refresh the cache first, so a call can block on the organization request before
		// taking the read lock.
		updateOrganizes();
		Lock readLock = this.organizeReadWriteLock.readLock();
		try {
			readLock.lock();
			String id = organizeId;
			// Records each parent id visited, to stop on a cycle; the starting id is not added, so
			// a loop back to it is found one step later.
			List<String> paths = new ArrayList<String>();
			while (true) {
				InternalOrganize organize = this.organizeMap.get(id);
				if (organize == null) {
					log.warn("查找机构代码 {} 的所属单位时发生错误，机构代码 {} 不存在", organizeId, id);
					return null;
				}
				// Example: A has parent B, B is independent with parent C, C has no parent; with
				// the flag set the walk returns B, and without it the walk returns C.
				if (useIndependentFlag && organize.isIndependent()) {
					return new Organize(organize);
				}
				id = organize.getParentOrganizeId();
				// A null or empty parent id marks a root, which is returned even when the flag is
				// set and nothing independent was found.
				if (id == null || id.length() == 0) {
					return new Organize(organize);
				}
				// Example: A's parent is B and B's parent is A; paths grows to [B, A], and the
				// next step meets B again and returns null.
				if (paths.contains(id)) {
					log.warn("查找机构代码 {} 的所属单位时发生错误，机构代码 {} 存在循环引用 {}", organizeId, id, paths);
					return null;
				}
				// Adding the id only after the cycle check keeps the first repeat detectable on
				// the following pass.
				paths.add(id);
			}
		} finally {
			readLock.unlock();
		}
	}

}
