/*
 * Rebuilds a mall row from a cursor, parsing its JSON columns with one Gson instance.
 * getContentValues writes the same keys back, turning each structured field into JSON through
 * Utility.getJson and status into its enum name. toString returns the name, so anything that
 * prints the object shows that name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A mall. Columns: id, name, description, images, address, additionalInfo, coordinates (JSON
 * where not text), shareLink, status.
 */
public class SLocation extends SObject {

	public enum LocationStatus {
		ACTIVE, INACTIVE
	}

	private String								name;
	private String								description;
	private String[]							images;
	private SAddress							address;
	private ArrayList<HashMap<String, String>>	additionalInfo;
	private SGeoLocation						coordinates;
	private String								shareLink;
	private LocationStatus						status;

	public SLocation(Cursor cursor) {
		super(cursor);
		Gson gson = new Gson();
		name = cursor.getString(1);
		description = cursor.getString(2);
		images = gson.fromJson(cursor.getString(3), String[].class);
		// Only address goes through a helper that turns malformed JSON into null; malformed
		// images, additionalInfo or coordinates text throws out of this constructor.
		address = SAddress.fromJson(cursor.getString(4));
		// The TypeToken keeps the generic type, so Gson builds a list of string maps instead of
		// raw objects.
		additionalInfo = gson.fromJson(cursor.getString(5), new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType());
		coordinates = gson.fromJson(cursor.getString(6), SGeoLocation.class);
		shareLink = cursor.getString(7);
		// valueOf throws for a NULL or unrecognised status, so the row must hold ACTIVE or
		// INACTIVE.
		status = LocationStatus.valueOf(cursor.getString(8));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		values.put("images", Utility.getJson(images));
		// A null address is stored as the text "null", which SAddress.fromJson reads back as null.
		values.put("address", Utility.getJson(address));
		values.put("additionalInfo", Utility.getJson(additionalInfo));
		values.put("coordinates", Utility.getJson(coordinates));
		values.put("shareLink", shareLink);
		values.put("status", status.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.LOCATION;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getImages() {
		return images;
	}

	public SAddress getAddress() {
		return address;
	}

	public ArrayList<HashMap<String, String>> getAdditionalInfo() {
		return additionalInfo;
	}

	public SGeoLocation getCoordinates() {
		return coordinates;
	}

	public String getShareLink() {
		return shareLink;
	}

	@Override
	public String toString() {
		return name;
	}
}
