package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCountry extends SObject {

	private String name;

	public SCountry(Cursor cursor) {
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
		return DbTable.COUNTRY;
	}

	public String getName() {
		return name;
	}
}
