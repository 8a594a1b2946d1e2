/*
 * Puts two in-memory caches, keyed by table, in front of the database layer it extends, keeps the
 * signed-in user and the push token in fields, and applies server sync responses to storage. Reads
 * go through getObjectById and getAll, which check the caches first, fall back to the superclass
 * queries and cache what they load. Writes through insertOrReplaceObject, updateObject and
 * setExpired update or evict cache entries before calling the superclass. A table's full list in
 * the all-objects cache is kept only while it still matches the stored rows, so caching an unknown
 * id or removing a listed id drops it. The update methods store new rows, mark expired ids, and
 * write the response's last-sync value under a service-type key only when some list had items.
 */
package com.mimelor;

import android.content.Context;
import android.util.SparseArray;

import com.mimelor.SServiceHandler.ServiceType;
import com.mimelor.internal.DbTable;
import com.mimelor.internal.ServiceResponse;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCategory;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SEvent;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SObject;
import com.mimelor.model.SObjectArray;
import com.mimelor.model.SOutlet;
import com.mimelor.model.SUser;

import java.util.ArrayList;
import java.util.HashMap;

class SContentHandler extends SDatabaseHandler {
	private SUser _user;
	private String _pushToken;
	/**
	 * Mirrors whether _user is non-null; it is set together with _user in the constructor, signIn
	 * and signOut.
	 */
	private boolean _isSginedIn;
	/**
	 * Configuration key under which the push token is stored through updateConfigration.
	 */
	private final String GCM_PUSH_TOKEN_ENTITY_KEY="GCM_PUSH_TOKEN_ENTITY_KEY";

	public SContentHandler(Context context) {
		super(context);
		// Both caches start empty; flushCache later replaces them with new empty maps the same
		// way.
		_objectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		_allObjectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		// _user is still null here, so getUser reads the stored user from the database; a null
		// result means no one is signed in.
		_user = getUser();
		if (_user == null) {
			_isSginedIn = false;
		} else {
			_isSginedIn = true;
		}
	}

	protected boolean isSignedIn() {
		return _isSginedIn;
	}

	/**
	 * Deleting the coupons, cached ones too, and clearing the GetCoupons sync value means the next
	 * coupon sync has no stored last-sync time.
	 */
	protected void signOut() {
		deleteUser();
		deleteAll(DbTable.COUPON);
		_objectsCache.remove(DbTable.COUPON);
		_allObjectsCache.remove(DbTable.COUPON);
		updateConfigration(ServiceType.GetCoupons.name(), null);
		_user = null;
		_isSginedIn = false;
	}

	protected void signIn(SUser user) {
		// A user that fails SUser.verifyUser is handled as a sign-out, wiping the stored user and
		// coupons; otherwise the old user row is deleted before the new one is written, so only
		// one user is stored.
		if (!SUser.verifyUser(user)) {
			signOut();
		} else {
			deleteUser();
			updateUser(user);
			_user = user;
			_isSginedIn = true;
		}
	}

	/**
	 * Per-table map from id to objects loaded or written one at a time; SparseArray keys on int,
	 * so the Integer ids are unboxed.
	 */
	private HashMap<DbTable, SparseArray<SObject>> _objectsCache;
	/**
	 * Looks in the single-object map first, then in the table's full list; a table absent from the
	 * maps raises an exception here, which is caught and reported as a miss by returning null.
	 */
	private SObject getObjectFromCache(DbTable table, Integer id) {
		SObject object;
		try {
			object= _objectsCache.get(table).get(id);
			if (object==null){
				object= _allObjectsCache.get(table).get(id);
			}
		} catch (Exception e) {
			object= null;
		}
		return object;
	}
	/**
	 * Adds the object to its table's single-object map, creating that map the first time the table
	 * is seen.
	 */
	private void cacheObject(SObject object) {
		try {
			SparseArray<SObject> objects;
			if (_objectsCache.containsKey(object.getTable())){
				objects= _objectsCache.get(object.getTable());
			}
			else{
				objects=new SparseArray<SObject>();
				try{
					_objectsCache.put(object.getTable(), objects);
				}
				catch (Exception e) {
					return;
				}
			}
			objects.put(object.getId(), object);
			
			// a new object makes the cached full list of its table incomplete, so that list is dropped
			if (_allObjectsCache.containsKey(object.getTable())){
				objects= _allObjectsCache.get(object.getTable());
				// An id already in the full list is just replaced, since the list stays complete.
				// Example: the list holds ids 3 and 7; caching id 7 replaces it, while caching id
				// 9 drops the whole list, so the next getAll reloads from the database.
				if (objects.get(object.getId())!=null) objects.put(object.getId(), object);
				else _allObjectsCache.remove(object.getTable());
			}
		} catch (Exception e) {}
	}

	/**
	 * Per-table complete list as last loaded by getAll; an entry for a table means it can stand in
	 * for a full database read.
	 */
	private HashMap<DbTable, SparseArray<SObject>> _allObjectsCache;
	private SparseArray<SObject> getAllObjectsFromCache(DbTable table) {
		SparseArray<SObject> array=null;
		try{
			array= _allObjectsCache.get(table);
		}catch (Exception e) {}
		return array;
	}
	private void cacheAllObjects(DbTable table, SparseArray<? extends SObject> objects) {
		if (objects==null || table==null) return;
		// The cast only changes the generic type; the same SparseArray instance is held.
		_allObjectsCache.put(table,(SparseArray<SObject>) objects);
	}
	
	private void cacheObjects(SObject[] objects) {
		if (objects!=null){
			for (SObject obj:objects){
				cacheObject(obj);
			}
		}
	}
	private void cacheObjects(ArrayList<? extends SObject> objects) {
		if (objects!=null){
			for (SObject obj:objects){
				cacheObject(obj);
			}
		}
	}
	
	private void removeObjectsFromCache(DbTable table, Integer[] ids) {
		if (ids!=null){
			for (Integer id:ids){
				removeObjectFromCache(table, id);
			}
		}
	}
	private void removeObjectsFromCache(DbTable table, ArrayList<Integer> ids) {
		if (ids!=null){
			for (Integer id:ids){
				removeObjectFromCache(table, id);
			}
		}
	}
	/**
	 * The id is removed from the single-object map, but when the full list contains it the whole
	 * table entry is dropped, so getAll rebuilds the list from the database.
	 */
	private void removeObjectFromCache(DbTable table, Integer id) {
		try {
			SparseArray<SObject> objects;
			if (_objectsCache.containsKey(table)){
				objects= _objectsCache.get(table);
				objects.remove(id);
			}
			
			if (_allObjectsCache.containsKey(table)){
				objects= _allObjectsCache.get(table);
				if (objects.get(id)!=null) _allObjectsCache.remove(table);
			}
		} catch (Exception e) {}
	}
	/**
	 * Only the caches are reset; the user and push token fields keep their values.
	 */
	public void flushCache() {
		_objectsCache=new HashMap<DbTable, SparseArray<SObject>>();
		_allObjectsCache=new HashMap<DbTable, SparseArray<SObject>>();
	}

	/**
	 * Returns the cached full list when present; otherwise loads by table through the superclass,
	 * caches result.list, the id-keyed form, and returns result.arrayList.
	 */
	protected ArrayList<? extends SObject> getAll(DbTable table) {
		SparseArray<? extends SObject> objs = getAllObjectsFromCache(table);
		ArrayList objectsArray;
		if (objs == null) {
			SObjectArray<? extends SObject> result = null;
			switch (table) {
			case FEATURED_CAMPAIGN:
				result = super.getAllFeaturedCampaigns();
				break;
			case CAMPAIGN:
				result = super.getAllCampaigns();
				break;
			case EVENT:
				result = super.getAllEvents();
				break;
			case OUTLET:
				result = super.getAllOutlets();
				break;
			case LOCATION:
				result = super.getAllLocations();
				break;
			case MERCHANT:
				result = super.getAllMerchants();
				break;
			case CATEGORY:
				result = super.getAllCategories();
				break;
			case COUPON:
				result = super.getAllCoupons();
				break;
			// These address tables have no dedicated query, so the generic getAllObjects is used
			// with no filter clause.
			case PROVINCE:
			case CITY:
			case STATE:
			case COUNTRY:
				result = (SObjectArray<? extends SObject>) super.getAllObjects(table, null);
				break;
			default:
				break;
			}
			cacheAllObjects(table, result.list);
			objectsArray = result.arrayList;
		}
		else{
			// A list rebuilt from the SparseArray follows its ascending key order, so ids 9, 2, 5
			// come out as 2, 5, 9.
			objectsArray= new ArrayList<SObject>(objs.size());
			for (int i=0;i<objs.size();i++){
				int key=objs.keyAt(i);
				SObject obj=objs.get(key);
				objectsArray.add(obj);
			}
		}
		return objectsArray;
	}
	
	@Override
	protected SObjectArray<SOutlet> getAllOutlets() {
		return super.getAllOutlets();
	}
	
	@Override
	protected SObjectArray<SMerchant> getAllMerchants() {
		return super.getAllMerchants();
	}
	
	@Override
	protected SObjectArray<SFeaturedCampaign> getAllFeaturedCampaigns() {
		return super.getAllFeaturedCampaigns();
	}
	
	@Override
	protected SObjectArray<SCampaign> getAllCampaigns() {
		return super.getAllCampaigns();
	}
	
	@Override
	protected SObjectArray<SCategory> getAllCategories() {
		return super.getAllCategories();
	}
	
	@Override
	protected SObjectArray<SCoupon> getAllCoupons() {
		return super.getAllCoupons();
	}
	
	@Override
	protected SObjectArray<SEvent> getAllEvents() {
		return super.getAllEvents();
	}
	
	@Override
	protected SObjectArray<SLocation> getAllLocations() {
		return super.getAllLocations();
	}
	
	/**
	 * getAllNewCoupons and getAllUsedCoupons split the coupons by the same status test, so each
	 * coupon lands in exactly one of them.
	 */
	protected ArrayList<SCoupon> getAllNewCoupons() {
		ArrayList<SCoupon> allCoupons= (ArrayList<SCoupon>) getAll(DbTable.COUPON);
		
		ArrayList<SCoupon> result = new ArrayList<SCoupon>();
		
		for (SCoupon c:allCoupons){
			if (c.getStatus() == SCoupon.CouponStatus.NEW) result.add(c);
		}
		
		return result; 
	}
	
	protected ArrayList<SCoupon> getAllUsedCoupons() {
		ArrayList<SCoupon> allCoupons= (ArrayList<SCoupon>) getAll(DbTable.COUPON);
		
		ArrayList<SCoupon> result = new ArrayList<SCoupon>();
		
		for (SCoupon c:allCoupons){
			if (c.getStatus() != SCoupon.CouponStatus.NEW) result.add(c);
		}
		
		return result; 
	}
	
	protected ArrayList<SCoupon> getAllOfflineRedeemedCoupons() {
		// Goes straight to the database with a status filter, reading neither cache and caching
		// nothing.
		SObjectArray<SCoupon> result= (SObjectArray<SCoupon>) getAllObjects(DbTable.COUPON, "WHERE status = '" + SCoupon.CouponStatus.REDEEMED_OFFLINE.name() + "'");
		
		return result.arrayList; 
	}
	
	protected ArrayList<SCampaign> getAllLiveCampaigns() {
		ArrayList<SCampaign> all= (ArrayList<SCampaign>) getAll(DbTable.CAMPAIGN);
		
		ArrayList<SCampaign> result = new ArrayList<SCampaign>();
		
		for (SCampaign obj:all){
			// A campaign is live only when its status is ACTIVE and isExpired is false.
			if (obj.getStatus() == SCampaign.CampaignStatus.ACTIVE && !obj.isExpired()) result.add(obj);
		}
		
		return result; 
	}
	/**
	 * A null id returns null without any lookup; on a cache miss the row is read from the database
	 * and cached, so later lookups of the same id skip the database.
	 */
	@Override
	protected SObject getObjectById(DbTable table, Integer id) {
		SObject object = null;
		if (id == null)
			object = null;
		else {
			object = getObjectFromCache(table, id);
			if (object == null) {
				object = super.getObjectById(table, id);
				cacheObject(object);
			}
		}
		return object;
	}
	
	protected ArrayList<SOutlet> getOutletsBy(Integer locationId, Integer merchantId) {
		ArrayList<SOutlet> all= (ArrayList<SOutlet>) getAll(DbTable.OUTLET);
		
		// With neither filter the full list is returned, including outlets that are not ACTIVE;
		// with any filter only ACTIVE outlets matching every given id are kept. Example:
		// locationId 4 with merchantId null keeps active outlets at location 4, whatever their
		// merchant.
		if (locationId!=null || merchantId!=null){
			ArrayList<SOutlet> result = new ArrayList<SOutlet>();
			for (SOutlet obj: all) {
				if ((obj.getStatus() == SOutlet.OutletStatus.ACTIVE)) {
					if (locationId!=null){ 
						// equals compares the Integer values, where == would compare boxed
						// references.
						if (obj.getLocationId() == null || !obj.getLocationId().equals(locationId)) continue;
					}
					if (merchantId!=null){
						if (obj.getMerchantId() == null || !obj.getMerchantId().equals(merchantId)) continue;
					}
					result.add(obj);
				}
			}
			return result;
		} else
			return all;
	}
	
	@Override
	protected SUser getUser() {
		// The user is read from the database on first need and kept; signOut sets the field to
		// null, so the next call reads again.
		if (_user==null) _user= super.getUser();
		return _user;
	}
	
	@Override
	protected boolean updateConfigration(String entity, String value) {
		return super.updateConfigration(entity, value);
	}
	
	@Override
	protected String getConfigration(String entity) {
		return super.getConfigration(entity);
	}
	
	protected String getGCMPushToken() {
		// Once the field is non-null, later calls return it without reading the configuration.
		if (_pushToken == null) _pushToken= getConfigration(GCM_PUSH_TOKEN_ENTITY_KEY);
		return _pushToken;
	}
	
	protected boolean registerGCM(String pushToken) {
		_pushToken= pushToken;
		return updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY,pushToken);
	}
	
	protected boolean unRegisterGCM() {
		// The field becomes non-null, so getGCMPushToken returns it from memory afterwards.
		_pushToken= "";
		return updateConfigration(GCM_PUSH_TOKEN_ENTITY_KEY,_pushToken);
	}
	
	@Override
	protected long updateObject(SObject object) {
		// The cache is updated before the database write and keeps the new object whatever the
		// write returns.
		cacheObject(object);
		return super.updateObject(object);
	}
	
	@Override
	protected void insertOrReplaceObject(ArrayList<? extends SObject> objects) {
		cacheObjects(objects);
		super.insertOrReplaceObject(objects);
	}
	
	@Override
	protected void insertOrReplaceObject(SObject[] objects) {
		cacheObjects(objects);
		super.insertOrReplaceObject(objects);
	}
	
	@Override
	protected long insertOrReplaceObject(SObject object) {
		cacheObject(object);
		return super.insertOrReplaceObject(object);
	}
	
	@Override
	protected void setExpired(DbTable table, Integer[] ids) {
		// A null or empty id array returns before the cache or the database is touched.
		if (ids == null || ids.length == 0) return;
		// Cache entries are removed first, so reads after this call do not return the old
		// in-memory objects.
		removeObjectsFromCache(table, ids);
		super.setExpired(table, ids);
	}
	
	/**
	 * Each step has its own try, so a failure storing the list still lets the expired ids be
	 * applied. isDataChanged turns true once a non-null list or id array is handled without an
	 * exception, even an empty one, while the sync time only moves when one had items. Example: 0
	 * objects and 2 expired ids return true and store data.lastSyncTime under serviceType.name().
	 */
	protected boolean updateContent(DbTable table, ServiceResponse.GData<? extends SObject> data, ServiceType serviceType) {
		boolean isDataChanged = false;
		boolean shouldUpdateLastSyncTime = false;
		try {
			if (data != null && data.list!= null) {
				insertOrReplaceObject(data.list);
				isDataChanged = true;
				if (data.list.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredIds != null) {
				setExpired(table, data.expiredIds);
				isDataChanged = true;
				if (data.expiredIds.length>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		if (shouldUpdateLastSyncTime && data.lastSyncTime!=null)
			updateConfigration(serviceType.name(), data.lastSyncTime);
		return isDataChanged;
	}
	
	/**
	 * Follows the same steps as updateContent for the coupon table, then also stores
	 * expiredCampaigns through insertOrReplaceObject; the sync time goes under the GetCoupons key,
	 * the one signOut clears.
	 */
	protected boolean updateCoupons(ServiceResponse.GGetCoupons data) {
		boolean isDataChanged = false;
		boolean shouldUpdateLastSyncTime = false;
		ServiceType serviceType= ServiceType.GetCoupons;
		DbTable table= DbTable.COUPON;
		try {
			if (data != null && data.list!= null) {
				insertOrReplaceObject(data.list);
				isDataChanged = true;
				if (data.list.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredIds != null) {
				setExpired(table, data.expiredIds);
				isDataChanged = true;
				if (data.expiredIds.length>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredCampaigns!= null) {
				insertOrReplaceObject(data.expiredCampaigns);
				isDataChanged = true;
				if (data.expiredCampaigns.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		if (shouldUpdateLastSyncTime && data.lastSyncTime!=null)
			updateConfigration(serviceType.name(), data.lastSyncTime);
		return isDataChanged;
	}
	
	/**
	 * updateCounter counts the lists that were non-null and stored without an exception. A fixed
	 * marker is written instead of a server time, and true is returned only then. Example: cities,
	 * provinces and states stored but countries null give a count of 3, so false is returned
	 * although three lists were written.
	 */
	protected boolean updateAddressMatadata(ServiceResponse.GGetAddressMetaData data) {
		boolean shouldUpdateLastSyncTime = false;
		int updateCounter= 0;
		boolean isDataChanged= false;
		ServiceType serviceType= ServiceType.GetAddressMetaData;
		try {
			if (data != null && data.cities!= null) {
				insertOrReplaceObject(data.cities);
				updateCounter++;
				if (data.cities.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.provinces!= null) {
				insertOrReplaceObject(data.provinces);
				updateCounter++;
				if (data.provinces.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.states!= null) {
				insertOrReplaceObject(data.states);
				updateCounter++;
				if (data.states.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.countries!= null) {
				insertOrReplaceObject(data.countries);
				updateCounter++;
				if (data.countries.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		// only marked as synced when all four address lists were stored
		if (shouldUpdateLastSyncTime && updateCounter==4){
			updateConfigration(serviceType.name(), "updated");
			isDataChanged=true;
		}
		return isDataChanged;
	}
	
	/**
	 * Locations are applied before outlets, and one GetLocations key records the sync time for
	 * both; the final check tests data for null itself.
	 */
	protected boolean updateLocationsAndOutlets(ServiceResponse.GDataLocationOutlet data) {
		boolean isDataChanged = false;
		boolean shouldUpdateLastSyncTime = false;
		try {
			if (data != null && data.locationList!= null) {
				insertOrReplaceObject(data.locationList);
				isDataChanged = true;
				if (data.locationList.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredLocationIds != null) {
				setExpired(DbTable.LOCATION, data.expiredLocationIds);
				isDataChanged = true;
				if (data.expiredLocationIds.length>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.outletList!= null) {
				insertOrReplaceObject(data.outletList);
				isDataChanged = true;
				if (data.outletList.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredOutletIds != null) {
				setExpired(DbTable.OUTLET, data.expiredOutletIds);
				isDataChanged = true;
				if (data.expiredOutletIds.length>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		if (shouldUpdateLastSyncTime &&  data!=null && data.lastSyncTime!=null)
			updateConfigration(ServiceType.GetLocations.name(), data.lastSyncTime);
		return isDataChanged;
	}
	
	/**
	 * Event campaigns, expired EVENT ids, venues and organisers are applied in turn, and any of
	 * them with items moves the GetActiveEventCampaigns sync time.
	 */
	protected boolean updateEventCampaigns(ServiceResponse.GGetEventCampaigns data) {
		boolean isDataChanged = false;
		boolean shouldUpdateLastSyncTime = false;
		try {
			if (data != null && data.list!= null) {
				insertOrReplaceObject(data.list);
				isDataChanged = true;
				if (data.list.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.expiredIds != null) {
				setExpired(DbTable.EVENT, data.expiredIds);
				isDataChanged = true;
				if (data.expiredIds.length>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.venues!= null) {
				insertOrReplaceObject(data.venues);
				isDataChanged = true;
				if (data.venues.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		try {
			if (data != null && data.organisers!= null) {
				insertOrReplaceObject(data.organisers);
				isDataChanged = true;
				if (data.organisers.size()>0)
					shouldUpdateLastSyncTime= true;
			}
		} catch (Exception e) {
		}
		if (shouldUpdateLastSyncTime && data.lastSyncTime!=null)
			updateConfigration(ServiceType.GetActiveEventCampaigns.name(), data.lastSyncTime);
		return isDataChanged;
	}
}
