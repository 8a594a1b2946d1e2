/*
 * Maps one featured-campaign row between a Cursor and ContentValues, reading the id, campaign id,
 * start and end times, outlet ids and status from columns 0 to 5. Outlet ids are stored as JSON
 * through Utility and the status as its enum name. isFeaturedAtCurrentMoment checks the current
 * clock against the stored window.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SFeaturedCampaign extends SObject {
	private Integer				campaignId;
	private Integer[]			outletIds;
	private Date				startTime;
	private Date				endTime;
	private FeaturedStatus		status;

	public enum FeaturedStatus {
		PUBLISHED, ACTIVE, EXPIRED
	}

	public SFeaturedCampaign(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(0));
		setCampaignId(cursor.getInt(1));
		setStartTime(Utility.getDate(cursor, 2));
		setEndTime(Utility.getDate(cursor, 3));
		setOutletIds(Utility.getIntegerArray(cursor, 4));
		setStatus(FeaturedStatus.valueOf(cursor.getString(5)));
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("campaignId", campaignId);
		Utility.setDate(values, "startTime", startTime);
		Utility.setDate(values, "endTime", endTime);
		values.put("outletIds", Utility.getJson(outletIds));
		values.put("status", status.name());
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.FEATURED_CAMPAIGN;
	}

	public boolean isFeaturedAtCurrentMoment() {
		try {
			Date time = new Date();
			// Both bounds are exclusive: with a window of 10:00 to 12:00, a current time of
			// exactly 10:00 or 12:00 gives false. A null start or end makes compareTo throw, the
			// exception is swallowed, and the result is false.
			if (time.compareTo(this.getStartTime())>0 && time.compareTo(this.getEndTime())<0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Integer getCampaignId() {
		return campaignId;
	}

	public void setCampaignId(Integer campaignId) {
		this.campaignId = campaignId;
	}

	public Integer[] getOutletIds() {
		return outletIds;
	}

	public void setOutletIds(Integer[] outletIds) {
		this.outletIds = outletIds;
	}

	public FeaturedStatus getStatus() {
		return status;
	}

	public void setStatus(FeaturedStatus status) {
		this.status = status;
	}
}
