/*
 * Lists the signed-in user's coupons under two tabs, new and used, which two buttons switch
 * between. In the background pass, sortCoupons reads both lists from the client data manager and
 * orders them. When the stored position is usable, the distance to each location is computed and
 * reduced to a nearest distance per campaign. loadView then picks a tab through onClick, which
 * swaps the button states and binds the chosen list to an adapter that reads the shared mCoupons
 * field. Tapping a row opens that coupon's details, and refreshView repeats the sort and rebinds
 * the open tab.
 */
package com.mimelor.rustans.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SUser;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.utils.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class MyCouponsFragment extends MimelorFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	protected ListView mListView;
	protected Button mUsedCouponsBtn;
	protected Button mNewCouponsBtn;
	/**
	 * The list currently bound to the ListView; the adapter and onItemClick both index into it by
	 * position, so it must stay the list whose rows are on screen.
	 */
	protected ArrayList<SCoupon> mCoupons;
	public ImageLoader imageLoader;

	/**
	 * Keyed by location id, holds the distance from the user's stored position; it is only built
	 * when that position is usable.
	 */
	SparseArray<Float> mLocationsDistances;
	/**
	 * Keyed by campaign id, holds the nearest valid location distance, or -1 when none of the
	 * campaign's locations has a usable distance.
	 */
	SparseArray<Float> mCampaignsDistances;

	public MyCouponsFragment() {
		super(R.layout.my_coupons);
	}

	@Override
	void onChangeLocation() {
		setTitle(LocationSelectFragment
				.getCurrentLocationTitle(getActivity()));
	}

	@Override
	void initializeView() {
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		mListView = (ListView) getView().findViewById(R.id.offerListingListView);
		mUsedCouponsBtn = (Button) getView().findViewById(R.id.usedCouponsBtn);
		mUsedCouponsBtn.setOnClickListener(this);
		mNewCouponsBtn = (Button) getView().findViewById(R.id.newCouponsBtn);
		mNewCouponsBtn.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	private DateFormat mDateFormatter;

	/**
	 * Builds the formatter once in the default locale and reuses it for every row that shows a
	 * date.
	 */
	DateFormat getDateFormatorddMMMyyy() {
		if (mDateFormatter == null) {
			mDateFormatter = new SimpleDateFormat("dd MMM yyyy",
					Locale.getDefault());
		}
		return mDateFormatter;
	}

	ArrayList<SCoupon> mNewCoupons;
	ArrayList<SCoupon> mUsedCoupons;

	/**
	 * Each list falls back to empty if its read throws, so later code never sees a null list. New
	 * coupons are ordered by id, highest first: ids 5 and 9 compare as 9 against 5, so 9 comes
	 * first. Used coupons are ordered by time, newest first.
	 */
	void sortCoupons() {
		try {
			mNewCoupons = new ArrayList<SCoupon>(getClientDataManager()
					.getAllNewCoupons(getActivity()));
		} catch (Exception e) {
			mNewCoupons = new ArrayList<SCoupon>();
		}

		try {
			mUsedCoupons = new ArrayList<SCoupon>(getClientDataManager()
					.getAllUsedCoupons(getActivity()));
		} catch (Exception e) {
			mUsedCoupons = new ArrayList<SCoupon>();
		}

		try {
			Collections.sort(mNewCoupons, new Comparator<SCoupon>() {
				public int compare(SCoupon lhs, SCoupon rhs) {
					// If reading the ids throws, the pair is reported as greater instead of
					// failing, so the sort still completes.
					int i = 1;
					try {
						Integer lhsid = lhs.getId();
						Integer rhsid = rhs.getId();
						i = rhsid.compareTo(lhsid);
					} catch (Exception e) {
					}
					return i;
				}
			});
		} catch (Exception e) {
		}

		try {
			Collections.sort(mUsedCoupons, new Comparator<SCoupon>() {
				public int compare(SCoupon lhs, SCoupon rhs) {
					int i = 1;
					try {
						Date ldate = lhs.getTime();
						Date rdate = rhs.getTime();
						// Coupons with no time come last.
						if (ldate == null || rdate == null)
							return (ldate == null ? 1 : 0) - (rdate == null ? 1 : 0);
						Long lhsid = ldate.getTime();
						i = Long.valueOf(rdate.getTime()).compareTo(lhsid);
					} catch (Exception e) {
					}
					return i;
				}
			});
		} catch (Exception e) {
		}
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadContentInBackground() {
		sortCoupons();

		// A null, zero or -1 coordinate counts as no known position, and no distances are
		// computed.
		Double lat = getClientDataManager().getLatitude();
		Double lng = getClientDataManager().getLongitude();
		if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1
				|| lng == -1) {
			// current location is invalid
		} else {

			mLocationsDistances = new SparseArray<Float>();

			ArrayList<SLocation> locations = getClientDataManager()
					.getAllLocations(getActivity());
			for (SLocation l : locations) {
				try {
					Float dist = Utils
							.distance(lat, lng, l.getCoordinates()
									.getLatitude(), l.getCoordinates()
									.getLongitude());
					if (dist != null) {
						mLocationsDistances.put(l.getId(), dist);
					}
				} catch (Exception e) {
				}
			}
		}

		// Campaign distances are built from the location distances, so they are only computed once
		// those exist.
		if (mLocationsDistances != null) {
			computeCampaignsNearestDistance(getClientDataManager()
					.getAllActiveCampaigns(getActivity()));
		}
	}

	/**
	 * Resets mCampaignsDistances first, so it stays null when either input is missing. Take a
	 * campaign with location ids 3 and 7, where 3 is at 1.2 and 7 has no entry: its nearest
	 * distance is 1.2. If every id is missing, zero or -1, the stored value is -1. Campaigns whose
	 * location ids are null get no entry.
	 */
	void computeCampaignsNearestDistance(ArrayList<SCampaign> campaigns) {
		mCampaignsDistances = null;
		if (mLocationsDistances != null && campaigns != null) {

			mCampaignsDistances = new SparseArray<Float>();

			for (SCampaign c : campaigns) {
				Integer[] locIds = c.getLocationIds();
				if (locIds != null) {
					float nearestDistance = Float.MAX_VALUE;
					for (Integer lid : locIds) {
						Float locDistance = mLocationsDistances.get(lid);
						if (locDistance == null || locDistance == -1
								|| locDistance == 0) {
						} else {
							if (locDistance < nearestDistance) {
								nearestDistance = locDistance;
							}
						}
					}
					if (nearestDistance == Float.MAX_VALUE) {
						nearestDistance = -1;
					}
					mCampaignsDistances.put(c.getId(), nearestDistance);
				}
			}
		}
	}

	@Override
	void loadView() {
		// A true INTENT_PARAM_COUPON_TYPE argument opens the used tab. Otherwise the new tab opens
		// and the expiry alert prompt may show.
		if (getArguments() != null
				&& getArguments().containsKey("INTENT_PARAM_COUPON_TYPE")
				&& getArguments().getBoolean("INTENT_PARAM_COUPON_TYPE")) {
			onClick(mUsedCouponsBtn);
		} else {
			onClick(mNewCouponsBtn);
			showTurnOnExpiryAlertsIfOffDialog();
		}
	}

	@Override
	boolean shouldUpdateContent() {
		return true;
	}

	@Override
	boolean updateContentInBackground() {
		// Returns false when there is no network or the update throws; the exception is not
		// rethrown.
		boolean success = false;
		if (Utils.isNetworkAvailable(getActivity())) {
			try {
				success = getClientDataManager().updateCouponsSynchronusly(
						getActivity());
			} catch (Exception e) {
			}
		}
		return success;
	}

	@Override
	void refreshView() {
		// Lists are re-read and re-sorted before rebinding, so the view shows the latest stored
		// coupons, on the tab that is open.
		sortCoupons();
		// An enabled used button means the new tab is open, so loadView picks a tab from the
		// arguments again. Otherwise the used tab is reselected so it binds its fresh list.
		if (mUsedCouponsBtn.isEnabled())
			loadView();
		else
			onClick(mUsedCouponsBtn);
	}

	/**
	 * A null argument keeps the list already bound. The adapter is only set when a list exists,
	 * because its count reads mCoupons directly.
	 */
	private void updateCoupons(ArrayList<SCoupon> coupons) {
		if (coupons != null) {
			this.mCoupons = coupons;
		}

		if (this.mCoupons == null) {
			mListView.setAdapter(null);
		} else {
			mListView.setAdapter(new MyCouponsAdappter());
		}
	}

	public void onClick(View v) {
		// The open tab's button is disabled, and refreshView relies on this to tell which tab is
		// shown.
		if (v == mNewCouponsBtn) {
			v.setEnabled(false);
			mUsedCouponsBtn.setEnabled(true);

			v.setBackgroundColor(getResources().getColor(
					R.color.my_coupons_button_selected_color));
			((Button) v)
					.setTextColor(getResources().getColor(R.color.white));

			mUsedCouponsBtn.setBackgroundColor(getResources().getColor(
					R.color.my_coupons_button_color));
			mUsedCouponsBtn.setTextColor(getResources().getColor(R.color.white));

			updateCoupons(mNewCoupons);

		} else if (v == mUsedCouponsBtn) {

			v.setEnabled(false);
			mNewCouponsBtn.setEnabled(true);

			v.setBackgroundColor(getResources().getColor(
					R.color.my_coupons_button_selected_color));
			((Button) v)
					.setTextColor(getResources().getColor(R.color.white));

			mNewCouponsBtn.setBackgroundColor(getResources().getColor(
					R.color.my_coupons_button_color));
			mNewCouponsBtn.setTextColor(getResources().getColor(R.color.white));

			updateCoupons(mUsedCoupons);
		}
	}

	void showTurnOnExpiryAlertsIfOffDialog() {

		// Applies only to signed-in users, and only on the first visit. The flag is written after
		// that visit whether or not the dialog appeared.
		if (getClientDataManager().isSignedIn(getActivity())) {

			SharedPreferences settings = getActivity()
					.getSharedPreferences("MyCouponsPrefsFile", 0);
			boolean notfirstlunch = settings.getBoolean("firstlunchMyCoupons",
					false);

			if (!notfirstlunch) {

				if (!getClientDataManager().isPreferenceEnable(getActivity(),
						SUser.Preference.COUPON_EXPIRY)) {
					Utils.showAlertDialog(false, getActivity(), null,
							Constants.Defaults.EXPIRY_ALERTS_TURN_ON_MSG.getValue(getActivity()),
							null);
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putBoolean("firstlunchMyCoupons", true);
				editor.commit();
			}
		}
	}

	public class MyCouponsAdappter extends BaseAdapter {
		@Override
		public int getCount() {
			// mCoupons is non-null here, because updateCoupons only sets this adapter when it is.
			return MyCouponsFragment.this.mCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			// The adapter exposes no items or ids; onItemClick reads mCoupons by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MimelorViewFactory.OffersListingRow row;
			if (convertView == null) {
				row = new MimelorViewFactory.OffersListingRow(getActivity());
			} else {
				row = (MimelorViewFactory.OffersListingRow) convertView;
			}

			// Rows are recycled, so the previous coupon's content is cleared before the row is
			// filled.
			row.clearContent();

			// Odd rows get the alternate background and even rows white, giving striped rows.
			if (position % 2 == 1) {
				row.setBackgroundColor(getResources().getColor(
						R.color.offer_listing_second_bg_color));
			} else {
				row.setBackgroundColor(Color.WHITE);
			}

			SCampaign campaign = null;

			SCoupon coupon = MyCouponsFragment.this.mCoupons.get(position);
			if (coupon != null && coupon.getCampaignId() != null) {
				campaign = getClientDataManager().getCampaignById(getActivity(),
						coupon.getCampaignId());
			}

			// If the coupon's campaign is not found, the row stays cleared and empty.
			if (campaign != null) {

				SMerchant merchant = getClientDataManager().getMerchantById(
						getActivity(), campaign.getMerchantId());
				if (merchant != null) {
					row.mTitleTextView.setText(merchant.getName());
				}

				row.mDescTextView.setText(campaign.getName());

				if (campaign.getImages().length > 0) {
					imageLoader.DisplayImage(campaign.getImages()[0],
							row.mOfferImageView, Utils.convertDpToPixel(
									130f, getActivity()), Utils
									.convertDpToPixel(130f, getActivity()));
				}

				// Redeemed coupons show the redemption date when it formats. Expired ones show the
				// campaign's coupon expiry date. Any other status, null included, shows the
				// remaining time.
				if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED
						|| coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {

					String redDate = null;
					if (coupon.getTime() != null) {
						try {
							DateFormat formatter;
							formatter = getDateFormatorddMMMyyy();
							redDate = formatter.format(coupon.getTime());
						} catch (Exception e) {
						}
					}
					if (redDate != null) {
						row.mExpiredTextView.setText("Redeemed on " + redDate);
					} else {
						row.mExpiredTextView.setText("Redeemed");
					}
				} else {
					if (coupon.getStatus() == null
							|| coupon.getStatus() != SCoupon.CouponStatus.EXPIRED) {
						CharSequence remainingTime = getCouponRemainingTime(campaign);
						if (remainingTime != null) {
							row.setDateVisible(true);
							row.mDateTextView.setText(remainingTime);
						} else {
							row.setDateVisible(false);
						}
					} else {

						String expDate = null;
						if (campaign.getCouponExpirationTime() != null) {
							try {
								DateFormat formatter;
								formatter = getDateFormatorddMMMyyy();
								expDate = formatter.format(campaign
										.getCouponExpirationTime());
							} catch (Exception e) {
							}
						}
						if (expDate != null) {
							row.mExpiredTextView.setText("Expired on "
									+ expDate);
						} else {
							row.mExpiredTextView.setText("Expired");
						}
					}

				}

				if (campaign.getTransactionType() == SCampaign.TransactionType.TRANSACTIONAL) {
					String disStr = campaign.getDiscountString();
					if (disStr != null) {
						row.mDiscountTextView.setText(disStr);
						row.setDiscountViewVisible(true);
					}
				}

				// This step follows the discount step, so a redeemed coupon hides the discount
				// even on a transactional campaign.
				if (coupon.getStatus() == SCoupon.CouponStatus.REDEEMED
						|| coupon.getStatus() == SCoupon.CouponStatus.REDEEMED_OFFLINE) {
					row.setUsedTagVisible(true);
					row.setDiscountViewVisible(false);
				}

				// Distance shows only for new coupons whose campaign has a positive nearest
				// distance; -1 entries stay hidden.
				row.mDistanceTextView.setVisibility(View.INVISIBLE);

				if (mCampaignsDistances != null) {
					Float d = mCampaignsDistances.get(campaign.getId());
					if (d != null && d > 0) {
						CharSequence distanceStr = Utils
								.formatedDistanceInKm(d);
						if (distanceStr != null
								&& coupon.getStatus() == SCoupon.CouponStatus.NEW) {
							row.mDistanceTextView.setVisibility(View.VISIBLE);
							row.mDistanceTextView.setText(distanceStr);
						}
					}
				}
			}

			return row;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		SCampaign campaign = null;
		// Reads mCoupons by position, because the adapter's getItem returns null.
		SCoupon coupon = MyCouponsFragment.this.mCoupons.get(position);
		if (coupon != null && coupon.getCampaignId() != null) {
			campaign = getClientDataManager().getCampaignById(getActivity(),
					coupon.getCampaignId());
		}

		if (campaign != null) {
			Bundle bundle = new Bundle();
			bundle.putInt("CAMPAIGN_ID",
					campaign.getId());
			bundle.putInt("COUPON_ID", coupon.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					CouponDetailsFragment.class, bundle);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getTracker().sendView("Coupon Listing");
		} catch (Exception e) {
		}
	}

	/**
	 * Builds text such as "2days 5hrs" for the time from now until the campaign's coupon expiry.
	 * For a gap of 53.5 hours, diffHours is 53, diffDays is 2 and hrsToDays is 48, which leaves 5
	 * hours. A gap under an hour gives "0day 0hr". Any exception yields an empty string, which the
	 * adapter still shows as date text.
	 */
	public static CharSequence getCouponRemainingTime(SCampaign couponCampaign) {
		CharSequence date = null;
		if (couponCampaign.isCouponExpired()) {
			date = "Expired";
		} else {
			Date startDate;
			Date endDate;
			try {
				startDate = new Date();
				endDate = couponCampaign.getCouponExpirationTime();

				Calendar c1 = Calendar.getInstance();
				Calendar c2 = Calendar.getInstance();

				c1.setTime(startDate);
				c2.setTime(endDate);
				long miliSeconds1 = c1.getTimeInMillis();
				long miliSeconds2 = c2.getTimeInMillis();
				long diffm = miliSeconds2 - miliSeconds1;

				// Long division truncates, so partial hours and days are dropped.
				long diffHours = diffm / DateUtils.HOUR_IN_MILLIS;
				long hrsToDays = 24 * (diffm / DateUtils.DAY_IN_MILLIS);
				long diffDays = diffm / DateUtils.DAY_IN_MILLIS;
				String daysstr;
				String hrsstr;
				if (diffDays > 0) {
					daysstr = "days";
				} else {
					daysstr = "day";
				}

				if ((diffHours - hrsToDays) > 0) {
					hrsstr = "hrs";
				} else {
					hrsstr = "hr";
				}
				date = Long.toString(diffDays) + daysstr + " "
						+ Long.toString(diffHours - hrsToDays) + hrsstr;

			} catch (Exception e) {
				System.out.println("Exception :" + e);
				date = "";
			}

		}
		return date;
	}

}
