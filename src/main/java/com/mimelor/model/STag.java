/*
 * Holds a named tag with an optional date window, built from JSON with Gson. Both parsers swallow
 * any exception and return null, so callers must handle a null tag or a null array.
 */
package com.mimelor.model;

import com.google.gson.Gson;

import java.util.Date;

public class STag {

	public STag(String name) {
		this.name = name;
	}
	
	private String name;
	private Date startDate;
	private Date endDate;

	public static STag fromJson(String json) {
		STag tag = null;
		try {
			Gson gson = new Gson();
			tag = gson.fromJson(json, STag.class);
		} catch (Exception e) {
		}
		return tag;
	}

	public static STag[] fromJsonArray(String json) {
		STag[] tags = null;
		try {
			Gson gson = new Gson();
			tags = gson.fromJson(json, STag[].class);
		} catch (Exception e) {
		}
		return tags;
	}

	public String getName() {
		return name;
	}

	/**
	 * Both ends of the window are inclusive: a time equal to startDate or endDate counts as valid.
	 * A null time, startDate or endDate always gives false.
	 */
	public boolean isValidFor(Date time) {
		if (time != null && startDate != null && endDate != null) {
			return endDate.compareTo(time) >= 0 && startDate.compareTo(time) <= 0;
		}
		return false;
	}
}
