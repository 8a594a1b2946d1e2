/*
 * Maps one coupon row between a Cursor and ContentValues. The constructor reads the id, campaign
 * id, time, status and offline info from columns 0 to 4. getContentValues writes all of these
 * except the id under named keys. The status is stored as its enum name and parsed back with
 * valueOf, so the stored text must match a CouponStatus constant exactly.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SCoupon extends SObject {

	private Date			time;
	private CouponStatus	status;
	private Integer			campaignId;
	private String			offlineInfo;

	public enum CouponStatus {
		NEW, REDEEMED, REDEEMED_OFFLINE, EXPIRED, REFUNDED, PENDING, ABANDONED
	}

	public SCoupon(Cursor cursor) {
		super(cursor);
		// The id is set explicitly from column 0 after the superclass constructor has run.
		this.setId(cursor.getInt(0));
		this.setCampaignId(cursor.getInt(1));
		this.setTime(Utility.getDate(cursor, 2));
		this.setStatus(CouponStatus.valueOf(cursor.getString(3)));
		this.setOfflineInfo(cursor.getString(4));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("campaignId", campaignId);
		Utility.setDate(values, "time", time);
		// A null status throws NullPointerException here.
		values.put("status", status.name());
		values.put("offlineInfo", offlineInfo);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.COUPON;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public CouponStatus getStatus() {
		return status;
	}

	public void setStatus(CouponStatus status) {
		this.status = status;
	}

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public String getOfflineInfo() {
		return offlineInfo;
	}

	public void setOfflineInfo(String offlineInfo) {
		this.offlineInfo = offlineInfo;
	}

}
