/*
 * Address holder filled by Gson from JSON text; fromJson turns any parse failure into null, so
 * callers get null rather than an exception.
 */
package com.mimelor.model;

import com.google.gson.Gson;

public class SAddress {

	private String	unitNo;
	private String	street;
	private Integer	countryId;
	private String	postalCode;

	public static SAddress fromJson(String json) {
		try {
			return new Gson().fromJson(json, SAddress.class);
		} catch (Exception e) {
			return null;
		}
	}

	public String getUnitNo() {
		return unitNo;
	}

	public String getStreet() {
		return street;
	}

	public Integer getCountryId() {
		return countryId;
	}

	public String getPostalCode() {
		return postalCode;
	}
}
