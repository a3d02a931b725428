/*
 * Describes a stored file as Gson-exposed fields: identity, name, kind, uri, MIME type, size, two
 * timestamps, thumbnail sizes, tags and free-form metadata. Most fields have only getters, so
 * outside code can change just tags, thumbsizes and meta.
 */
package edu.selnotro.api.applicationToolkit.model;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

/**
 * 通用文件对象
 * 
 */
public class CanvasFile {

	@Expose
	private String id;
	@Expose
	private String name;
	@Expose
	private String kind;
	@Expose
	private String uri;
	@Expose
	private String mime;
	@Expose
	private int size;
	@Expose
	private long createTime;
	@Expose
	private long lastModified;
	@Expose
	private List<String> thumbsizes;
	/**
	 * Tags are held as a single string, not as a list.
	 */
	@Expose
	private String tags;
	/**
	 * With Gson's default settings, JSON numbers in this map arrive as Double values.
	 */
	@Expose
	private Map<String, Object> meta;


	public String getId() {
		return id;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getName() {
		return name;
	}

	public String getKind() {
		return kind;
	}

	public String getUri() {
		return uri;
	}

	public String getMime() {
		return mime;
	}

	public int getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	public Map<String, Object> getMeta() {
		return meta;
	}

	public long getCreateTime() {
		return createTime;
	}

	public List<String> getThumbsizes() {
		return thumbsizes;
	}

	public void setThumbsizes(List<String> thumbsizes) {
		this.thumbsizes = thumbsizes;
	}

	public void setMeta(Map<String, Object> meta) {
		this.meta = meta;
	}
	
	
}
