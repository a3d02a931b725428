/*
 * Request body for sending a mail: a name, a content type, the content, a status and the
 * recipients, each a User holding one email address. The class has setters but no getters, so it
 * is only filled in and serialized.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Mail {
	@Expose
	private String name;
	@Expose
	private String contentType;
	@Expose
	private String content;
	@Expose
	private List<User> to;
	@Expose
	private String status;

	public void setName(String name) {
		this.name = name;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setTo(List<User> to) {
		this.to = to;
	}
	public void setStatus(String status) {
		this.status = status;
	}

	public static class User {
		@Expose
		private String email;

		public void setEmail(String email) {
			this.email = email;
		}
	}
}
