/*
 * Merchant row rebuilt from a cursor and written back by getContentValues under the same keys,
 * with arrays and tags as JSON and status as its enum name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

/**
 * Columns: id, name, description, categoryIds, images, lifestyleImages, shareLink, tags (JSON
 * where not text), status.
 */
public class SMerchant extends SObject {

	public enum MerchantStatus {
		ACTIVE, SUSPENDED
	}

	private String			name;
	private String			description;
	private Integer[]		categoryIds;
	private String[]		images;
	private String[]		lifestyleImages;
	private String			shareLink;
	private STag[]			tags;
	private MerchantStatus	status;

	public SMerchant(Cursor cursor) {
		super(cursor);
		Gson gson = new Gson();
		name = cursor.getString(1);
		description = cursor.getString(2);
		// Category ids go through Utility.getIntegerArray, so malformed JSON here becomes null
		// instead of throwing, while malformed text in either image column throws.
		categoryIds = Utility.getIntegerArray(cursor, 3);
		images = gson.fromJson(cursor.getString(4), String[].class);
		lifestyleImages = gson.fromJson(cursor.getString(5), String[].class);
		shareLink = cursor.getString(6);
		tags = STag.fromJsonArray(cursor.getString(7));
		// valueOf throws for NULL or for any status other than ACTIVE or SUSPENDED.
		status = MerchantStatus.valueOf(cursor.getString(8));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("description", description);
		// Written as JSON such as "[3,7]", the form getIntegerArray reads back.
		values.put("categoryIds", Utility.getJson(categoryIds));
		values.put("images", Utility.getJson(images));
		values.put("lifestyleImages", Utility.getJson(lifestyleImages));
		values.put("shareLink", shareLink);
		values.put("tags", Utility.getJson(tags));
		values.put("status", status.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.MERCHANT;
	}

	/**
	 * Linear scan that skips null entries: with categoryIds {3, 7}, belongsToCategory(7) is true
	 * and belongsToCategory(5) is false, and a null categoryId or a null array always gives false.
	 */
	public boolean belongsToCategory(Integer categoryId) {
		if (categoryIds != null) {
			for (Integer id : categoryIds) {
				if (id != null && id.equals(categoryId)) {
					return true;
				}
			}
		}
		return false;
	}

	public MerchantStatus getStatus() {
		return status;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String[] getImages() {
		return images;
	}

	public String[] getLifestyleImages() {
		return lifestyleImages;
	}

	public String getShareLink() {
		return shareLink;
	}

	public STag[] getTags() {
		return tags;
	}
}
