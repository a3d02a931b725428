/*
 * Read-only user profile exposed to Gson: account details, an organization, contact fields and a
 * kind marker. Every field has a getter and none has a setter.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

public class Profile {
    @Expose
	private String id;
    @Expose
	private String account;
    @Expose
	private String name;
    /**
     * Defaults to the same kind string that Access.addUser gives profile items; deserialized data
     * replaces it only when it supplies a value.
     */
    @Expose
	private String kind = "canvas.profile";
    @Expose
	private String code;
    @Expose
	private String userType;
    @Expose
	private Organize organize;
    @Expose
	private String gender;
    @Expose
	private String about;
    @Expose
	private String status;
    @Expose
	private String email;
    /**
     * This is a primitive, so a missing value reads as 0.
     */
    @Expose
	private int timeZone;
    @Expose
	private String mobile;
	public String getId() {
		return id;
	}
	public String getAccount() {
		return account;
	}
	public String getName() {
		return name;
	}
	public String getCode() {
		return code;
	}
	public String getUserType() {
		return userType;
	}
	public Organize getOrganize() {
		return organize;
	}
	public String getGender() {
		return gender;
	}
	public String getAbout() {
		return about;
	}
	public String getStatus() {
		return status;
	}
	public String getEmail() {
		return email;
	}
	public int getTimeZone() {
		return timeZone;
	}
	public String getMobile() {
		return mobile;
	}
	public String getKind() {
		return kind;
	}
}
