/*
 * Organization id and name, either read from JSON or copied from an InternalOrganize's organize id
 * and name.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class Organize {
	@Expose
	private String id;
	@Expose
	private String name;

	public Organize() {
	}

	public Organize(InternalOrganize organize) {
		this.id = organize.getOrganizeId();
		this.name = organize.getOrganizeName();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
