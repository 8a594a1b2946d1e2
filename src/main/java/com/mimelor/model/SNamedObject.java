package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A stored object that holds only its id and a name, in columns 0 and 1.
 */
public abstract class SNamedObject extends SObject {

	private String name;

	public SNamedObject(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		return values;
	}

	public String getName() {
		return name;
	}
}
