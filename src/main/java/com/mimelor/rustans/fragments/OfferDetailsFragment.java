/*
 * Shows one campaign's detail screen and handles the actions on it. Content loading picks the
 * campaign from the CAMPAIGN_ID argument or, failing that, the featured campaign of the current
 * location. It also measures the distance from the user's coordinates to each location into
 * mLocationsDistances. loadCampaign then fills the views, mapping each outlet through its location
 * id to a distance so the outlets can be ordered and listed. The coupon, share, Facebook, Twitter
 * and follow actions ask for sign-in where needed, and onActivityResult replays the click once
 * sign-in comes back OK.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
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
import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SFeaturedCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SMerchant;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.GalleryUrlActivity;
import com.mimelor.rustans.LeftMenuView;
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
import java.util.Date;
import java.util.Locale;

public class OfferDetailsFragment extends MimelorFragment implements
		View.OnClickListener {
	/**
	 * Request codes sent with the sign-in screen; onActivityResult matches each one to the button
	 * whose click started sign-in and replays that click.
	 */
	static final int MY_COUPON_BTN_REQUEST_CODE = 3000;
	static final int FOLLOW_BTN_REQUEST_CODE = 4000;
	
	static final int FACEBOOK_BTN_REQUEST_CODE = 4100;
	
	static final int SHARE_BTN_REQUEST_CODE = 4200;
	static final int TWITTER_BTN_REQUEST_CODE = 4300;
	
	
	/**
	 * Campaign on screen; null means none was found, in which case loadCampaign shows the
	 * no-offers text and onClick does nothing.
	 */
	protected SCampaign mCampaign;
	protected TextView mTitleTextView;
	protected TextView mCampaignTandCTextView;
	protected TextView mSeeAllOutletTextView;
	protected TextView mCampaignDistanceTextView;
	protected TextView mNoOffersTextView;

	protected ViewGroup mRetailerContainer;
	protected ImageView mRetailerImageView;
	protected ViewGroup mOutletsContainer;
	protected ImageButton mOfferImageButton;
	protected ViewGroup mRetailerDescriptionContainer;
	
	protected ImageButton mShareBtn;
	protected ImageButton mFacebookBtn;
	protected ImageButton mTwitterBtn;
	protected ImageButton mFollowBtn;
	protected TextView mDateTextView;

	protected ViewGroup mPriceDetailsContainer;
	protected TextView mValueTextView;
	protected TextView mDiscountTextView;
	protected TextView mYouPayTextView;

	protected TextView mGetNowTextView;
	protected Button mCouponBtn;
	protected Button mGeneralTandCBtn;

	protected ViewGroup mDetaisContainer;

	/**
	 * Reset to null each time the campaign is chosen or switched.
	 */
	protected SCoupon mCoupon;
	/**
	 * Set when the campaign came from the featured lookup rather than the CAMPAIGN_ID argument;
	 * onChangeLocation reloads only in that case, so an explicitly requested campaign stays when
	 * the location changes.
	 */
	protected boolean isFeatured;

	/**
	 * Distance from the user to each location, keyed by location id; left unbuilt when the user's
	 * coordinates are unknown, and then computeOutletsDistance returns null and no distances
	 * appear.
	 */
	protected SparseArray<Float> mLocationsDistances;
	protected ViewGroup mMainView;

	public OfferDetailsFragment() {
		super (R.layout.offer_details);
	}

	@Override
	void onChangeLocation() {
		// if was showing offers of default location id switch to new default
		// location id offer
		if (isFeatured) {
			try {
				// The title is cleared first because loadCampaign sets it again only for a
				// merchant with a name or description and an action bar present.
				setTitle("");
				mCampaign = getClientDataManager().getFeaturedCampaign(
						getActivity(),
						LocationSelectFragment
								.getCurrentLocationId(getActivity()));
			} catch (Exception e) {
			}
			// If the lookup throws, mCampaign keeps its old value and loadCampaign simply redraws
			// it.
			mCoupon = null;
			loadCampaign(mCampaign);
		}
	}

	/**
	 * Toggles the whole scroll content; any exception, such as getView() being null once the view
	 * is gone, is swallowed.
	 */
	void setContentHidden(boolean hidden) {
		try {
			// hide offer details
			if (hidden) {
				getView().findViewById(R.id.odScrollViewLinearLayout)
						.setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.odScrollViewLinearLayout)
						.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
		}
	}

	@Override
	void initializeView() {
		
		try{
			// Failure to set the background is ignored so the rest of the binding still runs.
			getView().getRootView().setBackgroundColor(
				getResources().getColor(R.color.asia_malls_general_bg));
		}catch(Exception e){
			
		}
		
		// Content starts hidden so empty views do not show before loadCampaign chooses between the
		// campaign and the no-offers text.
		setContentHidden(true);

		mMainView = (ViewGroup) getView().findViewById(R.id.odScrollView);
		mTitleTextView = (TextView) getView().findViewById(
				R.id.odPreviewTitleTextView);
		mCouponBtn = (Button) getView().findViewById(
				R.id.offer_detail_buy_now_btn2);
		mPriceDetailsContainer = (ViewGroup) getView().findViewById(
				R.id.offer_detail_price_container_layout_child);
		mValueTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_value_textview);
		mDiscountTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_discount_textview);
		mYouPayTextView = (TextView) mPriceDetailsContainer
				.findViewById(R.id.offer_detail_you_pay_textview);

		mDateTextView = (TextView) getView().findViewById(
				R.id.offer_details_date_textview2);

		mOfferImageButton = (ImageButton) getView().findViewById(
				R.id.odOfferImageView);

		mGetNowTextView = (TextView) getView().findViewById(
				R.id.offer_detail_get_now_coupon_pay_in_store);

		mDetaisContainer = (ViewGroup) getView().findViewById(
				R.id.odDetailLayout);
		mRetailerDescriptionContainer = (ViewGroup) getView().findViewById(
				R.id.retailerDetailLayout);
		mRetailerImageView = (ImageView) getView().findViewById(
				R.id.retailerImageView);
		mRetailerContainer = (ViewGroup) getView().findViewById(
				R.id.odRetailerLayout);
		mOutletsContainer = (ViewGroup) getView().findViewById(
				R.id.odOutletsLayout);

		mGeneralTandCBtn = (Button) getView().findViewById(
				R.id.offerDetailsTandCBtn);
		// Only the terms, see-all, share, Facebook, Twitter and follow listeners are set here; the
		// coupon and image listeners are set in loadView.
		mGeneralTandCBtn.setOnClickListener(this);
		mCampaignTandCTextView = (TextView) getView().findViewById(
				R.id.offerDetailsCampgainTandCTextView);

		mSeeAllOutletTextView = (TextView) getView().findViewById(
				R.id.odOutletsSeeAll);
		mSeeAllOutletTextView.setOnClickListener(this);

		mCampaignDistanceTextView = (TextView) getView().findViewById(
				R.id.offer_details_distance_textview);

		mNoOffersTextView = (TextView) getView().findViewById(
				R.id.noOffersTextView);
		
		  mShareBtn = (ImageButton) getView().findViewById(R.id.shareButton);
		  mShareBtn.setOnClickListener(this);

		  mFacebookBtn = (ImageButton)  getView().findViewById(R.id.facebookButton);
		  mFacebookBtn.setOnClickListener(this);
		  
		  mTwitterBtn = (ImageButton)  getView().findViewById(R.id.twitterButton);
		  mTwitterBtn.setOnClickListener(this);
		  
		  mFollowBtn = (ImageButton)  getView().findViewById(R.id.followButton);
		  mFollowBtn.setOnClickListener(this);
		  
		  
		  ViewUtils.setBtnShareSize(getActivity(), mShareBtn);
		  ViewUtils.setBtnShareSize(getActivity(), mFacebookBtn);
		  ViewUtils.setBtnShareSize(getActivity(), mTwitterBtn);
		  ViewUtils.setBtnShareSize(getActivity(), mFollowBtn);
		  // The offer image takes the full screen width and 1.3 times that as height, e.g. 1080 px
		  // wide gives 1404 px tall; loadCampaign asks for the image at the same size.
		  try{
			  Point size = Utils.getScreenSize(getActivity() );
			  RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(size.x, (int) (size.x* 1.3));
			  mOfferImageButton.setLayoutParams(param );
		  }catch(Exception e){}
		 

	}

	/**
	 * Returns a new list of the non-expired campaigns in their original order, null for null input
	 * and an empty list for empty input.
	 */
	ArrayList<SCampaign> getActiveCampaigns(ArrayList<SCampaign> camps) {
		if (camps == null) {
			return null;
		}
		ArrayList<SCampaign> result = new ArrayList<SCampaign>();
		for (int i = 0; i < camps.size(); i++) {
			SCampaign c = camps.get(i);
			if (!c.isExpired()) {
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * Keeps each featured entry whose campaign is found by id and is not expired; entries whose
	 * campaign cannot be found are dropped.
	 */
	ArrayList<SFeaturedCampaign> getActiveFeaturedCampaigns(
			ArrayList<SFeaturedCampaign> camps) {
		if (camps == null) {
			return null;
		}
		ArrayList<SFeaturedCampaign> result = new ArrayList<SFeaturedCampaign>();
		for (int i = 0; i < camps.size(); i++) {
			SFeaturedCampaign fc = camps.get(i);
			SCampaign c = getClientDataManager().getCampaignById(getActivity(),
					fc.getCampaignId());
			if (c == null) {
				continue;
			}
			if (!c.isExpired()) {
				result.add(fc);
			}
		}
		return result;
	}

	@Override
	protected void setViewVisible(boolean visible) {
		// INVISIBLE rather than GONE, so the layout keeps its space while hidden.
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

	/**
	 * Chooses the campaign and precomputes distances without touching views; loadView must follow
	 * to show the result, as refreshView does.
	 */
	@Override
	protected void loadContentInBackground() {
		SCampaign camp = null;
		if (getArguments() != null
				&& getArguments().containsKey("CAMPAIGN_ID")) {
			Integer campaignId = getArguments().getInt(
					"CAMPAIGN_ID");
			camp = getClientDataManager().getCampaignById(getActivity(),
					campaignId);
		}
		// Falls back to the featured campaign when there is no argument or the id is not found;
		// isFeatured is set whenever that lookup does not throw, even if it returns null.
		if (camp == null) {
			try {
				camp = getClientDataManager().getFeaturedCampaign(
						getActivity(),
						LocationSelectFragment
								.getCurrentLocationId(getActivity()));
				isFeatured = true;
			} catch (Exception e) {
			}
		}
 
		mCoupon = null;
		mCampaign = camp;
		
		// load distance from all locations
	 	Double lat = getClientDataManager().getLatitude();
		Double lng = getClientDataManager().getLongitude();
		if (lat == null || lng == null || lat == 0 || lng == 0 || lat == -1
				|| lng == -1) {
			return;
		}
		mLocationsDistances = new SparseArray<Float>();
		ArrayList<SLocation> locations = getClientDataManager()
				.getAllLocations(getActivity());
		// A location whose coordinates throw or give a null distance is skipped and simply has no
		// entry.
		for (SLocation l : locations) {
			try {
				Float dist = Utils.distance(lat, lng, l.getCoordinates()
						.getLatitude(), l.getCoordinates().getLongitude());
				if (dist == null) {
					continue;
				}
				mLocationsDistances.put(l.getId(), dist);
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Maps outlet id to the distance of its location, e.g. an outlet at location 7 gets
	 * mLocationsDistances.get(7). Outlets with no location id or no known distance get no entry;
	 * null is returned if either input is null.
	 */
	SparseArray<Float> computeOutletsDistance(ArrayList<SOutlet> outlets) {
		if (mLocationsDistances == null || outlets == null) {
			return null;
		}
		SparseArray<Float> outletsDistance = new SparseArray<Float>();
		for (SOutlet o : outlets) {
			Integer locId = o.getLocationId();
			if (locId == null) {
				continue;
			}
			Float distance = mLocationsDistances.get(locId);
			if (distance != null) {
				// An exact 0 is stored as -1; loadCampaign shows no campaign distance for either
				// value.
				if (distance == 0) {
					distance = (float) -1;
				}
				outletsDistance.put(o.getId(), distance);
			}
		}
		return outletsDistance;
	}

	@Override
	protected void loadView() {
		// Listeners for the coupon button and image are attached here, then the chosen campaign is
		// drawn.
		mCouponBtn.setOnClickListener(this);
		mOfferImageButton.setOnClickListener(this);
		loadCampaign(mCampaign);
	}

	@Override
	protected boolean shouldUpdateContent() {
		return true;
	}

	/**
	 * Returns false with no network or if any update throws; otherwise true only when the campaign
	 * or featured-campaign update reported a change. The merchant, location, configuration and
	 * category updates do not affect the result.
	 */
	@Override
	protected boolean updateContentInBackground() {
		if (!Utils.isNetworkAvailable(getActivity())) {
			return false;
		}
		boolean isUpdated;
		try {
			isUpdated = getClientDataManager()
					.updateCampaignsSynchronusly(getActivity());
			// The non-short-circuit | makes the featured update run even when the campaign update
			// already returned true.
			isUpdated = isUpdated	| getClientDataManager().updateFeaturedCampaignsSynchronusly(getActivity());
			if (isUpdated) {
				// The categories-or-locations broadcast goes out only on a change, and before the
				// remaining updates run.
				LeftMenuView.BroadcastActiveCategoriesOrLocationsUpdated(getActivity());
			}
			getClientDataManager().updateMerchantsSynchronusly(getActivity());
			getClientDataManager().updateLocationsSynchronusly(getActivity());
			getClientDataManager().updateServerConfigrations(getActivity());
			getClientDataManager().updateCategoriesSynchronusly(getActivity());
			
		} catch (Exception e) {
			return false;
		}
		return isUpdated;
	}

	@Override
	protected void refreshView() {
		// reload when no campaign has been loaded yet
		if (mCampaign == null) {
			// Loading runs here on the caller's thread, then drawing; a campaign already shown is
			// left as is.
			this.loadContentInBackground();
			this.loadView();
		}
	}
 
	/**
	 * Opens sign-in only when signed out; a given bundle is changed in place, and no result comes
	 * back, so no click is replayed.
	 */
	private void requestLogin(Bundle b, boolean showCloseAfter) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE",
					showCloseAfter);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(),
					SigninFragment.class, b);
		}
	}

	/**
	 * Like requestLogin but flags REQUEST_RESULT and starts sign-in for a result, so
	 * onActivityResult gets requestCode back and can replay the click.
	 */
	private void requestLoginForResult(Bundle b, boolean showCloseAfter,
			int requestCode) {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			if (b == null) {
				b = new Bundle();
			}
			b.putBoolean("CLOSE_AFTER_COMPLETE",
					showCloseAfter);
			b.putBoolean("REQUEST_RESULT", true);
			MimelorFragmentActivity.fireFragmentIntentForResult(this,
					SigninFragment.class, b, requestCode);
		}
	}

	/**
	 * Paid route: when signed in, asks for a coupon with the PP payment method; couponListener
	 * then confirms the payment if a token comes back.
	 */
	private void callbackBuyNow() {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
		} else if (mCampaign != null) {
			getClientDataManager().requestCreateCouponSynchronously(
					getActivity(), mCampaign.getId(), SCampaign.PaymentMethod.PP, couponListener());
		}
	}

	/**
	 * Free route: the same request with a null payment method; mCampaign is not checked here
	 * because onClick returns early when it is null.
	 */
	private void callbackGetNow() {
		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, MY_COUPON_BTN_REQUEST_CODE);
		} else {
			getClientDataManager().requestCreateCouponSynchronously(
					getActivity(), mCampaign.getId(), null, couponListener());
		}
	}

	/**
	 * Opens the coupon that the answer names in DownloadedCouponFragment, or shows the refusal. An
	 * accepted payment is confirmed first with its token and transaction id, and the confirmation
	 * names the coupon.
	 */
	private SRequest.AsyncTaskListner couponListener() {
		// A new listener is built on each call, and the payment confirmation gets another one, so
		// its answer passes through these same steps again.
		return new SRequest.AsyncTaskListner() {
						@Override
						public void onStartRequest() {
							showLoadingView();
						}

						@Override
						public void onCompleteRequest(
								SRequest.Response response) {
							// The loading view is hidden before any check so it also goes away on
							// failure; a null or failed response is passed whole to the alert.
							hideLoadingView();
							if (response == null || !response.success) {
								Utils.showAlertDialog(getActivity(), response);
								return;
							}
							// A token in the result means the payment still has to be confirmed;
							// transactionId must parse as an integer here.
							if (response.result.containsKey("token")) {
								getClientDataManager().requestConfirmPaymentCoupon(
										getActivity(), response.result.get("token"),
										Integer.valueOf(response.result.get("transactionId")),
										couponListener());
								return;
							}
							// A missing or non-numeric couponId ends in the catch and nothing
							// opens.
							try {
								Integer couponId = Integer
										.parseInt(response.result
												.get("couponId"));
								Bundle b = new Bundle();
								b.putInt(
										"COUPON_ID",
										couponId);
								MimelorFragmentActivity
										.fireFragmentIntent(getActivity(),
												DownloadedCouponFragment.class,
												b);
							} catch (Exception e) {
							}
						}

					};
	}

	@Override
	public void onClick(View v) {
		// Dispatches by comparing v with each bound view; every branch returns, and any exception
		// is swallowed so a failing action ends silently.
		try {
			if (mCampaign == null) {
				// nothing to do
				return;
			}

			// buy now button clicked
			if (v == mCouponBtn) {
				SCampaign.TransactionType transactionType = mCampaign
						.getTransactionType();
				// Without a connection this shows an error and the click stops, before any sign-in
				// check.
				if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
					return;
				}
				// A transactional campaign with value 0 takes the free get-now route, not the paid
				// one.
				float campValue = mCampaign.getCampaignValue();
				if (transactionType == SCampaign.TransactionType.TRANSACTIONAL
						&& campValue > 0) {
					callbackBuyNow();
				} else {
					callbackGetNow();
				}
				return;
			}
			
			
			// Share asks for sign-in but does not check the connection first.
			if (v == mShareBtn) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, SHARE_BTN_REQUEST_CODE);
				} else {
					showShareOptions();
				}
				return;
			}
			
			// Facebook checks the connection before sign-in, so an offline user is not sent to
			// sign in.
			if (v == mFacebookBtn) {
				if (!Utils.showInternetConnectionErrorIfnoInternet(getActivity())) {
					return;
				}
				
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, FACEBOOK_BTN_REQUEST_CODE);
				} else {
					shareByFacebook();
				}
				return;
				
			}
			
			// follow() does its own sign-in check.
			if (v == mFollowBtn) {
				follow();
				return;
			} 
			
			
			if (v == mTwitterBtn) {
				if (!getClientDataManager().isSignedIn(getActivity())) {
					requestLoginForResult(null, true, TWITTER_BTN_REQUEST_CODE);
				} else {
					shareByTwitter();
				}
				return;
				
			}
			
			if (v == mGeneralTandCBtn) {
				Bundle argu = new Bundle();
				// Terms open in a web view at the URL configured under UNIVERSAL_TERMS_URL.
				argu.putString("weburl",
						Constants.Defaults.UNIVERSAL_TERMS_URL.getValue(getActivity()));
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						WebviewFragment.class, argu);
				return;
			} 
			
			if (v == mOfferImageButton) {
				// The gallery receives every image URL of the campaign and its name as title.
				Intent intent = new Intent(getActivity(), GalleryUrlActivity.class);
				intent.putExtra("URLS_LIST_PARAM_KEY", mCampaign.getImages());
				intent.putExtra("TITLE_PARAM_KEY", mCampaign.getName());
				getActivity().startActivity(intent);
				return;
			}
			
			if (v == mSeeAllOutletTextView) {
				System.out.println("see all outlets");
				Bundle argu = new Bundle();
				// The campaign id lets the store directory list every outlet, not just the three
				// shown here.
				argu.putInt("CAMPAIGN_ID", mCampaign.getId());
				MimelorFragmentActivity.fireFragmentIntent(getActivity(),
						StoreDirectoryFragment.class, argu);
				return;
			}

		} catch (Exception e) {
		}
	} 
	
	

	public void setVisiblity(int visible) {
		// mMainView is bound in initializeView, so calling this before then throws.
		mMainView.setVisibility(visible);
	}

	/**
	 * Draws a campaign, or the no-offers state for null. It also replaces mCampaign, may set the
	 * title, and sends a tracking action each time it runs.
	 */
	private void loadCampaign(SCampaign campaign) {
		if (campaign == null) {
			// show that there are no current offers
			if(mNoOffersTextView!=null)mNoOffersTextView.setVisibility(View.VISIBLE);
			setContentHidden(true);
		} else {
			setContentHidden(false);
			if(mNoOffersTextView!=null)mNoOffersTextView.setVisibility(View.INVISIBLE);
			mCampaign = campaign;
			SCampaign.TransactionType transactionType = mCampaign.getTransactionType();
			// Only the first image is loaded, at the width-by-1.3-width size the button was given.
			if (campaign.getImages().length > 0) {
				try {
					Point size = Utils.getScreenSize(getActivity());
					getImageFetcher().DisplayImage(
							campaign.getImages()[0], mOfferImageButton,
							size.x, (int) (size.x * 1.3));
				} catch (Exception e) {
				}
			}
			mTitleTextView.setText(campaign.getName());
			// Containers are emptied before adding, so a reload such as a location change does not
			// stack views.
			mDetaisContainer.removeAllViews();
			MimelorViewFactory.DetailView dView = new MimelorViewFactory.DetailView(getActivity(), null,
					campaign.getDescription(),
					5);
			mDetaisContainer.addView(dView);
			final SMerchant merchant = getClientDataManager()
					.getMerchantById(getActivity(), campaign.getMerchantId());
			if (merchant == null) {
				// With no merchant the whole retailer section is removed from the layout.
				mRetailerContainer.setVisibility(View.GONE);
			} else {
				mRetailerContainer.setVisibility(View.VISIBLE);
				mRetailerDescriptionContainer.removeAllViews();
				// A merchant with neither name nor description leaves the retailer section visible
				// but empty.
				if (merchant.getName() != null
						|| merchant.getDescription() != null) {
					
					if (getSherlockActivity() != null && getSherlockActivity().getSupportActionBar() != null) {
						setTitle(merchant.getName());
					}
					MimelorViewFactory.MerchantDetailView rdView = new MimelorViewFactory.MerchantDetailView(
							getActivity(), merchant.getName(),
							merchant.getDescription(),
							3);
					mRetailerDescriptionContainer.addView(rdView);
					// Read more opens the merchant's own screen by MERCHANT_ID.
					rdView.mReadMoreBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle b = new Bundle(1);
							b.putInt(
									"MERCHANT_ID",
									merchant.getId());
							MimelorFragmentActivity
									.fireFragmentIntent(
											getActivity(),
											MerchantFragment.class, b);

						}
					});
				}
			}
			ArrayList<SOutlet> allCampaignOutlets = getClientDataManager()
					.getOutletsBy(getActivity(), campaign.getId());
		
			// Null here means unknown position; the outlets then keep the order getOutletsBy
			// returned.
			final SparseArray<Float> outletsDistance = computeOutletsDistance(allCampaignOutlets);
			if (outletsDistance != null) {
			
				// Sorts nearest first, outlets with no distance last. The first outlet then supplies
				// the campaign distance shown below, and the first three are the ones listed.
				Collections.sort(allCampaignOutlets,
						new Comparator<SOutlet>() {
							@Override
							public int compare(SOutlet lhs, SOutlet rhs) {
								try {
									Float lhsDist = outletsDistance.get(lhs.getId());
									Float rhsDist = outletsDistance.get(rhs.getId());
									return Utils.compareMissingLast(lhsDist, rhsDist);
								} catch (Exception e) {
									// A failed comparison reports lhs as larger.
									return 1;
								}
								
							}							
						});
			}

			mOutletsContainer.removeAllViews();
			// At most three outlet views are added: the break comes after the view for index 2.
			for (int i = 0; i < allCampaignOutlets.size(); i++) {
				SOutlet o = allCampaignOutlets.get(i);
				Float dist = null;
				if (outletsDistance != null) {
					dist = outletsDistance.get(o.getId());
				}
				MimelorViewFactory.OutletView oView = new MimelorViewFactory.OutletView(
						getActivity(), o, dist);
				mOutletsContainer.addView(oView);
				if (i >= 2) {
					break;
				}
			}

			// Over three outlets, the see-all link appears with **-** replaced by the total, e.g.
			// 5 outlets show three views and a link carrying 5.
			if (allCampaignOutlets.size() > 3) {
				mSeeAllOutletTextView.setVisibility(View.VISIBLE);
				String htmlStr = getResources().getString(
						R.string.see_all_outlets);
				htmlStr = htmlStr.replace("**-**",
						"" + allCampaignOutlets.size());
				mSeeAllOutletTextView.setText(Html.fromHtml(htmlStr),
						TextView.BufferType.SPANNABLE);
			} else {
				mSeeAllOutletTextView.setVisibility(View.GONE);
			}

			CharSequence distanceStr = null;
			if (outletsDistance != null && allCampaignOutlets != null
					&& allCampaignOutlets.size() > 0) {
				// The campaign distance is the first outlet's after sorting; null, -1 or 0 hides
				// the label.
				Float distance = outletsDistance.get(allCampaignOutlets.get(0)
						.getId());
				if (distance != null && distance != -1 && distance != 0) {
					distanceStr = Utils.formatedDistanceInKm(distance);
				}
			}
			if (distanceStr == null) {
				mCampaignDistanceTextView.setVisibility(View.GONE);
			} else {
				mCampaignDistanceTextView.setVisibility(View.VISIBLE);
				mCampaignDistanceTextView.setText(distanceStr);
			}

			// Campaign terms are HTML; without them the text is emptied so no earlier campaign's
			// terms remain.
			String s = campaign.gettAndC();
			if (s != null) {
				mCampaignTandCTextView.setText(Html.fromHtml(s));
			} else {
				mCampaignTandCTextView.setText("");
			}
			mGeneralTandCBtn.setText(
					Html.fromHtml(getResources().getString(R.string.terms_and_conds)),
					TextView.BufferType.SPANNABLE);

			// Transactional campaigns show retail value, discount and amount to pay, formatted
			// with the configured symbol and format, defaults $ and %.2f, e.g. 12.5 shows as
			// $12.50.
			if (transactionType == SCampaign.TransactionType.TRANSACTIONAL) {

				// set coupon value
				mCouponBtn.setBackgroundResource(R.drawable.white_rounded_button_selector);
				mCouponBtn.setText(getResources().getString(
						R.string.buy_now_text));
				
								
				String currencySymbol = Constants.Defaults.BUY_NOW_OFFER_CURRENCY_SYMBOL.getValue(getActivity(),"$");
				String pressionFormat = Constants.Defaults.BUY_NOW_OFFER_VALUE_FORMAT.getValue(getActivity(),"%.2f");
				
				String value =  currencySymbol + String.format(pressionFormat, campaign.getRetailValue());
				mValueTextView.setText(value);
				
				
				mDiscountTextView.setText(campaign.getDiscountString());
				try {
					float campVal = campaign.getCampaignValue();
					String str = currencySymbol + String.format(pressionFormat, campVal);
					mYouPayTextView.setText(str);
				} catch (Exception e) {
					// If formatting throws, the raw float is appended instead, e.g. $12.5.
					mYouPayTextView.setText(currencySymbol + campaign.getCampaignValue());
				}
				mPriceDetailsContainer.setVisibility(View.VISIBLE);
				mGetNowTextView.setVisibility(View.INVISIBLE);
				try {
					Date endDate = campaign.getEndTime();
					// End date shows as two-digit day, short month name and four-digit year in the
					// default locale; a failure is only printed.
					DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy",
							Locale.getDefault());
					mDateTextView.setText(formatter1.format(endDate));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Non-transactional campaigns hide the price block with INVISIBLE, keeping its
				// space, and show the get-now text.
				mCouponBtn.setBackgroundResource(R.drawable.white_rounded_button_selector);
				mCouponBtn.setText(getResources().getString(
						R.string.get_now_text));
				mPriceDetailsContainer.setVisibility(View.INVISIBLE);
				mGetNowTextView.setVisibility(View.VISIBLE);
				try {
					Date endDate = campaign.getEndTime();
					DateFormat formatter1 = new SimpleDateFormat("dd MMM yyyy",
							Locale.getDefault());
					mDateTextView.setText(formatter1.format(endDate));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// ALERT is recorded when the screen was opened with the alert argument, BROWSE
			// otherwise; this runs on every load, including location changes.
			if (getArguments() != null
					&& getArguments().containsKey(
							"INTENT_PARAM_TRACK_ACTION_TYPE_ALERT")) {
				TrackingTask.trackActionAsync(getActivity(),
						SClientManager.TrackActionType.ALERT,
						SClientManager.TrackObjectType.CAMPAIGN,
						mCampaign.getId());
			} else {
				TrackingTask.trackActionAsync(getActivity(),
						SClientManager.TrackActionType.BROWSE,
						SClientManager.TrackObjectType.CAMPAIGN,
						mCampaign.getId());
			}

		}
	}

	private void follow() {
		if (mCampaign == null){ 
			return;
		}
		// When signed in, opens the follow screen for this campaign's id with FOLLOW_CAMPAIGN as
		// type.
		if (!getClientDataManager().isSignedIn(getActivity())) {
			requestLoginForResult(null, true, FOLLOW_BTN_REQUEST_CODE);
		} else {
			Bundle b = new Bundle(2);
			b.putString("FOLLOW_TYPE",
					"FOLLOW_CAMPAIGN");
			b.putInt("FOLLOW_ID", mCampaign.getId());
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), FollowFragment.class, b);
		}
	}

	/**
	 * Fills the template stored under key with campaign id, merchant id and current location id;
	 * returns an empty string without a campaign.
	 */
	private String formatedContent(Constants.Defaults key) {
		if (mCampaign == null) {
			 return "";
		}
		
		return Utils.getFormatedShareMessage(
				getActivity(), mCampaign.getId(), mCampaign.getMerchantId(),
				LocationSelectFragment
						.getCurrentLocationId(getActivity()), null, null,
				key.getValue(getActivity()));
		
	}

	protected void shareByFacebook() {
		// Only connects; the post itself is made in onFacebookConnectCallback once the connection
		// succeeds.
		connectFacebook();
	}
	
	@Override
	protected void onFacebookConnectCallback(boolean success) {
		if (success) {
			try {
				// Name, caption, description, link and image each come from their own template;
				// super runs whether or not the connection succeeded.
				shareByFacebook(
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_NAME),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_CAPTION),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_DESC),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_LINK),
						formatedContent(Constants.Defaults.CAMP_FB_SHARE_IMAGE));				
			} catch (Exception e) {
				
			}
		} 
		super.onFacebookConnectCallback(success);
	}
	

	@Override
	protected void onFacebookShareCallback(boolean success) {
		if (success) {
			// A successful post is recorded as an FB action on the campaign before the base class
			// handles the result.
			TrackingTask.trackActionAsync(getActivity(),
					SClientManager.TrackActionType.FB,
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onFacebookShareCallback(success);
	}

	 

	 @Override
	protected void shareByEmail() {
		 try {
				if (mCampaign != null) {
					// Body and title come from separate templates; nothing is sent without a
					// campaign.
					String formattedContent = formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_MSG);
					shareByEmail(null,
							formatedContent(Constants.Defaults.CAMP_EMAIL_SHARE_TITLE), formattedContent);
				}
			} catch (Exception e) {
			}
	 }

	@Override
	protected void onEmailShareCallback(boolean success) {
		if (success) {
			// A successful email share is recorded as an EMAIL action on the campaign.
			TrackingTask.trackActionAsync(getActivity(),
					SClientManager.TrackActionType.EMAIL,
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onEmailShareCallback(success);
	}

	@Override
	protected void shareBySMS() {
		// The SMS text comes from its own template, empty without a campaign.
		shareBySMS(formatedContent(Constants.Defaults.CAMP_SMS_SHARE_MSG));
	}

	@Override
	protected void onWhatsAppShareCallback(boolean success) {
		if (success) {
			// A successful WhatsApp share is recorded as a WHATS_APP action on the campaign.
			TrackingTask.trackActionAsync(getActivity(),
					SClientManager.TrackActionType.WHATS_APP,
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onWhatsAppShareCallback(success);
	}

	@Override
	protected void shareByWhatsApp() {
		// The WhatsApp text comes from its own template, empty without a campaign.
		shareByWhatsApp(formatedContent(Constants.Defaults.CAMP_WHTATSPP_SHARE_MSG));
	}

	@Override
	protected void onSMSShareCallback(boolean success) {
		if (success) {
			// A successful SMS share is recorded as an SMS action on the campaign.
			TrackingTask.trackActionAsync(getActivity(),
					SClientManager.TrackActionType.SMS,
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onSMSShareCallback(success);
	}

	@Override
	protected void shareByTwitter() {
		// The tweet comes from its own template, empty without a campaign.
		shareByTwitter(formatedContent(Constants.Defaults.CAMP_TWITTER_SHARE_MSG));

	}

	@Override
	protected void onTwitterShareCallback(boolean success) {
		if (success) {
			// A successful tweet is recorded as a TWITTER action on the campaign.
			TrackingTask.trackActionAsync(getActivity(),
					SClientManager.TrackActionType.TWITTER,
					SClientManager.TrackObjectType.CAMPAIGN, mCampaign.getId());
		}
		super.onTwitterShareCallback(success);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with the user now signed in replays the action. The coupon and follow
		// cases call onClick directly; the share buttons use performClick, which reaches the same
		// onClick.
		if (requestCode == MY_COUPON_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				this.onClick(mCouponBtn);
			}
		} else if (requestCode == FOLLOW_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				this.onClick(mFollowBtn);
			}
		}else if (requestCode == FACEBOOK_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				this.mFacebookBtn.performClick();
			}
			
		}else if (requestCode == SHARE_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				this.mShareBtn.performClick();
			}
			
		}else if (requestCode == TWITTER_BTN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK
					&& getClientDataManager().isSignedIn(getActivity())) {
				this.mTwitterBtn.performClick();
			}
			
		}
		
		// super runs for every request code, including ones handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		try {
			// The screen view is reported as Offer Details; any tracker failure is ignored.
			EasyTracker.getTracker().sendView("Offer Details");
	    } catch (Exception e) {
	    }
	}
}
