/*
 * Province row holding only an id and a name, kept in the PROVINCE table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SProvince extends SNamedObject {

	public SProvince(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.PROVINCE;
	}
}
