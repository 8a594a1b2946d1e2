package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

/**
 * A stored object: one row, keyed by id, of the table that getTable names.
 */
public abstract class SObject {

	private int id;

	public SObject() {
	}

	public SObject(Cursor cursor) {
		setId(cursor.getInt(0));
	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("id", id);
		return values;
	}

	public abstract DbTable getTable();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
