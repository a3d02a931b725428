/*
 * Generic reply envelope read from JSON; errno, error and entities have getters only, with
 * entities typed by T.
 */
package edu.selnotro.json;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * 后台API的统一返回格式：{"errno":0,"error":"…","entities":[…]}
 */
public class Response<T> {
	@Expose
	private int errno;
	@Expose
	private String error;
	@Expose
	private List<T> entities;

	public int getErrno() {
		return errno;
	}
	public String getError() {
		return error;
	}
	public List<T> getEntities() {
		return entities;
	}
}
