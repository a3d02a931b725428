/*
 * Read-only record of an organization unit: its id, name, parent id and two flags, with getters
 * only. Booleans absent from the data stay false.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class InternalOrganize {
	@Expose
	private String organizeId; 
	@Expose
	private String organizeName;
	@Expose
	private String parentOrganizeId;
	@Expose
	private boolean independent;
	@Expose
	private boolean disabled;

	public String getOrganizeId() {
		return organizeId;
	}

	public String getOrganizeName() {
		return organizeName;
	}

	public String getParentOrganizeId() {
		return parentOrganizeId;
	}

	public boolean isIndependent() {
		return independent;
	}

	public boolean isDisabled() {
		return disabled;
	}
}
