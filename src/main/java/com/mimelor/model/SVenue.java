/*
 * Venue row of an id, a name and a JSON address in columns 0 to 2, written back under the same
 * keys.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SVenue extends SObject {

	private String		name;
	private SAddress	address;

	public SVenue(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
		// Malformed address JSON becomes null; a null address is written as "null", which reads
		// back as null.
		address = SAddress.fromJson(cursor.getString(2));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("address", Utility.getJson(address));
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.VENUE;
	}

	public String getName() {
		return name;
	}

	public SAddress getAddress() {
		return address;
	}
}
