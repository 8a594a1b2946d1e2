/*
 * Shows one saved or purchased coupon, chosen by the int "COUPON_ID" in the fragment arguments.
 * initializeView sizes the images from the screen width and wires the right menu button to the My
 * Coupons screen, and loadView then looks up the coupon, its campaign and its merchant through the
 * client data manager. The activity is finished when the id, coupon or campaign is missing, while
 * a missing merchant only leaves the title unset. The campaign's transaction type decides which of
 * the two text setups fills the views, and onStart and onStop show and hide the action bar logo
 * while the fragment is visible.
 */
package com.mimelor.rustans.fragments;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.model.SCampaign;
import com.mimelor.model.SCoupon;
import com.mimelor.model.SMerchant;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.rustans.MimelorHomeActivity;
import com.mimelor.utils.Utils;

public class DownloadedCouponFragment extends MimelorFragment {

	TextView mTitleTextView;
	ImageView mCampaignImageView;
	TextView mDescTextView;
	TextView mEmailTextView;
	TextView mCouponCodeTextView;
	TextView mPromoCodeTextView;
	TextView mPayeeNoteTextView;
	TextView mSecondStepTextView;
	ImageView mBarCodeImageView;
	
	public DownloadedCouponFragment() {
		super(R.layout.downloaded_coupon);
	}

	@Override
	void initializeView() {
		try {
			getView().getRootView().setBackgroundColor(getResources().getColor(R.color.asia_malls_general_bg));
		} catch (Exception e) {}
		
		mTitleTextView = (TextView)getView().findViewById(R.id.titleTextView);
		mCampaignImageView = (ImageView)getView().findViewById(R.id.offerImageView);
		mDescTextView = (TextView)getView().findViewById(R.id.descTextView);
		mEmailTextView = (TextView)getView().findViewById(R.id.emailTextView);
		mCouponCodeTextView= (TextView)getView().findViewById(R.id.couponCodeTextView);
		mPromoCodeTextView = (TextView)getView().findViewById(R.id.promoCodeTextView);
		mPayeeNoteTextView = (TextView)getView().findViewById(R.id.payeeNoteTextView);
		mSecondStepTextView = (TextView)getView().findViewById(R.id.secondStepTextView);
		mBarCodeImageView = (ImageView)getView().findViewById(R.id.iv_barcode);
		
		// set campaign and barcode image sizes
		try {
			Point p = Utils.getScreenSize(getActivity());
			
			// The campaign image gets half the screen width and is 1.3 times as tall; on a 1080px
			// wide screen that is 540 by 702.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(p.x / 2, (int)((p.x / 2) * 1.3));
			mCampaignImageView.setLayoutParams(params);
			
			// The barcode gets 66% of the screen width and a height of 25% of it; at 1080px that
			// is 712 by 270, with the cast dropping the fraction of 712.8.
			params = new LinearLayout.LayoutParams((int)(p.x * 0.66), (int)(p.x * 0.25));
			mBarCodeImageView.setLayoutParams(params);
		} catch (Exception e1) {}

		if (getActivity() instanceof MimelorFragmentActivity) {
			((MimelorFragmentActivity)getActivity()).setOnClickRightMenu(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle b = new Bundle();
					// Passes false under "INTENT_PARAM_COUPON_TYPE" when opening My Coupons.
					b.putBoolean("INTENT_PARAM_COUPON_TYPE", false);
					MimelorHomeActivity.fireHomeScreenIntent(getActivity(), Constants.MenuType.MY_COUPONS, b);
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
		if (getArguments() != null && getArguments().containsKey("COUPON_ID")) {			
			Integer couponId = getArguments().getInt("COUPON_ID");
			SCoupon coupon = getClientDataManager().getCouponById(getActivity(), couponId);
			
			// The coupon id is logged so that a failed lookup can be traced.
			if (coupon == null) {
				getActivity().finish();
				System.out.println("downloaded coupon loadview finish - coupon = null for couponid = " + couponId);
			} else {
				SCampaign campaign = getClientDataManager().getCampaignById(getActivity(), coupon.getCampaignId());
				if (campaign == null) {
					getActivity().finish();
					System.out.println("downloaded coupon loadview finish - campaign = null");
					return;
				}
				
				SMerchant merchant = getClientDataManager().getMerchantById(getActivity(), campaign.getMerchantId());
				if (merchant != null) {
					setTitle(merchant.getName());
				}
				
				// Only the first campaign image is shown, requested at 160dp square.
				if (campaign.getImages().length > 0) {
					getImageFetcher().DisplayImage(campaign.getImages()[0], mCampaignImageView, Utils.convertDpToPixel(160, getActivity()), Utils.convertDpToPixel(160, getActivity()));
				}
				
				SCampaign.TransactionType type = campaign.getTransactionType();
				// A null transaction type calls neither setter, so the text views keep whatever
				// the layout gives them.
				if (type != null) {
					if (type == SCampaign.TransactionType.TRANSACTIONAL) {
						// The coupon id itself is shown as the coupon code, and the stored
						// username fills the email field.
						setForPurchased(couponId.toString(), campaign.getPromoCode(), getClientDataManager().getUsername(getActivity()));
					} else {
						setForDownloaded(couponId.toString(), campaign.getPromoCode());
					}
				}
				
				// Without a barcode image the barcode view is removed from layout with GONE rather
				// than left blank.
				if (campaign.getBarCodeImage() != null) {
					try {
						Point p = Utils.getScreenSize(getActivity());
						getImageFetcher().DisplayImage(campaign.getBarCodeImage(), mBarCodeImageView, (int)(p.x * 0.66), (int)(p.x * 0.66));
					} catch (Exception e1) {}
				} else {
					mBarCodeImageView.setVisibility(View.GONE);
				}
			}
		} else {
			getActivity().finish();
			System.out.println("downloaded coupon loadview finish - couponId = null");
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
	
	/**
	 * Hides the email and payee note views, which setForPurchased shows or fills instead.
	 */
	public void setForDownloaded(String couponCode, String promoCode) {
		mTitleTextView.setText("VOUCHER");
		mDescTextView.setText(R.string.coupon_saved_text);
		mEmailTextView.setVisibility(View.GONE);
		mCouponCodeTextView.setText(couponCode);
		mPromoCodeTextView.setText(promoCode);
		mPayeeNoteTextView.setVisibility(View.GONE);
		mSecondStepTextView.setText(R.string.present_downloaded_coupon_text);
	}

	public void setForPurchased(String couponCode, String promoCode, String email) {
		mTitleTextView.setText("Purchase Success!");
		mDescTextView.setText(R.string.coupon_receipt_text);
		mEmailTextView.setText(email);
		mCouponCodeTextView.setText(couponCode);
		mPromoCodeTextView.setText(promoCode);
		mPayeeNoteTextView.setVisibility(View.VISIBLE);
		mSecondStepTextView.setText(R.string.present_paid_coupon_text);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Only activities of type MimelorFragmentActivity have the logo toggle; onStop turns it
		// back off, so the two calls stay paired.
		if (getActivity() instanceof MimelorFragmentActivity) {
			((MimelorFragmentActivity)getActivity()).setActionBarRustansLogoVisibility(true);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		if (getActivity() instanceof MimelorFragmentActivity) {
			((MimelorFragmentActivity)getActivity()).setActionBarRustansLogoVisibility(false);
		}
	}

}
