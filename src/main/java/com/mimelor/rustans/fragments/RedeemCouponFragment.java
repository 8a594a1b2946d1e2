/*
 * Shows one stored coupon with its campaign and merchant, and lets the user redeem it by typing a
 * code. loadView reads the COUPON_ID argument and looks up the coupon, then its campaign and
 * merchant, through the client data manager. It then fills the text views and loads the campaign
 * and barcode images. redeem() can be started from the title-bar button or the Enter key; it
 * checks the code and sends a redeem request. While that request is pending, its handle in
 * mRedeemCouponTask blocks further attempts until onCompleteRequest clears it.
 */
package com.mimelor.rustans.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.mimelor.SRequest;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.utils.Utils;

import java.util.Date;

public class RedeemCouponFragment extends MimelorFragment implements SRequest.AsyncTaskListner {
	ImageView mCampaignImageView, mTitleImageView, mBarCodeImageView;
	TextView mTitleTextView, mEmailTextView, mCouponCodeTextView, mPromoCodeTextView;
	EditText mRedemptionCodeEditText;
	SCoupon mCoupon;
	SCampaign mCampaign;

	/**
	 * Non-null while a redeem request is pending; redeem() does nothing until onCompleteRequest
	 * sets it back to null.
	 */
	SRequest.AsyncTask mRedeemCouponTask;

	public RedeemCouponFragment() {
		super(R.layout.redeem_coupon);
	}

	@Override
	void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {}

		mTitleImageView = (ImageView) getView().findViewById(R.id.titleImageView);
		mCampaignImageView = (ImageView) getView().findViewById(R.id.offerImageView);
		mTitleTextView = (TextView) getView().findViewById(R.id.titleTextView);
		mEmailTextView = (TextView) getView().findViewById(R.id.emailTextView);
		mCouponCodeTextView = (TextView) getView().findViewById(R.id.couponCodeTextView);
		mPromoCodeTextView = (TextView) getView().findViewById(R.id.promoCodeTextView);
		mRedemptionCodeEditText = (EditText) getView().findViewById(R.id.redemptionCodeEditText);
		mBarCodeImageView = (ImageView) getView().findViewById(R.id.iv_barcode);
		
		// Sizes come from the screen width. The campaign image is half the width and 1.3 times
		// that tall; the barcode is 66% wide and 25% tall. On a 720 px wide screen that gives 360
		// x 468 and 475 x 180. Any failure keeps the layout's own sizes.
		try {
			Point size = Utils.getScreenSize(getActivity());
			mCampaignImageView.setLayoutParams(new LinearLayout.LayoutParams(
					size.x/2, (int)(size.x/2 * 1.3)));
			mBarCodeImageView.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(size.x * 0.66), (int)(size.x * 0.25)));
		} catch (Exception e) {}
		
		// The title-bar redeem button is only wired when the host is a MimelorFragmentActivity;
		// other hosts offer only the Enter key.
		if (getActivity() instanceof MimelorFragmentActivity) {
			//Add a redeem button on title bar
			((MimelorFragmentActivity) getActivity()).setOnClickRightMenu(new View.OnClickListener() {
						
				@Override
				public void onClick(View v) {
					redeem();
				}
			});
		}
		
	}

	@Override
	boolean shouldLoadDatabaseIfRequired() {
		return true;
	}

	@Override
	void loadContentInBackground() {
	}

	@Override
	void loadView() {
		// Without a COUPON_ID argument, or with no stored coupon or campaign for it, the host
		// activity is closed instead of showing the screen.
		if (getArguments() != null && getArguments().containsKey("COUPON_ID")) {
			int couponId = getArguments().getInt("COUPON_ID");
			mCoupon = getClientDataManager().getCouponById(getActivity(),
					couponId);
			if (mCoupon != null) {
				mCampaign = getClientDataManager()
						.getCampaignById(getActivity(),
								mCoupon.getCampaignId());
				if (mCampaign != null) {
					update(mCampaign.getName(), couponId,
							mCampaign.getPromoCode(),
							getClientDataManager()
									.getUsername(getActivity()));

					SMerchant merchant = getClientDataManager()
							.getMerchantById(getActivity(),
									mCampaign.getMerchantId());
					if (merchant != null) {
						setTitle(merchant.getName());
					}
				} else {
					getActivity().finish();
					return;
				}

				// Only the first campaign image is shown, requested at 160 dp square.
				if (mCampaign.getImages().length > 0) {
					getImageFetcher().DisplayImage(
							mCampaign.getImages()[0],
							mCampaignImageView,
							Utils.convertDpToPixel(160, getActivity()),
							Utils.convertDpToPixel(160, getActivity()));
				}
				
				
				// Transactional campaigns get the paid header image; every other transaction type
				// gets the payment-required one.
				if (mCampaign.getTransactionType() == SCampaign.TransactionType.TRANSACTIONAL) {
					mTitleImageView.setImageResource(R.drawable.redeem_paid);
				} else {
					mTitleImageView.setImageResource(R.drawable.redeem_payment_required);
				}


				mRedemptionCodeEditText
						.setOnKeyListener(new View.OnKeyListener() {

							@Override
							public boolean onKey(View v,
									int keyCode, KeyEvent event) {
								// Only the key release triggers redeem, so one Enter press makes
								// one attempt; returning false leaves the event to the default
								// handling.
								if ((keyCode == KeyEvent.KEYCODE_ENTER)
										&& (event.getAction() == KeyEvent.ACTION_UP)) {
									redeem();
								}
								return false;
							}
						});
				
				// Without a barcode image the barcode view is removed from the layout entirely.
				if (mCampaign.getBarCodeImage() != null) {
					try {
						Point size = Utils.getScreenSize(getActivity());
						getImageFetcher().DisplayImage(mCampaign.getBarCodeImage(), 
								mBarCodeImageView, (int)(size.x * 0.66), (int)(size.x * 0.66));
					} catch (Exception e) {}
				} else {
					mBarCodeImageView.setVisibility(View.GONE);
				}
				

			} else {
				getActivity().finish();
			}
		} else {
			getActivity().finish();
		}
	}

	@Override
	boolean shouldUpdateContent() {
		return false;
	}

	@Override
	boolean updateContentInBackground() {
		return false;
	}

	@Override
	void refreshView() {
	}

	private void update(String name, Integer couponNo,
			String promoCode, String mPersonName) {
		mTitleTextView.setText(name);
		mEmailTextView.setText(mPersonName);
		// The coupon code shown to the user is the coupon id itself.
		mCouponCodeTextView.setText(couponNo.toString());
		mPromoCodeTextView.setText(promoCode);
	}

	void redeem() {
		if (mRedeemCouponTask == null) {
			hideKeyboard();
			mRedemptionCodeEditText.setError(null);
			String code = mRedemptionCodeEditText.getText().toString();
			// Codes shorter than two characters are rejected before any request; for example "A"
			// shows "Invalid code".
			if ((code == null) || (code.length() < 2)) {
				mRedemptionCodeEditText.setError("Invalid code");
				mRedemptionCodeEditText.requestFocus();
			} else {
				// Offline, transactional campaigns cannot be redeemed. Other campaigns are checked
				// against the locally stored redemption code, and if it matches the request below
				// is still issued. Online, the local check is skipped.
				if (!Utils.isNetworkAvailable(getActivity())) {
					if (mCampaign.getTransactionType() == SCampaign.TransactionType.TRANSACTIONAL) {
						Utils.showNoInternetAlert(getActivity());
						return;
					}

					boolean valid = getClientDataManager().isRedemptionCodeValid(
							getActivity(), mCoupon.getId(), code);

					if (!valid) {
						mRedemptionCodeEditText.setError(Constants.Defaults.EM_INVALID_REDEEMPTION_CODE
								.getValue(getActivity(), "Invalid code"));
						mRedemptionCodeEditText.requestFocus();
						return;
					}

				}
				// The current time is sent as the redemption time.
				mRedeemCouponTask = getClientDataManager().requestRedeemCoupon(getActivity(),
						mCoupon.getId(), code, new Date(), this);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			EasyTracker.getTracker().sendView(
					"Redeem Coupon Screen");
		} catch (Exception e) {
		}
	}

	@Override
	public void onStartRequest() {
		showLoadingView();
	}

	@Override
	public void onCompleteRequest(SRequest.Response response) {
		// Cleared first so a failed attempt can be retried.
		mRedeemCouponTask = null;
		hideLoadingView();
		if ((response != null) && response.success) {
			// On success the home screen opens on My Coupons with INTENT_PARAM_COUPON_TYPE set to
			// true.
			getActivity().finish();
			Bundle b = new Bundle();
			b.putBoolean("INTENT_PARAM_COUPON_TYPE", true);
			MimelorHomeActivity.fireHomeScreenIntent(
					getActivity(), Constants.MenuType.MY_COUPONS, b);
		} else {
			Utils.showAlertDialog(getActivity(), response);
		}
	}
}
