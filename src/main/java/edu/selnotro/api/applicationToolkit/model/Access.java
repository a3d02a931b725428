/*
 * Lists who may access something as items, each a kind string plus an id. addCircle and addUser
 * create the list on first use before appending, and they are synchronized with setItems on this
 * object.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class Access {
	@Expose
	private String kind;
	@Expose
	private List<AccessItem> items;
	
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	/**
	 * Returns the stored list itself, or null if nothing was ever added or set.
	 */
	public List<AccessItem> getItems() {
		return items;
	}
	public synchronized void setItems(List<AccessItem> items) {
		this.items = items;
	}
	public synchronized void addCircle(String circleId) {
		if (items == null) {
			items = new ArrayList<AccessItem>();
		}
		AccessItem item = new AccessItem();
		item.setKind("canvas.circle");
		item.setId(circleId);
		items.add(item);
	}
	public synchronized void addUser(String userId) {
		if (items == null) {
			items = new ArrayList<AccessItem>();
		}
		AccessItem item = new AccessItem();
		item.setKind("canvas.profile");
		item.setId(userId);
		items.add(item);
	}
}
