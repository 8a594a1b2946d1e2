/*
 * Organiser row holding only an id and a name, kept in the ORGANISER table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SOrganiser extends SNamedObject {

	public SOrganiser(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.ORGANISER;
	}
}
