/*
 * Shared base for rows that read and write the same six leading columns; each subclass supplies
 * getTable.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.Utility;

import java.util.Date;

/**
 * What campaigns and events share: columns 0 to 5 are id, name, description, startTime, endTime
 * and images.
 */
public abstract class SIncident extends SObject {

	private String		name;
	private String		description;
	private Date		startTime;
	private Date		endTime;
	private String[]	images;

	public SIncident(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
		description = cursor.getString(2);
		// Times are stored as epoch milliseconds; a NULL column gives a null Date.
		startTime = Utility.getDate(cursor, 3);
		endTime = Utility.getDate(cursor, 4);
		// Gson gives null for a NULL column and throws on malformed JSON, and that exception
		// escapes the constructor.
		images = new Gson().fromJson(cursor.getString(5), String[].class);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		Utility.setDate(values, "startTime", startTime);
		Utility.setDate(values, "endTime", endTime);
		// A null images array is written as the JSON text "null", which reads back as null.
		values.put("images", Utility.getJson(images));
		return values;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public String[] getImages() {
		return images;
	}
}
