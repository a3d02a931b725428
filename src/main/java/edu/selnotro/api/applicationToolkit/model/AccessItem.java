/*
 * Write-only holder for one access-list entry, a kind and an id, sent as JSON.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class AccessItem {
	@Expose
	private String kind;
	@Expose
	private String id;

	public void setKind(String kind) {
		this.kind = kind;
	}
	public void setId(String id) {
		this.id = id;
	}
}
