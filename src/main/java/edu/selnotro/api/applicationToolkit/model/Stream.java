/*
 * Stream entry sent to the server: a name, content and an Access list.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class Stream {
	@Expose
	private String name;
	@Expose
	private String content;
	@Expose
	private Access access;

	public void setName(String name) {
		this.name = name;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setAccess(Access access) {
		this.access = access;
	}
}
