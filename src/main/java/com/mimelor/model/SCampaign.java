/*
 * Maps one campaign row between a database Cursor and ContentValues, on top of the fields
 * SIncident handles. The constructor runs the superclass first, then reads columns 6 to 20.
 * getContentValues writes the same fields back under named keys: dates go through Utility.setDate
 * and id arrays through Utility.getJson. The status and transaction type are stored as enum names
 * and read back with valueOf, so the two directions must stay in step. The other methods answer
 * questions about the loaded data: expiry, a rounded discount percentage, and whether an id is in
 * the category, location or outlet lists.
 */
package com.mimelor.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.mimelor.internal.DbTable;
import com.mimelor.internal.Utility;

import java.text.DecimalFormat;
import java.util.Date;

public class SCampaign extends SIncident {

	private String		promoCode;
	private String		merchantRedemptionCode;
	private String		tAndC;
	private String		barCodeImage;
	private Date		couponExpirationTime;
	private float		retailValue;
	private float		campaignValue;
	private Integer		merchantId;
	private Integer[]	outletIds;
	private Integer[]	categoryIds;
	private Integer[]	locationIds;
	private Date		couponStartTime;
	private CampaignStatus	status;
	private TransactionType	transactionType;
	private String		shareLink;

	public enum TransactionType {
		TRANSACTIONAL, NON_TRANSACTIONAL
	}

	public enum CampaignStatus {
		ACTIVE, PUBLISHED, ENDED, DRAFT
	}
	
	public enum PaypalAccount {
		SANDBOX,LIVE,sandbox,live
	}
	
	public enum PaymentMethod {
		CC,PP
	}

	/**
	 * Reads columns in the fixed order 6 to 20, so any change to the table's column order must be
	 * matched here.
	 */
	public SCampaign(Cursor cursor) {
		super(cursor);
		setPromoCode(cursor.getString(6));
		setMerchantRedemptionCode(cursor.getString(7));
		settAndC(cursor.getString(8));
		setBarCodeImage(cursor.getString(9));
		setCouponExpirationTime(Utility.getDate(cursor, 10));
		setCouponStartTime(Utility.getDate(cursor, 11));
		setRetailValue(cursor.getFloat(12));
		setCampaignValue(cursor.getFloat(13));
		setMerchantId(cursor.getInt(14));
		setOutletIds(Utility.getIntegerArray(cursor, 15));
		setCategoryIds(Utility.getIntegerArray(cursor, 16));
		setLocationIds(Utility.getIntegerArray(cursor, 17));
		// valueOf throws IllegalArgumentException if the text names no constant and
		// NullPointerException if it is null, so one bad enum cell makes the whole constructor
		// fail.
		setTransactionType(TransactionType.valueOf(cursor.getString(18)));
		setStatus(CampaignStatus.valueOf(cursor.getString(19)));
		// shareLink has no setter, so it is set only here from column 20.
		this.shareLink = cursor.getString(20);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("promoCode", promoCode);
		values.put("merchantRedemptionCode", merchantRedemptionCode);
		values.put("tAndC", tAndC);
		values.put("barCodeImage", barCodeImage);
		Utility.setDate(values, "couponExpirationTime", couponExpirationTime);
		Utility.setDate(values, "couponStartTime", couponStartTime);
		values.put("retailValue", retailValue);
		values.put("campaignValue", campaignValue);
		values.put("merchantId", merchantId);
		values.put("outletIds", Utility.getJson(outletIds));
		values.put("categoryIds", Utility.getJson(categoryIds));
		values.put("locationIds", Utility.getJson(locationIds));
		// name() is the inverse of the valueOf calls in the constructor; a null transactionType or
		// status throws NullPointerException here.
		values.put("transactionType", transactionType.name());
		values.put("status", status.name());
		values.put("shareLink", shareLink);
		return values;
	}

	/**
	 * Returns true when the status is ENDED or the inherited end time is at or before now. For
	 * example, an end time 1 ms in the past gives a difference of -1, so the result is true. The
	 * ENDED test runs first, so an ENDED campaign returns true even with a null end time.
	 * Otherwise a null end time throws inside the try, the exception is swallowed, and the result
	 * is false.
	 */
	public boolean isExpired() {
		try {
			Date time = new Date();
			if (status == CampaignStatus.ENDED || this.getEndTime().getTime() - time.getTime() <= 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Looks only at couponExpirationTime and ignores the status. A null expiration throws, the
	 * exception is swallowed, and the result is false.
	 */
	public boolean isCouponExpired() {
		try {
			Date time = new Date();
			if (this.getCouponExpirationTime().getTime() - time.getTime() <= 0) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Computes the discount as (1 - campaignValue / retailValue) * 100, rounded to a whole number.
	 * For example, a retail value of 50 and a campaign value of 20 give (1 - 0.4) * 100 = 60, so
	 * the result is "60%". Any exception leaves the result as the empty string.
	 */
	public String getDiscountString() {
		String discountPercentage = "";
		try {
			double discount = (1 - campaignValue / retailValue) * 100;
			DecimalFormat df = new DecimalFormat("#");
		    String discStr= df.format(discount);
		    // When both values are 0, 0/0 gives NaN. If the formatter renders that as "NaN", the
		    // text is replaced with "100".
		    if (discStr.equals("NaN"))
		    	discStr = "100";
			// The format call simply appends a percent sign, so "60" becomes "60%".
			discountPercentage = String.format("%s",discStr+'%');
		} catch (Exception e) {

		}
		return discountPercentage;
	}

	/**
	 * Does a linear scan and returns false for a null id or a null array. Each element is unboxed
	 * into an int, so a null element throws NullPointerException. That exception is caught, and
	 * the result is false unless a match came earlier. The == test compares numeric values because
	 * id is unboxed too.
	 */
	private static boolean belongsTo(Integer id, Integer[] ids) {
		boolean result = false;
		if (id != null && ids != null) {
			try {
				for (int temp : ids) {
					if (temp == id) {
						result = true;
						break;
					}
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * True for TRANSACTIONAL campaigns whose campaignValue is zero or negative. NON_TRANSACTIONAL
	 * campaigns always give false.
	 */
	public boolean isBuyNowZeroDollerCoupon() {
		return transactionType == TransactionType.TRANSACTIONAL && campaignValue <= 0;
	}
	
	public boolean belongsToCategory(Integer categoryId) {
		return belongsTo(categoryId, categoryIds);
	}

	public boolean belongsToLocation(Integer locationId) {
		return belongsTo(locationId, locationIds);
	}

	public boolean belongsToOutlet(Integer outletId) {
		return belongsTo(outletId, outletIds);
	}

	@Override
	public DbTable getTable() {
		return DbTable.CAMPAIGN;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getMerchantRedemptionCode() {
		return merchantRedemptionCode;
	}

	public void setMerchantRedemptionCode(String merchantRedemptionCode) {
		this.merchantRedemptionCode = merchantRedemptionCode;
	}

	public String gettAndC() {
		return tAndC;
	}

	public void settAndC(String tAndC) {
		this.tAndC = tAndC;
	}

	public String getBarCodeImage() {
		return barCodeImage;
	}

	public void setBarCodeImage(String barCodeImage) {
		this.barCodeImage = barCodeImage;
	}

	public float getRetailValue() {
		return retailValue;
	}

	public void setRetailValue(float retailValue) {
		this.retailValue = retailValue;
	}

	public float getCampaignValue() {
		return campaignValue;
	}

	public void setCampaignValue(float campaignValue) {
		this.campaignValue = campaignValue;
	}

	public Integer getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(Integer merchantId) {
		this.merchantId = merchantId;
	}

	public Date getCouponExpirationTime() {
		return couponExpirationTime;
	}

	public void setCouponExpirationTime(Date couponExpirationTime) {
		this.couponExpirationTime = couponExpirationTime;
	}

	public Date getCouponStartTime() {
		return couponStartTime;
	}

	public void setCouponStartTime(Date couponStartTime) {
		this.couponStartTime = couponStartTime;
	}

	public Integer[] getOutletIds() {
		return outletIds;
	}

	public void setOutletIds(Integer[] outletList) {
		this.outletIds = outletList;
	}

	public Integer[] getCategoryIds() {
		return categoryIds;
	}

	public void setCategoryIds(Integer[] categoryList) {
		this.categoryIds = categoryList;
	}

	public CampaignStatus getStatus() {
		return status;
	}

	public void setStatus(CampaignStatus status) {
		this.status = status;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public Integer[] getLocationIds() {
		return locationIds;
	}

	public void setLocationIds(Integer[] locationIds) {
		this.locationIds = locationIds;
	}
	
	/**
	 * This is the only accessor for shareLink; there is no matching setter.
	 */
	public String getShareLink() {
		return shareLink;
	}

}
