/*
 * Carries an app's id, name, kind, uri and description as Gson-exposed fields.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class App {
	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String kind;
	@Expose
	private String uri;
	@Expose
	private String description;
}
