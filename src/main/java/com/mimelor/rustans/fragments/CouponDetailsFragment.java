/*
 * Shows one coupon and its campaign: image, title, description, merchant, up to three nearest
 * outlets, distance, terms, price or get-now info, dates and a status-dependent action button,
 * plus share and follow actions. loadContentInBackground reads the "COUPON_ID" argument, loads the
 * coupon, its campaign and, when the user position is known, distances to every location into
 * shared fields. loadView then hands those fields to loadCampaign, which builds the views found
 * earlier by initializeView. Actions that need an account send a signed-out user to SigninFragment
 * with a request code, and onActivityResult replays the original click after a successful sign-in.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SClientManager;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.GalleryUrlActivity;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorViewFactory;
import com.mimelor.rustans.asynctasks.TrackingTask;
import com.mimelor.utils.Utils;
import com.mimelor.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Detail screen for one coupon; it is its own click listener for every button, and the clicked
 * view is told apart by identity in onClick.
 */
public class CouponDetailsFragment extends MimelorFragment implements
		View.OnClickListener {

	protected ViewGroup mMainView;
	protected TextView mTitleTextView;
	protected Button mCouponBtn;
	protected ImageButton mFollowBtn;
	// this is optional and shown only when transactionType==TRANSACTIONAL
	protected ViewGroup mPriceDetailsContainer;
	protected TextView mValueTextView;
	protected TextView mDiscountTextView;
	protected TextView mYouPayTextView;

	protected TextView mDateTextView;
	protected TextView mDateLabel;
	protected ImageButton mOfferImageButton;
	protected TextView mGetNowTextView;
	protected ViewGroup mDetaisContainer;

	protected ViewGroup mRetailerContainer;
	protected ViewGroup mRetailerDescriptionContainer;
	protected ImageView mRetailerImageView;
	protected ViewGroup mOutletsContainer;
	protected Button mGeneralTandCBtn;
	protected TextView mCampaignTandCTextView;
	protected TextView mSeeAllOutletTextView;
	protected TextView mCampaignDistanceTextView;

	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mTwitterBtn;

	protected SCoupon mCoupon;
	protected SCampaign mCampaign;

	/**
	 * Location id to distance from the user's stored coordinates; it stays null when the position
	 * is unknown, and then computeOutletsDistance returns null and outlets are neither sorted nor
	 * given a distance.
	 */
	protected SparseArray<Float> mLocationsDistances;

	/**
	 * The base class gets the offer_details layout; every view looked up in initializeView comes
	 * from it.
	 */
	public CouponDetailsFragment() {
		super(R.layout.offer_details);
	}

	@Override
	void initializeView() {
		try {
			// Background colouring is best effort: any exception here is swallowed and the rest of
			// the lookups still run.
			View view = this.getView().getRootView();
			view.setBackgroundColor(getResources().getColor(
					R.color.asia_malls_general_bg));
		} catch (Exception e) {
		}
		mMainView = (ViewGroup) this.getView().findViewById(R.id.odScrollView);
		mTitleTextView = (TextView) this.getView().findViewById(
				R.id.odPreviewTitleTextView);
		mCouponBtn = (Button) this.getView().findViewById(
				R.id.offer_detail_buy_now_btn2);
		mPriceDetailsContainer = (ViewGroup) this.getView().findViewById(
				R.id.offer_detail_price_container_layout_child);
		mValueTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_value_textview);
		mDiscountTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_discount_textview);
		mYouPayTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_you_pay_textview);

		mDateTextView = (TextView) this.getView().findViewById(
				R.id.offer_details_date_textview2);
		mDateLabel = (TextView) this.getView().findViewById(
				R.id.offer_details_date_label);
		mOfferImageButton = (ImageButton) this.getView().findViewById(
				R.id.odOfferImageView);

		mGetNowTextView = (TextView) this.getView().findViewById(
				R.id.offer_detail_get_now_coupon_pay_in_store);

		mDetaisContainer = (ViewGroup) this.getView().findViewById(
				R.id.odDetailLayout);

		mRetailerDescriptionContainer = (ViewGroup) this.getView()
				.findViewById(R.id.retailerDetailLayout);
		mRetailerImageView = (ImageView) this.getView().findViewById(
				R.id.retailerImageView);

		mRetailerContainer = (ViewGroup) this.getView().findViewById(
				R.id.odRetailerLayout);

		mOutletsContainer = (ViewGroup) this.getView().findViewById(
				R.id.odOutletsLayout);

		mGeneralTandCBtn = (Button) this.getView().findViewById(
				R.id.offerDetailsTandCBtn);
		// Only some buttons get their listener here; the coupon button and offer image are wired
		// later in loadView, once the data is loaded.
		mGeneralTandCBtn.setOnClickListener(this);
		mCampaignTandCTextView = (TextView) this.getView().findViewById(
				R.id.offerDetailsCampgainTandCTextView);

		mSeeAllOutletTextView = (TextView) this.getView().findViewById(
				R.id.odOutletsSeeAll);
		mSeeAllOutletTextView.setOnClickListener(this);

		mCampaignDistanceTextView = (TextView) this.getView().findViewById(
				R.id.offer_details_distance_textview);

		mShareBtn = (ImageButton) this.getView().findViewById(R.id.shareButton);
		mShareBtn.setOnClickListener(this);

		mFacebookBtn = (ImageButton) this.getView().findViewById(
				R.id.facebookButton);
		mFacebookBtn.setOnClickListener(this);

		mTwitterBtn = (ImageButton) this.getView().findViewById(
				R.id.twitterButton);
		mTwitterBtn.setOnClickListener(this);

		mFollowBtn = (ImageButton) this.getView().findViewById(
				R.id.followButton);
		mFollowBtn.setOnClickListener(this);

		ViewUtils.setBtnShareSize(getActivity(), mShareBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFacebookBtn);
		ViewUtils.setBtnShareSize(getActivity(), mTwitterBtn);
		ViewUtils.setBtnShareSize(getActivity(), mFollowBtn);

		// The offer image is sized to full screen width with height 1.3 times that, e.g. a 1080 px
		// wide screen gives 1080 by 1404; loadCampaign requests the image at the same size.
		try {
			Point point = Utils.getScreenSize(this.getActivity());
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
					point.x, (int) (point.x * 1.3));
			mOfferImageButton.setLayoutParams(rl);
		} catch (Exception e) {
		}
	}

	@Override
	protected void setViewVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the scroll view's space in the layout while content is
		// hidden.
		if (visible) {
			setVisiblity(View.VISIBLE);
		} else {
			setVisiblity(View.INVISIBLE);
		}
	}

	@Override
	protected boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	protected void loadContentInBackground() {

		// load the coupon passed in by the previous fragment
		SCoupon coupon = null;

		// containsKey guards the read because getInt yields 0, not null, for a missing key.
		if (this.getArguments() != null
				&& this.getArguments().containsKey("COUPON_ID")) {
			Integer couponId = this.getArguments().getInt("COUPON_ID");
			if (couponId != null) {
				coupon = this.getClientDataManager().getCouponById(
						this.getActivity(), couponId);
			}
		}
		// With no coupon or no campaign the hosting activity is finished and mCoupon and mCampaign
		// stay null; loadCampaign then only hides the view.
		if (coupon == null) {
			this.getActivity().finish();
		} else {
			SCampaign camp = this.getClientDataManager().getCampaignById(
					this.getActivity(), coupon.getCampaignId());
			if (camp == null) {
				this.getActivity().finish();
			} else {
				mCoupon = coupon;
				mCampaign = camp;

				Double lat = this.getClientDataManager().getLatitude();
				Double lng = this.getClientDataManager().getLongitude();
				// A coordinate of 0 or -1 counts as no position, so distances are computed only
				// for a real fix.
				if (lat != null && lng != null && lat != 0 && lng != 0
						&& lat != -1 && lng != -1) {

					mLocationsDistances = new SparseArray<Float>();
					ArrayList<SLocation> locations = this
							.getClientDataManager().getAllLocations(
									this.getActivity());
					for (SLocation l : locations) {
						// One location with missing coordinates or a failing distance call is
						// skipped on its own, leaving the others in the map; a null distance is
						// likewise left out.
						try {
							Float dist = Utils.distance(lat, lng, l
									.getCoordinates().getLatitude(), l
									.getCoordinates().getLongitude());
							if (dist != null) {
								mLocationsDistances.put(l.getId(), dist);
							}
						} catch (Exception e) {
						}
					}
				}

			}
		}

	}

	/**
	 * Maps each outlet id to the distance of its location, e.g. outlet 7 at location 3 with 2.5
	 * gives {7: 2.5}; outlets without a location id or whose location has no distance are absent.
	 * A distance of exactly 0 is stored as -1, a value that the distance label later excludes.
	 * Returns null when there are no location distances or no outlets.
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		if (mLocationsDistances != null && outlets != null) {
			SparseArray<Float> outletsDistance = new SparseArray<Float>();
			for (SOutlet o : outlets) {
				Integer locId = o.getLocationId();
				if (locId != null) {
					Float distance = mLocationsDistances.get(locId);
					if (distance != null) {
						if (distance == 0) {
							distance = -1f;
						}
						outletsDistance.put(o.getId(), distance);
					}
				}
			}
			return outletsDistance;
		}
		return null;
	}

	@Override
	protected void loadView() {
		this.mCouponBtn.setOnClickListener(this);
		this.mOfferImageButton.setOnClickListener(this);
		this.loadCampaign(mCoupon, mCampaign);
	}

	@Override
	protected boolean shouldUpdateContent() {
		return false;
	}

	@Override
	protected boolean updateContentInBackground() {
		return false;
	}

	@Override
	protected void refreshView() {

	}

	/**
	 * Opens sign-in without a request code, so nothing is replayed when it closes; it does nothing
	 * if the user is already signed in.
	 */
	private void requestLogin(Bundle b, boolean showCloseAfter) {
		// make sure we have an logged user before we show the reddem page
		if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			MimelorFragmentActivity.fireFragmentIntent(this.getActivity(),
					SigninFragment.class, b);
		}
	}

	/**
	 * A signed-out user is sent to sign-in through requestLogin; a signed-in user gets
	 * RedeemCouponFragment with the campaign and coupon ids, but only once both have loaded.
	 */
	private void callbackRedeemeNow() {
		if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
			this.requestLogin(null, true);
		} else {
			if (mCoupon != null && mCampaign != null) {
				// if logged in and if coupon and campaign is valid then raise
				// the reddem screen...
				Bundle b = new Bundle();
				b.putInt("CAMPAIGN_ID", mCampaign.getId());
				b.putInt("COUPON_ID", mCoupon.getId());
				MimelorFragmentActivity.fireFragmentIntent(this.getActivity(),
						RedeemCouponFragment.class, b);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mCouponBtn) {
			if(mCampaign != null && mCoupon != null) {
				SCoupon.CouponStatus couponStatus = this.mCoupon.getStatus();
				// A null transaction type or status stops the click with only a console message,
				// matching the early return in loadCampaign.
				if (mCampaign.getTransactionType() == null || couponStatus == null) {
					System.out.println("Something is wrong transactionType or coupon status is null");
				}else{
					// The campaign's expiry check comes before the status, so an expired campaign
					// shows the alert whatever the coupon status is.
					if (mCampaign.isCouponExpired()) {
						Utils.showAlertDialog(
								true,
								this.getActivity(),
								"",Constants.Defaults.COUPON_EXPIRED_MSG.getValue(this.getActivity()),
								null);
					} else {
						// Only a NEW coupon leads to redemption; redeemed or expired coupons make
						// the button do nothing.
						if (couponStatus == SCoupon.CouponStatus.NEW) { // redeem
							// pay in
							// store
							// type
							this.callbackRedeemeNow();
						}
					}
				}
			}
		} else if (v == mShareBtn) {
			if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
				// The request code lets onActivityResult click this button again after sign-in
				// succeeds.
				this.requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
			} else {
				this.showShareOptions();
			}
		} else if (v == mFacebookBtn) {
			// Facebook sharing goes ahead only when this connectivity call returns true.
			if (Utils.showInternetConnectionErrorIfnoInternet(this
					.getActivity())) {
				if (!this.getClientDataManager()
						.isSignedIn(this.getActivity())) {
					this.requestLoginForResult(null, true,
							FACEBOOK_BTN_REQUEST_CODE);
				} else {
					this.shareByFacebook();
				}
			}
		} else if (v == mTwitterBtn) {
			if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
				this.requestLoginForResult(null, true,
						TWITTER_BTN_REQUEST_CODE);
			} else {
				this.shareByTwitter();
			}
		} else if (v == mFollowBtn) {
			this.follow();
		} else if (v == mGeneralTandCBtn) {
			Bundle argu = new Bundle();
			argu.putString("weburl", Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					WebviewFragment.class, argu);
		} else if (v == mOfferImageButton) {
			// The gallery receives every campaign image URL, while the detail view itself shows
			// only the first.
			Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
			intent.putExtra("URLS_LIST_PARAM_KEY",
					mCampaign.getImages());
			intent.putExtra("TITLE_PARAM_KEY",
					mCampaign.getName());
			getActivity().startActivity(intent);
		} else if (v == mSeeAllOutletTextView) {
			System.out.println("see all outlets");
			Bundle argu = new Bundle();
			// The store directory is filtered by campaign id, so it lists the same outlets counted
			// in the see-all text.
			argu.putInt("CAMPAIGN_ID", mCampaign.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					StoreDirectoryFragment.class, argu);
		}

	}

	public void setVisiblity(int visible) {
		// Needs mMainView, so it can only run after initializeView.
		mMainView.setVisibility(visible);
	}

	/**
	 * Fills every view from the coupon and campaign and then sends a BROWSE tracking event. The
	 * details and retailer containers are added to without being cleared, so each call appends
	 * another view; only the outlet container is emptied first.
	 */
	private void loadCampaign(SCoupon coupon, SCampaign campaign) {
		if (campaign == null || coupon == null) {
			if(this.getView() != null) {
				this.getView().setVisibility(View.INVISIBLE);
			}
		} else {
			mCampaign = campaign;
			mCoupon = coupon;

			SCampaign.TransactionType transactionType = mCampaign
					.getTransactionType();
			SCoupon.CouponStatus couponStatus = mCoupon.getStatus();

			// Returning here leaves the views in their layout state and skips the tracking event
			// at the end.
			if (transactionType == null || couponStatus == null) {
				System.out
						.println("Something is wrong transactionType or coupon status is null");
				return;
			}

			// Only the first image is shown; if reading the screen size throws, the same image is
			// requested at a 160 dp square instead.
			if (campaign.getImages().length > 0) {
				try {
					Point point = Utils.getScreenSize(this.getActivity());
					getImageFetcher().DisplayImage(campaign.getImages()[0],
							mOfferImageButton, point.x,
							(int) (point.x * 1.3));
				} catch (Exception e) {
					getImageFetcher().DisplayImage(
							campaign.getImages()[0],
							mOfferImageButton,
							Utils.convertDpToPixel(160.0f, this.getActivity()),
							Utils.convertDpToPixel(160.0f, this.getActivity()));
				}
			}

			mTitleTextView.setText(campaign.getName());
			// campaign description
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(
					this.getActivity(), "DETAILS", campaign.getDescription(), 5);

			mDetaisContainer.addView(dView);

			// merchant description
			final SMerchant merchant = this.getClientDataManager()
					.getMerchantById(
							this.getActivity(),
							campaign.getMerchantId());

			if (merchant != null) {

				mRetailerContainer.setVisibility(View.VISIBLE);

				String mName = merchant.getName();
				String mDescription = merchant.getDescription();

				// Either a name or a description is enough to build the merchant view; the action
				// bar title changes only when a support action bar exists.
				if ((mName != null) || (mDescription != null)) {

					if ((this.getSherlockActivity() != null)
							&& (this.getSherlockActivity()
									.getSupportActionBar() != null)) {
						this.setTitle(merchant.getName());
					}
					MimelorViewFactory.MerchantDetailView rdView = new MimelorViewFactory.MerchantDetailView(
							this.getActivity(), mName, mDescription, 3);

					mRetailerDescriptionContainer.addView(rdView);

					// Read more opens the merchant screen using the merchant id captured in the
					// final local.
					rdView.mReadMoreBtn
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Bundle b = new Bundle(1);
									b.putInt("MERCHANT_ID", merchant.getId());
									MimelorFragmentActivity.fireFragmentIntent(
											CouponDetailsFragment.this
													.getActivity(),
											MerchantFragment.class, b);
								}
							});

				}

			} else {
				mRetailerContainer.setVisibility(View.GONE);
			}

			// set outlets for this campaign
			ArrayList<SOutlet> allCampaignOutlets = null;

			allCampaignOutlets = this.getClientDataManager()
					.getOutletsBy(this.getActivity(),
							campaign.getId());

			// Sorting happens only when distances exist; otherwise outlets keep the order returned
			// by getOutletsBy.
			final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);
			if(outletsDistance != null) {
				// Outlets are sorted nearest first by the distance of their outlet id; outlets with
				// no distance come last.
				Collections.sort(allCampaignOutlets, new Comparator<SOutlet>() {
					@Override
					public int compare(SOutlet lhs, SOutlet rhs) {
						try {
							Float lhsDist = outletsDistance.get(lhs.getId());
							Float rhsDist = outletsDistance.get(rhs.getId());
							return Utils.compareMissingLast(lhsDist, rhsDist);
						} catch (Exception e) {
						}
						// Any exception in the comparison makes the left outlet count as greater.
						return 1;
					}
				});
			}

			mOutletsContainer.removeAllViews();

			// Index 0, 1 and 2 are added and the loop breaks after index 2, so at most three
			// outlets are shown, the nearest ones when sorting ran.
			for (int i = 0; i < allCampaignOutlets.size(); i++) {
				SOutlet o = allCampaignOutlets.get(i);
				Float dist = null;
				if(outletsDistance != null){
					dist = outletsDistance.get(o.getId());
				}
				MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(this.getActivity(), o, dist);
				mOutletsContainer.addView(oView);

				if (i >= 2) {
					break;
				}
			}

			// The see-all link appears only when some outlets were left out; the "**-**" marker in
			// the resource string becomes the total count, e.g. 5 outlets give "5".
			if (allCampaignOutlets.size() > 3) {
				mSeeAllOutletTextView.setVisibility(View.VISIBLE);
				String htmlStr = this.getResources().getString(
						R.string.see_all_outlets);
				htmlStr = htmlStr.replace("**-**",
						"" + allCampaignOutlets.size());
				mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr),
						TextView.BufferType.SPANNABLE);
			} else {
				mSeeAllOutletTextView.setVisibility(View.GONE);
			}

			// set distance in km
			CharSequence distanceStr = null;

			// The label uses the first outlet in the list, which is the nearest after sorting; -1
			// (a zero distance remapped) and 0 both hide it.
			if(outletsDistance != null && allCampaignOutlets != null && allCampaignOutlets.size() > 0) {
				Float distance = outletsDistance.get(allCampaignOutlets.get(0).getId());
				if(distance != null && distance != -1.0f && distance != 0.0f) {
					distanceStr = Utils.formatedDistanceInKm(distance);
				}
			}

			if (distanceStr == null) {
				mCampaignDistanceTextView.setVisibility(View.GONE);
			} else {
				mCampaignDistanceTextView.setVisibility(View.VISIBLE);
				mCampaignDistanceTextView.setText(distanceStr);
			}

			String s = campaign.gettAndC();
			if (s != null) {
				mCampaignTandCTextView.setText(Html.fromHtml(s));
			} else {
				mCampaignTandCTextView.setText("");
			}

			mGeneralTandCBtn.setText(Html.fromHtml(this.getResources()
					.getString(R.string.terms_and_conds)),
					TextView.BufferType.SPANNABLE);

			String couponExpireTimeStr = null;
			String couponTimeStr = null;

			// Both dates use the "dd MMM yyyy" pattern in the device locale; if formatting the
			// expiry throws, both strings stay null, and if only the coupon time fails, the expiry
			// string is kept.
			try {
				DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy",
						Locale.getDefault());

				couponExpireTimeStr = formatter1.format(mCampaign
						.getCouponExpirationTime());

				couponTimeStr = formatter1.format(mCoupon.getTime());

			} catch (Exception e) {
			}

			// Transactional campaigns show the price block; the currency symbol defaults to "$"
			// and the number format to "%.2f", so a retail value of 49.5 reads "$49.50".
			if (transactionType == SCampaign.TransactionType.TRANSACTIONAL) {
				mCouponBtn
						.setBackgroundResource(R.drawable.white_rounded_button_selector);

				String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL
						.getValue(this.getActivity(), "$");
				String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT
						.getValue(this.getActivity(), "%.2f");

				String value = currencySymbol
						+ String.format(pressionFormat,
								campaign.getRetailValue());

				mValueTextView.setText(value);
				mDiscountTextView.setText(campaign.getDiscountString());
				// If formatting the campaign value throws, the raw value is appended to the symbol
				// unformatted.
				try {
					float campVal = campaign.getCampaignValue();
					String str = currencySymbol
							+ String.format(pressionFormat, campVal);
					mYouPayTextView.setText(str);
				} catch (Exception e) {
					mYouPayTextView.setText(currencySymbol
							+ campaign.getCampaignValue());
				}

				mPriceDetailsContainer.setVisibility(View.VISIBLE);
				mGetNowTextView.setVisibility(View.INVISIBLE);
				mDateTextView.setText(couponExpireTimeStr);

			} else {
				mCouponBtn
						.setBackgroundResource(R.drawable.white_rounded_button_selector);
				mCouponBtn.setText(this.getResources().getString(
						R.string.get_now_text));
				mPriceDetailsContainer.setVisibility(View.INVISIBLE);

				mGetNowTextView.setVisibility(View.VISIBLE);
				mDateTextView.setText(couponExpireTimeStr);

			}

			// setup buy now button
			if (couponStatus == SCoupon.CouponStatus.NEW) {
				mDateLabel.setText(this.getResources().getString(
						R.string.redeem_before_label));
				mCouponBtn
						.setBackgroundResource(R.drawable.white_rounded_button_selector);
				mCouponBtn.setText(this.getResources().getString(
						R.string.redeem_text));
			} else if (couponStatus == SCoupon.CouponStatus.REDEEMED || couponStatus == SCoupon.CouponStatus.REDEEMED_OFFLINE) {

				// The redemption date replaces the expiry date only when the coupon time could be
				// formatted; otherwise label and date are cleared.
				if (couponTimeStr != null) {
					mDateLabel.setText(this.getResources().getString(
							R.string.redeemed_on_label));
					mDateTextView.setText(couponTimeStr);
				} else {
					mDateLabel.setText("");
					mDateTextView.setText("");
				}

				mCouponBtn.setText(this.getResources().getString(
						R.string.redeemed_text));
				mCouponBtn
						.setBackgroundResource(R.drawable.white_rounded_button_pressed);
				mDateTextView.setVisibility(View.VISIBLE);

			} else if (couponStatus == SCoupon.CouponStatus.EXPIRED) {

				if (couponExpireTimeStr != null) {
					// The button shows the expired text, a line break, and the expiry date at 60%
					// of the text size.
					SpannableString span = new SpannableString(
							couponExpireTimeStr);
					span.setSpan(new RelativeSizeSpan(0.6f), 0,
							couponExpireTimeStr.length(), 0);

					String expire = this.getResources().getString(
							R.string.expired_text) + System.getProperty("line.separator");

					CharSequence chr = TextUtils.concat(expire, span);
					mCouponBtn.setText(chr);
				} else {
					mCouponBtn.setText(this.getResources().getString(
							R.string.expired_text));
				}

				mCouponBtn
						.setBackgroundResource(R.drawable.redeemedcouponbuttonselector);
				mDateTextView.setVisibility(View.INVISIBLE);
			}

			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.BROWSE, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());

		}
	}

	/**
	 * Without a loaded campaign the click is ignored; a signed-out user goes to sign-in with the
	 * follow request code, which re-runs this click on success.
	 */
	private void follow() {

		// follow if we have a campaign
		if (mCampaign != null) {
			// if logged in then get follow dialog
			if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
				this.requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
			} else {
				// show follow screen for this campaign
				Bundle b = new Bundle(2);
				b.putString("FOLLOW_TYPE", "FOLLOW_CAMPAIGN");
				b.putInt("FOLLOW_ID", mCampaign.getId());
				MimelorFragmentActivity.fireFragmentIntent(
						this.getActivity(), FollowFragment.class, b);
			}
		}
	}

	protected void shareByFacebook() {
		// Only connects; the actual post is made in onFacebookConnectCallback once the connection
		// reports success.
		this.connectFacebook();
	}

	@Override
	protected void onFacebookConnectCallback(boolean success) {
		// The five share fields are filled from their own templates; any exception while posting
		// is swallowed.
		if (success) {
			try {
				this.shareByFacebook(
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_NAME),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_CAPTION),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_DESC),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_LINK),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_IMAGE));
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onFacebookShareCallback(boolean success) {
		// Each share callback tracks its channel against the campaign only on success, and always
		// passes the result on to the base class afterwards.
		if (success) {
			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.FB, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onFacebookShareCallback(success);
	}

	/**
	 * Returns an empty string when no campaign is loaded; otherwise the template stored under the
	 * key is filled with the campaign id, merchant id and current location id, with null for the
	 * two remaining arguments.
	 */
	private String formatedContent(Constants.Defaults key) {
		return (mCampaign == null) ? "" : Utils.getFormatedShareMessage(
				this.getActivity(),
				mCampaign.getId(),
				mCampaign.getMerchantId(),
				LocationSelectFragment.getCurrentLocationId(this.getActivity()),
				null,
				null,
				key.getValue(this.getActivity()));
	}

	@Override
	protected void shareByEmail() {
		// Title and body come from separate templates; nothing is shared without a campaign, and
		// exceptions are swallowed.
		try {
			if (mCampaign != null) {
				String formattedContent = formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_MSG);
				this.shareByEmail(null,
						formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_TITLE), formattedContent);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onEmailShareCallback(boolean success) {
		if (success) {
			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.EMAIL, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS() {
		this.shareBySMS(formatedContent(Constants.Defaults.CAMP_SMS_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean success) {
		if (success) {
			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.SMS, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		if (success) {
			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.WHATS_APP, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	@Override
	protected void shareByWhatsApp() {
		this.shareByWhatsApp(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
	}

	@Override
	protected void shareByTwitter() {
		this.shareByTwitter(formatedContent(Constants.Defaults.CAMP_TWITTER_SHARE_MSG));
	}

	@Override
	protected void onTwitterShareCallback(boolean success) {
		if (success) {
			// tracking action
			TrackingTask.trackActionAsync(this.getActivity(),
					SClientManager.TrackActionType.TWITTER, SClientManager.TrackObjectType.CAMPAIGN,
					mCampaign.getId());
		}
		super.onTwitterShareCallback(success);
	}

	/**
	 * Each value is a distinct request code, so onActivityResult can tell which action to replay
	 * after sign-in.
	 */
	static final int MY_COUPON_BTN_REQUEST_CODE = 3000;
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	static final int TWITTER_BTN_REQUEST_CODE = 4300;

	/**
	 * After a successful sign-in the original action is replayed, and sign-in is checked again
	 * first; the coupon and follow cases call onClick directly, the others use performClick, which
	 * runs the same listener. The base class always receives the result as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == MY_COUPON_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (this.getClientDataManager().isSignedIn(this.getActivity())) {
					this.onClick(mCouponBtn);
				}
			}

		}

		else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (this.getClientDataManager().isSignedIn(this.getActivity())) {
					this.onClick(mFollowBtn);
				}
			}

		}

		else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (this.getClientDataManager().isSignedIn(this.getActivity())) {
					mFacebookBtn.performClick();
				}
			}
		}

		else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (this.getClientDataManager().isSignedIn(this.getActivity())) {
					mShareBtn.performClick();
				}
			}
		}

		else if (requestCode == TWITTER_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				if (this.getClientDataManager().isSignedIn(this.getActivity())) {
					mTwitterBtn.performClick();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Like requestLogin, but it also sets REQUEST_RESULT and starts sign-in for a result so the
	 * request code returns here; it does nothing if the user is already signed in.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter,
			int requestCode) {
		// make sure we have an logged user before we show the reddem page
		if (!this.getClientDataManager().isSignedIn(this.getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE", showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					SigninFragment.class, b, requestCode);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try{
			// The screen view is reported to analytics on every start, and a failure there is
			// ignored.
			EasyTracker.getTracker().sendView("Coupon Detail View");
		}catch(Exception e){}
	}

}
