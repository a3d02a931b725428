/*
 * Request body for a notification: a name, plain content, HTML, abstract text, the email addresses
 * and phone numbers to reach, and the NotificationChannel values to send it through. Every field
 * has a setter and none has a getter, so the object is only filled in and serialized.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

import java.util.List;

public class Notification {
	@Expose
	private String name;
	@Expose
	private String content;
	@Expose
	private String html;
	@Expose
	private String abstractText;
	@Expose
	private List<String> emails;
	@Expose
	private List<String> phones;
	@Expose
	private List<NotificationChannel> channels;

	public void setName(String name) {
		this.name = name;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public void setAbstractText(String abstractText) {
		this.abstractText = abstractText;
	}
	public void setEmails(List<String> emails) {
		this.emails = emails;
	}
	public void setPhones(List<String> phones) {
		this.phones = phones;
	}
	public void setChannels(List<NotificationChannel> channels) {
		this.channels = channels;
	}
}
