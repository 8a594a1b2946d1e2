/*
 * Mutable follow request that records which object, of which kind, is being followed or
 * unfollowed.
 */
package com.mimelor.model;

public class SFollow {

	public enum Status {
		FOLLOW, UNFOLLOW
	}

	public enum Type {
		OUTLET, MERCHANT, LOCATION, EVENT_CAMPAIGN, ORGANISER, VENUE
	}

	private Integer	objectId;
	private Type	type;
	private Status	status;

	public SFollow() {
	}

	/**
	 * Copies field by field; all three fields are immutable values, so the copy shares no
	 * changeable state with the original.
	 */
	public SFollow(SFollow follow) {
		objectId = follow.objectId;
		type = follow.type;
		status = follow.status;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
}
