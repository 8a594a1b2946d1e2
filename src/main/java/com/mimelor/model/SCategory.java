/*
 * Category row with its id from SObject, then name and status in columns 1 and 2; getContentValues
 * writes the same keys back, with status as its enum name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;

public class SCategory extends SObject {

	public enum CategoryStatus {
		ACTIVE, INACTIVE
	}

	private String			name;
	private CategoryStatus	status;

	public SCategory(Cursor cursor) {
		super(cursor);
		name = cursor.getString(1);
		// valueOf throws for a NULL or unknown status text.
		status = CategoryStatus.valueOf(cursor.getString(2));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("status", status.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.CATEGORY;
	}

	public String getName() {
		return name;
	}
}
