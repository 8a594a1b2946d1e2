/*
 * Maps one outlet row between a Cursor and ContentValues, reading columns 0 to 11. The address,
 * contacts and tags are kept as JSON text in the row. The constructor parses them with the
 * SAddress, SContact and STag helpers, and getContentValues serialises them back with Gson.
 * Category ids go through Utility as JSON, and the status is stored as its enum name.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

public class SOutlet extends SObject {
	
	private String				name;
	private String				code;
	private String				operationHours;
	private Integer				merchantId;
	private Integer				locationId;
	private Integer[]			categoryIds;
	private SAddress			address;
	private SContact[]			contacts;
	private STag[]				tags;
	private OutletStatus		status;
	private Long				mapId;
	
	public enum OutletStatus {
		ACTIVE, INACTIVE;
	}
	
	public SOutlet(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setName(cursor.getString(1));
		setCode(cursor.getString(2));
		setOperationHours(cursor.getString(3));
		setAddress(SAddress.fromJson(cursor.getString(4)));
		setContacts(SContact.fromJsonArray(cursor.getString(5)));
		setLocationId(cursor.getInt(6));
		setMerchantId(cursor.getInt(7));
		setCategoryIds(Utility.getIntegerArray(cursor, 8));
		setStatus(OutletStatus.valueOf(cursor.getString(9)));
		// getLong returns a primitive that is boxed, so after this constructor mapId is never
		// null.
		mapId = cursor.getLong(10);
		// STag.fromJsonArray returns null rather than throwing on malformed JSON, so tags may be
		// null after loading.
		this.tags = STag.fromJsonArray(cursor.getString(11));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("name", name);
		values.put("code", code);
		values.put("operationHours", operationHours);
		Gson gson = new Gson();
		// All three Gson writes share one try block. If one throws, the writes after it are
		// skipped, but the remaining fields are still put. Gson writes a null object as the text
		// "null".
		try {
			values.put("address", gson.toJson(address));
			// The contacts array is written under the key "contact", not "contacts".
			values.put("contact", gson.toJson(contacts));
			values.put("tags", gson.toJson(tags));
		} catch (Exception e) {
			e.printStackTrace();
		}
		values.put("locationId", locationId);
		values.put("merchantId", merchantId);
		values.put("categoryIds", Utility.getJson(categoryIds));
		// A null status throws NullPointerException here.
		values.put("status", status.name());
		values.put("mapId", mapId);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.OUTLET;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOperationHours() {
		return operationHours;
	}

	public void setOperationHours(String operationHours) {
		this.operationHours = operationHours;
	}

	public Integer getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}

	public Integer getLocationId() {
		return locationId;
	}

	public void setLocationId(Integer locationId) {
		this.locationId = locationId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public SAddress getAddress() {
		return address;
	}

	public void setAddress(SAddress address) {
		this.address = address;
	}

	public SContact[] getContacts() {
		return contacts;
	}

	public void setContacts(SContact[] contacts) {
		this.contacts = contacts;
	}

	public OutletStatus getStatus() {
		return status;
	}

	public void setStatus(OutletStatus status) {
		this.status = status;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(Integer[] categoryIds) {
		this.categoryIds = categoryIds;
	}

	public Long getMapId() {
		return mapId;
	}
	
	public STag[] getTags() {
		return tags;
	}
}
