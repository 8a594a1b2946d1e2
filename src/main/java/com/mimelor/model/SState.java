/*
 * State row holding only an id and a name, kept in the STATE table.
 */
package com.mimelor.model;

import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SState extends SNamedObject {

	public SState(Cursor cursor) {
		super(cursor);
	}

	@Override
	public DbTable getTable() {
		return DbTable.STATE;
	}
}
