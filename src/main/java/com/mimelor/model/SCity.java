package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCity extends SObject {

	private String name;

	public SCity(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.CITY;
	}
}
