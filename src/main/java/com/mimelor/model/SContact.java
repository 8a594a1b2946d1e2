/*
 * Phone-number holder read from a JSON array by Gson; malformed text yields null rather than an
 * exception.
 */
package com.mimelor.model;

import com.google.gson.Gson;

public class SContact {

	private String phone;

	public static SContact[] fromJsonArray(String json) {
		try {
			return new Gson().fromJson(json, SContact[].class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getPhone() {
		return phone;
	}
}
