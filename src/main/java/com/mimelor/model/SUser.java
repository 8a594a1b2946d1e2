/*
 * Holds a user's account, profile, follow list and notification preferences, and round-trips it
 * through Gson JSON with getJsonString and userFromJson. userFromJson returns only records that
 * pass verifyUser, meaning email and password are present. Follow state lives in followList:
 * getFollow reads it, and updateFollows merges incoming updates and then drops every UNFOLLOW
 * entry. Preferences are a list of maps searched in order, read with getPreferenceStatus and
 * written with setPreferenceStatus.
 */
package com.mimelor.model;

import com.google.gson.Gson;
import com.mimelor.internal.PostBody;
import com.mimelor.internal.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class SUser {
	public enum AccountType {EMAIL,FB};
	public enum DeviceType {ANDROID,IOS};
	public enum Preference {GENERAL_ALERT, FEATURED_ALERT, COUPON_EXPIRY, NOTIFICATIONS, FOLLOW_ALERT, CLIENT_NOTIFICATION};
	public enum PreferenceStatus {ENABLE, DISABLE, EMAIL};
	
	public enum Gender {
		MALE, FEMALE, UNDEFINED;

		/**
		 * UNDEFINED yields an empty string rather than null.
		 */
		public String getString() {
			if (this == MALE) {
				return "Male";
			} else if (this == FEMALE) {
				return "Female";
			} else {
				return "";
			}
		}
	}
	
	public SUser() {}	
			
	private Integer     id;	
	private String 		email;
	private String 		password;
	private String  	membershipId;
	private AccountType accountType;
	public final  DeviceType  deviceType = DeviceType.ANDROID;
	private String  	phoneNo;
	
	private String  	familyName;	
	private String  	givenName;
	private Gender  	gender;
	private String    	dob;
		
	private ArrayList<SFollow>          followList;
	/**
	 * Maps are searched in list order and the first map holding a key decides its status;
	 * setPreferenceStatus adds one single-entry map for each new key.
	 */
	private ArrayList<HashMap<Preference, PreferenceStatus>> preferences;
		
	
	/**
	 * Fills email, account type and the password as returned by Utility.getMD5String into the
	 * request params, rather than the raw password field.
	 */
	public void attachUserInfo(PostBody postBody) {
		postBody.params.userEmail = getEmail();
		postBody.params.password = Utility.getMD5String(getPassword());
		postBody.params.accountType = getAccountType();
	}

	 /**
	  * Checks only for null, so an empty email or password still passes.
	  */
	 static public boolean verifyUser(SUser user) {
	    	if (user != null && user.getEmail() != null && user.getPassword() != null) {
	    		return true;
	    	}
	    	return false;
	    }	
	 
	 /**
	  * Returns null for malformed JSON, for a null input, or for a parsed user missing email or
	  * password, so a null result covers every failure.
	  */
	 static public SUser userFromJson(String userJsonString) {
		    try {
		    	Gson gson = new Gson();	    	
		    	SUser user = gson.fromJson(userJsonString, SUser.class);
		    	
		    	if (verifyUser(user)) {
		    		return user;
		    	} else {
		    		return null;
		    	}
		    } catch (Exception e) {
		    	return null;
		    }		    
		}
	    
	    /**
	     * Serializes all fields, password and preferences included; returns null if Gson throws.
	     */
	    public String getJsonString() {
	    	String jsonString = null;
		    try {
		    	Gson gson = new Gson();
		    	jsonString = gson.toJson(this);    	
		    } catch (Exception e) {
		    }	    
		    return jsonString;
		}
	    
	    /**
	     * A match is the entry inside followList itself, so changing it changes the list; with no
	     * match a fresh UNFOLLOW record is returned and is not added. Entries with a null or zero
	     * objectId never match, and a null objectId argument never matches either.
	     */
	    public SFollow getFollow(Integer objectId, SFollow.Type type) {
			if (followList != null) {
				for (SFollow temp : followList) {
					if (temp.getObjectId() != null && temp.getType() != null && temp.getObjectId() != 0 && temp.getObjectId().equals(objectId) && temp.getType() == type) {
						return temp;
					}
				}
			}
			
			SFollow newFollow = new SFollow();
			newFollow.setObjectId(objectId);
			newFollow.setType(type);
			newFollow.setStatus(SFollow.Status.UNFOLLOW);
			return newFollow;
		}	     
	    
	    /**
	     * Sets the status on every matching entry, not only the first, so duplicates stay in step;
	     * an unmatched update is appended as a new SFollow built from followObj rather than the
	     * caller's object.
	     */
	    private void updateFollow(SFollow followObj) {
	    	if (followObj != null) {
	    		if (followList == null) {
	    			followList = new ArrayList<SFollow>();
	    		}
	    		boolean follow_found = false;
	    		for (SFollow temp : followList) { 	    			
					if (temp.getObjectId() != null && temp.getType() != null && temp.getObjectId() != 0 && temp.getObjectId().equals(followObj.getObjectId()) && temp.getType() == followObj.getType()) {
						temp.setStatus(followObj.getStatus());
						follow_found = true;
					}
				}

				if (!follow_found) {
					followList.add(new SFollow(followObj));
				}
	    	}
	    }
	    
		public void updateFollows(ArrayList<SFollow> followUpdates) {
			if (followUpdates != null) {						   						   			    								
	    		if (followList == null) {
	    			followList = new ArrayList<SFollow>();
	    		}
	    		for (SFollow temp : followUpdates) {
	    			updateFollow(temp);
	    		}
	    		
	    		// Matches are gathered into a separate list first, because removing from
	    		// followList inside its own for-each would throw ConcurrentModificationException.
	    		// Example: a followed entry A updated with A as UNFOLLOW is set to UNFOLLOW and
	    		// then removed; a new B sent as UNFOLLOW is added and then removed, leaving the
	    		// list unchanged.
	    		ArrayList<SFollow> unfollows = new ArrayList<SFollow>();
	    		
	    		for (SFollow temp : followList) {
	    			if(temp.getStatus() == SFollow.Status.UNFOLLOW) {
	    				unfollows.add(temp);	    				
	    			}
	    		}
	    		
	    		followList.removeAll(unfollows);
			}
		}
	    
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getGivenName() {
		return givenName;
	}
	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}	
	public String getFamilyName() {
		return familyName;
	}
	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	
	public Gender getGender() {
		return gender;
	}
	
	public void setGender(Gender gender) {
		this.gender = gender;
	}	
	public String getDob() {
		return dob;
	}	
	public void setDob(String dob) {
		this.dob = dob;
	}
	
	public ArrayList<SFollow> getFollowList() {
		return followList;
	}
	public void setFollowList(ArrayList<SFollow> followList) {
		this.followList = followList;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhoneNo() {
		return phoneNo;
	}
	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}
	public AccountType getAccountType() {
		return accountType;
	}
	public void setAccountType(AccountType account) {
		this.accountType = account;
	}	
	
	/**
	 * A null key yields null, while a key found in no map yields DISABLE, so callers must tell
	 * these apart.
	 */
	public PreferenceStatus getPreferenceStatus(Preference key) {
		if (key == null) {
			return null;
		}
		
		if (preferences != null) {
			for (HashMap<Preference, PreferenceStatus> prefHashMap : preferences) {
				if (prefHashMap.containsKey(key)) {
					return prefHashMap.get(key);
				}
			}
		} 
		//alert is disable by default
		return PreferenceStatus.DISABLE;
	}
	
	public void setPreferenceStatus(Preference key, PreferenceStatus status) {
		if (status == null || key == null) {
			return;
		}
		
		if (preferences == null) {
			preferences = new ArrayList<HashMap<Preference, PreferenceStatus>>(); 
		} 
		
		// Only the first map holding the key is updated; a copy of the key in a later map keeps
		// its old status but is never read.
		for (HashMap<Preference, PreferenceStatus> p : preferences) {
			if (p.containsKey(key)) {
				p.put(key, status);
				return;
			}
		}
		
		HashMap<Preference, PreferenceStatus> prefHashMap = new HashMap<Preference, PreferenceStatus>();
		prefHashMap.put(key, status);
		preferences.add(prefHashMap);
	}


	public void setPreferences(
			ArrayList<HashMap<Preference, PreferenceStatus>> preferences) {
		this.preferences = preferences;
	}

	public String getMembershipId() {
		return membershipId;
	}

	public void setMembershipId(String membershipId) {
		this.membershipId = membershipId;
	}
	
	

}
