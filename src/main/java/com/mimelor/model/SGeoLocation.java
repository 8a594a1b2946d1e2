/*
 * Read-only coordinates and two radii, filled by Gson when SLocation parses its coordinates
 * column; nothing here sets them.
 */
package com.mimelor.model;

public class SGeoLocation {

	private Double	latitude;
	private Double	longitude;
	private Float	locationRadius;
	private Float	regionRadius;

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Float getLocationRadius() {
		return locationRadius;
	}

	public Float getRegionRadius() {
		return regionRadius;
	}
}
