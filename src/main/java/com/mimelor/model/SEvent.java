/*
 * Maps one event row between a Cursor and ContentValues, on top of the fields SIncident handles.
 * The constructor reads columns 6 to 16 after the superclass has run. It builds fresh Organiser
 * and Venue objects from the id and type column pairs and parses five enums with valueOf.
 * getContentValues flattens the organiser and venue back into separate organiserId, organiserType,
 * venueId and venueType keys, using name() as the inverse of valueOf.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.util.Date;

public class SEvent extends SIncident {
	private Date				campaignStartTime;
	private Date				campaignEndTime;
	private RepeatType			repeatType;
	private String				repeatDay;
	private Organiser			organiser;
	private Venue				venue;
	private EventType			type;
	private EventStatus			status;
	private String				shareLink;

	public enum EventStatus {
		DRAFT, PUBLISHED, LIVE, ENDED
	}

	public enum EventType {
		ONGOING, ONE_TIME, ONE_OFF
	}

	public enum RepeatType {
		WEEKLY_ON_DAY, WEEKLY_ON_FRI_SAT, MONTHLY_ON_DAY, YEARLY_ON_DAY, DAILY, NONE
	}

	public enum OrganiserType {
		OUTLET, MERCHANT, LOCATION, ORGANISER
	}

	public enum VenueType {
		OUTLET, LOCATION, ORGANISER, VENUE, MERCHANT
	}

	/**
	 * Organiser and Venue are inner, non-static classes, so each instance belongs to an enclosing
	 * SEvent. Code outside this class needs an SEvent to create one, as in event.new Organiser().
	 */
	public class Organiser {
		private Integer			id;
		private OrganiserType	type;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public OrganiserType getType() {
			return type;
		}

		public void setType(OrganiserType type) {
			this.type = type;
		}
	}
	
	public class Venue {
		private Integer		id;
		private VenueType	type;

		public Integer getId() {
			return id;
		}

		public void setId(Integer id) {
			this.id = id;
		}

		public VenueType getType() {
			return type;
		}

		public void setType(VenueType type) {
			this.type = type;
		}
	}
	
	/**
	 * Any enum column whose text matches no constant makes valueOf throw, and the constructor
	 * fails.
	 */
	public SEvent(Cursor cursor) {
		super(cursor);
		setCampaignStartTime(Utility.getDate(cursor, 6));
		setCampaignEndTime(Utility.getDate(cursor, 7));
		setRepeatType(RepeatType.valueOf(cursor.getString(8)));
		setRepeatDay(cursor.getString(9));
		// Each load builds new Organiser and Venue objects, so an event never shares them with
		// another event.
		organiser = new Organiser();
		organiser.setId(cursor.getInt(10));
		organiser.setType(OrganiserType.valueOf(cursor.getString(11)));
		venue = new Venue();
		venue.setId(cursor.getInt(12));
		venue.setType(VenueType.valueOf(cursor.getString(13)));
		setType(EventType.valueOf(cursor.getString(14)));
		setStatus(EventStatus.valueOf(cursor.getString(15)));
		this.shareLink = cursor.getString(16);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		Utility.setDate(values, "campaignStartTime", campaignStartTime);
		Utility.setDate(values, "campaignEndTime", campaignEndTime);
		values.put("repeatType", repeatType.name());
		values.put("repeatDay", repeatDay);
		// After setOrganiser(null) or setVenue(null), these lines throw NullPointerException. The
		// same happens if the organiser or venue type, or any enum field, is null.
		values.put("organiserId", organiser.getId());
		values.put("organiserType", organiser.getType().name());
		values.put("venueId", venue.getId());
		values.put("venueType", venue.getType().name());
		values.put("type", type.name());
		values.put("status", status.name());
		values.put("shareLink", shareLink);
		return values;
	}

	@Override
	public DbTable getTable() {
		return DbTable.EVENT;
	}

	public Date getCampaignStartTime() {
		return campaignStartTime;
	}

	public void setCampaignStartTime(Date campaignStartTime) {
		this.campaignStartTime = campaignStartTime;
	}

	public Date getCampaignEndTime() {
		return campaignEndTime;
	}

	public void setCampaignEndTime(Date campaignEndTime) {
		this.campaignEndTime = campaignEndTime;
	}

	public String getRepeatDay() {
		return repeatDay;
	}

	public void setRepeatDay(String repeatDay) {
		this.repeatDay = repeatDay;
	}

	public Organiser getOrganiser() {
		return organiser;
	}

	public void setOrganiser(Organiser organiser) {
		this.organiser = organiser;
	}

	public Venue getVenue() {
		return venue;
	}

	public void setVenue(Venue venue) {
		this.venue = venue;
	}

	public RepeatType getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}

	public EventType getType() {
		return type;
	}

	public void setType(EventType type) {
		this.type = type;
	}

	public EventStatus getStatus() {
		return status;
	}

	public void setStatus(EventStatus status) {
		this.status = status;
	}
	
	public String getShareLink() {
		return shareLink;
	}
}
