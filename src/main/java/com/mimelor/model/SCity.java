/*
 * City row holding only an id and a name, kept in the CITY table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCity extends SNamedObject {

	public SCity(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.CITY;
	}
}
