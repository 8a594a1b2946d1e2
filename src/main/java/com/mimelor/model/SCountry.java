/*
 * Country row holding only an id and a name, kept in the COUNTRY table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCountry extends SNamedObject {

	public SCountry(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.COUNTRY;
	}
}
