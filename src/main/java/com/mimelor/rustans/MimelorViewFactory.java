/*
 * Builds the app's custom views: each nested LinearLayout or RelativeLayout subclass inflates its
 * own XML layout into itself and keeps the child views it needs in fields. The directory, offer
 * and event row classes expose their children as public fields, and each offers clearContent to
 * blank them before new data is set. OutletView fills itself from an SOutlet and, when clicked,
 * opens either a directions dialog or a call intent, which requires its Context to be an Activity.
 * DetailView and MerchantDetailView limit a description to a given number of lines; DetailView
 * also toggles between collapsed and expanded text, while InfoView shows plain or HTML text with
 * link underlines removed. LoadingView consumes every touch event.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.SClientManager;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.fragments.OutletMapFragment;
import com.mimelor.rustans.fragments.StoreFinderFragment;
import com.mimelor.utils.Utils;

public class MimelorViewFactory {

	/*-------------------DIRECTORY LISTING ROW VIEW-------------------------*/

	public static class DirectoryListingRow extends LinearLayout {
		public TextView mTitleTextView;
		public TextView mDescTextView;

		public ImageView mOutletImageView;

		public LinearLayout mTagsContainer;
		public TagView mTagView;

		public Context mContext;

		public DirectoryListingRow(Context context) {
			super(context);
			init(context);
		}

		private void init(Context context) {
			mContext = context;

			// Passing true attaches the inflated layout's children to this row, so the
			// findViewById calls below search inside it.
			LayoutInflater.from(context).inflate(R.layout.store_directory_row,
					this, true);
			mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
			mDescTextView = (TextView) findViewById(R.id.outletDescTextView);

			mOutletImageView = (ImageView) findViewById(R.id.outletImageView);

			mTagsContainer = (LinearLayout) findViewById(R.id.outletTagsLinearLayout);
			mTagView = new TagView(mContext, null);
			mTagsContainer.addView(mTagView);

		}

		/**
		 * A null name makes the tag INVISIBLE rather than GONE, so the row keeps the tag's space
		 * and its layout does not shift between rows with and without a tag.
		 */
		public void setTagName(String tagName) {
			if (tagName == null) {
				mTagView.setVisibility(View.INVISIBLE);
			} else {
				mTagView.setVisibility(View.VISIBLE);
				mTagView.mTitle.setText(tagName);
			}
		}

		/**
		 * Blanks both texts, shows a transparent image and hides the tag, so nothing from earlier
		 * content remains before new values are set.
		 */
		public void clearContent() {
			mTitleTextView.setText(null);
			mDescTextView.setText(null);

			mOutletImageView.setImageResource(R.color.transparent);

			setTagName(null);
		}
	}

	/**
	 * Holds view for displaying outlets
	 */
	public static class OutletView extends LinearLayout implements
			View.OnClickListener {
		protected SOutlet mOutlet;
		protected TextView mTitleTextView;
		protected TextView mHoursTextView;
		protected TextView mAddressBtn;
		protected TextView mTelBtn;
		protected ViewGroup mTelContainer;
		protected Context mContext;

		public OutletView(Context context, SOutlet outlet) {
			super(context);
			init(context, outlet, null);
		}

		public OutletView(Context context, SOutlet outlet, Float distanceInMeters) {
			super(context);
			init(context, outlet, distanceInMeters);
		}

		/**
		 * When outlet is null the whole view is GONE and only the phone button has a listener;
		 * otherwise the title, address, hours and phone are taken from the outlet. A non-null
		 * distance is appended to the title as " (" + formatted distance + ")" only when the
		 * formatter returns non-null.
		 */
		private void init(Context context, SOutlet outlet, Float distanceInMeters) {
			mContext = context;
			mOutlet = outlet;

			LayoutInflater.from(context).inflate(R.layout.outlet_view, this,
					true);

			mTitleTextView = (TextView) findViewById(R.id.outletTitleTextView);
			mHoursTextView = (TextView) findViewById(R.id.outletHoursTextView);
			mAddressBtn = (TextView) findViewById(R.id.outletAddressBtn);
			mTelBtn = (TextView) findViewById(R.id.outletTelBtn);
			mTelBtn.setOnClickListener(this);
			mTelContainer = (ViewGroup) findViewById(R.id.outletTelContainer);

			if (outlet == null) {
				this.setVisibility(View.GONE);
			} else {
				mAddressBtn.setOnClickListener(this);

				String title = Utils.getOutletFullName(mContext, outlet);
				if (distanceInMeters != null) {
					CharSequence formatedDist = Utils
							.formatedDistanceInKm(distanceInMeters);
					if (formatedDist != null) {
						title = title + " (" + formatedDist + ")";
					}
				}

				mTitleTextView.setText(title);

				// Address
				String address = Utils.getAddressAsString(mContext,
						SClientManager.getInstance(), outlet.getAddress());
				if (address == null || address.length() > 0) {
					mAddressBtn.setText(address);
				}

				// Hours
				if (outlet.getOperationHours() != null
						&& !outlet.getOperationHours().equals("")) {
					mHoursTextView.setText(Html.fromHtml(outlet
							.getOperationHours()));
				} else {
					mHoursTextView.setVisibility(View.GONE);
				}

				// Tel
				mTelBtn.setText(null);
				// Only the first contact's phone is used. The phone container is hidden when there
				// are no contacts or that phone is null or empty, so no empty phone button is
				// shown.
				if (outlet.getContacts() != null
						&& outlet.getContacts().length > 0
						&& outlet.getContacts()[0].getPhone() != null
						&& !TextUtils.isEmpty(outlet.getContacts()[0]
								.getPhone())) {
					mTelBtn.setText(outlet.getContacts()[0].getPhone());
					mTelBtn.setOnClickListener(this);
				} else {
					mTelContainer.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onClick(View v) {

			// Both branches cast mContext to Activity, so the view must be created with an
			// Activity context for a click to work.
			if (mOutlet != null && mContext != null) {
				if (v == mAddressBtn) {
					// The dialog has two buttons, each of which starts a fragment with the outlet
					// id under "OUTLET_ID" and then dismisses the dialog: one starts
					// StoreFinderFragment, the other OutletMapFragment.
					final Dialog dialog = new Dialog(mContext);
					dialog.setContentView(R.layout.custum_dialog);
					dialog.setTitle("Directions");
					Button getDirectionsBtn = (Button) dialog
							.findViewById(R.id.getDirectionsBtn);

					getDirectionsBtn.setText("Locate the store");
					Button getToOffersBtn = (Button) dialog
							.findViewById(R.id.gettooffersBtn);
					getToOffersBtn.setText("Locate the department");

					getToOffersBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle b = new Bundle(1);
							b.putInt("OUTLET_ID", mOutlet.getId());
							MimelorFragmentActivity.fireFragmentIntent(
									(Activity) mContext,
									StoreFinderFragment.class, b);
							dialog.dismiss();
						}
					});

					getDirectionsBtn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Bundle b = new Bundle(1);
							b.putInt("OUTLET_ID", mOutlet.getId());
							MimelorFragmentActivity.fireFragmentIntent(
									(Activity) mContext,
									OutletMapFragment.class, b);
							dialog.dismiss();
						}
					});

					dialog.show();

				} else if (v == mTelBtn) {
					// The phone is read again from the first contact at click time and passed to
					// the call intent helper.
					if (mOutlet.getContacts() != null
							&& mOutlet.getContacts().length > 0) {
						Utils.fireCallIntent((Activity) mContext, mOutlet
								.getContacts()[0].getPhone());
					}
				}
			}
		}
	}



	/**
	 * Holds view for displaying a tag
	 */
	public static class TagView extends LinearLayout {

		protected TextView mTitle;

		/**
		 * A null tagName leaves the text empty; DirectoryListingRow creates its tag this way and
		 * sets the text later through mTitle.
		 */
		public TagView(Context context, String tagName) {
			super(context);
			init(context, tagName);
		}

		private void init(Context context, String tagName) {

			LayoutInflater.from(context).inflate(R.layout.tag_view, this, true);
			mTitle = (TextView) findViewById(R.id.outletTagTextView);

			mTitle.setText(null);

			if (tagName != null) {
				mTitle.setText(tagName);
			}
		}

	}

	/*--------------------------------LOADING VIEW--------------------------*/

	public static class LoadingView extends RelativeLayout {

		public LoadingView(Context context) {
			super(context);

			init(context);
		}

		private void init(Context context) {
			LayoutInflater.from(context).inflate(R.layout.loadingview, this,
					true);
		}

		/**
		 * Returning true keeps every touch from reaching the child views inflated into this
		 * layout.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {

			return true;
		}

		/**
		 * Returning true consumes each touch here, so it is not passed up to the parent views.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {

			return true;
		}

	}

	/*-------------------OFFERS LISTING ROW VIEW-------------------------*/

	public static class OffersListingRow extends LinearLayout {
		public TextView mTitleTextView;
		public TextView mDescTextView;
		public TextView mDateTextView;
		public TextView mDiscountTextView;
		public TextView mExpiredTextView;
		public TextView mDistanceTextView;

		public ImageView mOfferImageView;
		public ImageView mUsedTagImageView;

		public RelativeLayout mOfferDetailViewLayout;
		public RelativeLayout mOfferImageViewLayout;

		public Context mContext;

		public OffersListingRow(Context context) {
			super(context);
			init(context);
		}

		/**
		 * Beyond inflating, this sizes the image container in proportion to the screen width: for
		 * a width of 1080 px it becomes (int)(1080 / 4.7) = 229 px wide and (int)(1080 / 3.5) =
		 * 308 px high.
		 */
		private void init(Context context) {
			mContext = context;

			LayoutInflater.from(context).inflate(R.layout.offers_listing_row,
					this, true);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView1);
			mDescTextView = (TextView) findViewById(R.id.descriptionTextView1);
			mDateTextView = (TextView) findViewById(R.id.dateTextView1);

			mOfferImageView = (ImageView) findViewById(R.id.offerImageView);
			mOfferImageViewLayout = (RelativeLayout) findViewById(R.id.offerImageViewLayout);
			mOfferDetailViewLayout = (RelativeLayout) findViewById(R.id.offerDetailViewLayout);

			// If the context is not an Activity, the cast throws inside this try; the exception is
			// only printed and the container keeps the size given in the layout.
			try {

				Point screenSize = Utils.getScreenSize((Activity) context);
				mOfferImageViewLayout
						.setLayoutParams(new LinearLayout.LayoutParams(
								(int) (screenSize.x / 4.7),
								(int) (screenSize.x / 3.5)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			mDiscountTextView = (TextView) findViewById(R.id.offers_listing_discount_texview);
			mUsedTagImageView = (ImageView) findViewById(R.id.offerUsedTagImageView);

			mExpiredTextView = (TextView) findViewById(R.id.expiredTextView);

			mDistanceTextView = (TextView) findViewById(R.id.distanceTextView);
		}

		/**
		 * Resets text, image and visibility; discount, used tag, date and distance all become
		 * INVISIBLE, so a caller must make them visible again for items that need them.
		 */
		public void clearContent() {
			mTitleTextView.setText(null);
			mDescTextView.setText(null);
			mDateTextView.setText(null);
			mOfferImageView.setImageResource(R.color.transparent);
			mDiscountTextView.setText(null);
			mExpiredTextView.setText(null);
			setDiscountViewVisible(false);
			setUsedTagVisible(false);
			setDateVisible(false);
			mDistanceTextView.setVisibility(TextView.INVISIBLE);
		}

		public void setDiscountViewVisible(boolean visibility) {
			if (visibility) {
				mDiscountTextView.setVisibility(TextView.VISIBLE);
			} else {
				mDiscountTextView.setVisibility(TextView.INVISIBLE);
			}
		}

		public void setUsedTagVisible(boolean visibility) {
			if (visibility) {
				mUsedTagImageView.setVisibility(ImageView.VISIBLE);
			} else {
				mUsedTagImageView.setVisibility(ImageView.INVISIBLE);
			}
		}

		public void setDateVisible(boolean visibility) {
			if (visibility) {
				mDateTextView.setVisibility(TextView.VISIBLE);
			} else {
				mDateTextView.setVisibility(TextView.INVISIBLE);
			}
		}

	}
	/*-------------------EVENT LISTING ROW VIEW-------------------------*/

	public static class EventListingRow extends LinearLayout {
		public TextView mTitleTextView;
		public TextView mDescTextView;
		public TextView mDateTextView;

		public ImageView mOfferImageView;

		public Context mContext;

		public EventListingRow(Context context) {
			super(context);
			init(context);
		}

		private void init(Context context) {
			mContext = context;

			LayoutInflater.from(context).inflate(R.layout.event_listing_row,
					this, true);
			mTitleTextView = (TextView) findViewById(R.id.titleTextView1);
			mDescTextView = (TextView) findViewById(R.id.descriptionTextView1);
			mDateTextView = (TextView) findViewById(R.id.dateTextView1);

			mOfferImageView = (ImageView) findViewById(R.id.offerImageView);
		}

		/**
		 * Clears only the texts and the image; this row changes no visibility, so there is nothing
		 * else to reset.
		 */
		public void clearContent() {
			mTitleTextView.setText(null);
			mDescTextView.setText(null);
			mDateTextView.setText(null);
			mOfferImageView.setImageResource(R.color.transparent);
		}

	}

	
	/**
	 * Shows a title and an HTML description limited to the given number of lines; no click
	 * listener is set on the read-more button here.
	 */
	public static class MerchantDetailView extends LinearLayout {

		protected TextView mTitle;
		protected TextView mDescription;
		public Button mReadMoreBtn;
		int maxLines;

		public MerchantDetailView(Context context, String title,
				String description, int lines) {
			super(context);
			init(context, title, description, lines);
		}

		private void init(Context context, String title, String description,
				int lines) {
			LayoutInflater.from(context).inflate(R.layout.detail_view, this,
					true);
			this.maxLines = lines;
			mTitle = (TextView) findViewById(R.id.detailTitleTextView);

			mTitle.setVisibility(View.VISIBLE);

			mTitle.setText(null);

			if (mTitle != null && title != null) {
				mTitle.setText(title);
			}

			mReadMoreBtn = (Button) findViewById(R.id.detailReadMoreBtn);
			// Description
			mDescription = (TextView) findViewById(R.id.detailDescriptionTextView);

			mDescription.setText(null);
			// A null description hides both the description and the read-more button, leaving only
			// the title.
			if (description != null) {
				mDescription.setText(Html.fromHtml(description));
				mDescription.setMaxLines(maxLines);
			} else {
				mDescription.setVisibility(View.GONE);
				mReadMoreBtn.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * When a DetailView holds one of these, a read-more click calls it instead of toggling the
	 * description's height.
	 */
	public interface OnClickDetailViewListner {
		public void onClickReadMore();
	}
	
	/**
	 * Title plus plain-text description, collapsed to maxLines, with a read-more button that
	 * expands or collapses the text.
	 */
	public static class DetailView extends LinearLayout implements
			View.OnClickListener {

		protected TextView mTitle;
		protected TextView mDescription;
		protected Button mReadMoreBtn;
		int maxLines;

		private OnClickDetailViewListner onClickDetailViewListner;

		public DetailView(Context context, String title, String description,
				int lines) {
			super(context);
			init(context, title, description, lines);
		}

		private void init(Context context, String title, String description,
				int lines) {
			LayoutInflater.from(context).inflate(R.layout.detail_view, this,
					true);
			this.maxLines = lines;
			mTitle = (TextView) findViewById(R.id.detailTitleTextView);

			mTitle.setText(null);

			if (title != null) {
				mTitle.setText(title);
			}

			mReadMoreBtn = (Button) findViewById(R.id.detailReadMoreBtn);

			mReadMoreBtn.setOnClickListener(this);

			// Description
			mDescription = (TextView) findViewById(R.id.detailDescriptionTextView);

			mDescription.setText(null);

			if (description != null) {

				mDescription.setText(description);
			} else mDescription
			.setText("");

			// "321" marks the collapsed state, "123" the expanded one
			mDescription.setTag("321");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The line count is known only after the text has been laid out, so it is read in
				// a posted Runnable; before layout getLineCount returns 0. With maxLines 3 and
				// text that wraps to 5 lines, 5 > 3 shows the button; at 3 lines or fewer it is
				// GONE.
				mDescription.post(new Runnable() {

					@Override
					public void run() {
						int lineCount = mDescription.getLineCount();

						if (lineCount > DetailView.this.maxLines) {
							mReadMoreBtn.setVisibility(View.VISIBLE);
						} else
							mReadMoreBtn.setVisibility(View.GONE);

						// The limit is applied after counting, because a limit set first would cap
						// the count at maxLines and the button would never appear.
						mDescription.setMaxLines(maxLines);

					}
				});
			} else {
				// On older API levels the line count is not checked, so the button is always shown
				// with the text collapsed.
				mDescription.setMaxLines(maxLines);
				mReadMoreBtn.setVisibility(View.VISIBLE);
			}
		}

		public OnClickDetailViewListner getOnClickDetailView() {
			return onClickDetailViewListner;
		}

		@Override
		public void onClick(View v) {

			// A set listener takes over the click entirely, and the tag and button text stay
			// unchanged.
			if (onClickDetailViewListner != null)
				onClickDetailViewListner.onClickReadMore();
			else {
				if (mDescription.getTag().equals("321")) {
					// Expanding sets a cap of 150 lines rather than removing the limit, so any
					// text longer than that stays cut off even when expanded.
					mDescription.setMaxLines(150);
					mReadMoreBtn.setText(getResources().getString(
							R.string.read_less));
					mDescription.setTag("123");
				} else {

					mDescription.setMaxLines(maxLines);
					mReadMoreBtn.setText(getResources().getString(
							R.string.read_more));
					mDescription.setTag("321");
				}
			}

		}

	}



	/*--------------INFO VIEW -----------------------*/
	/**
	 * Holds view for information about a location
	 * 
	 */

	public static class InfoView extends LinearLayout {
		protected TextView mTitle;
		protected TextView mDescription;
		protected OnClickListener mOnClickListner;

		public InfoView(Context context, String title, String description,
				boolean isHtml, OnClickListener listener) {
			super(context);
			init(context, title, description, isHtml, listener);
		}

		/**
		 * The title is shown in title case. When isHtml is true, the description is parsed as HTML
		 * and LinkMovementMethod lets its links be tapped; otherwise it is shown as given, and a
		 * null description becomes an empty string.
		 */
		private void init(Context context, String title, String description,
				boolean isHtml, OnClickListener listener) {
			LayoutInflater.from(context).inflate(R.layout.location_info, this,
					true);
			mTitle = (TextView) findViewById(R.id.titleTextView);

			mTitle.setText(null);

			if (title != null) {
				mTitle.setText(Utils.toTitleCase(title));
			}

			// Description

			mDescription = (TextView) findViewById(R.id.descriptionTextView);

			mDescription.setText(null);

			if (isHtml) {
				mDescription.setMovementMethod(LinkMovementMethod.getInstance());
			}
			if (description != null) {
				if (isHtml) {
					mDescription.setText(Html.fromHtml(description));
				} else {
					mDescription.setText(description);
				}
			} else {
				mDescription.setText("");
			}

			// Any exception from removing underlines, such as text that cannot be cast to
			// Spannable, is ignored, and the text stays as it was set.
			try {
				stripUnderlines(mDescription);
			} catch (Exception e) {
			}
			// The listener is attached to the description only, not to the whole view or the
			// title.
			if (listener != null) {
				this.mOnClickListner = listener;
				mDescription.setOnClickListener(mOnClickListner);
			}
		}

		/**
		 * Replaces each URLSpan with a URLSpanNoUnderline over the same range and URL, so links
		 * keep working but are drawn without underlines.
		 */
		private void stripUnderlines(TextView textView) {
			Spannable s = (Spannable) textView.getText();

			URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);

			for (URLSpan span : spans) {
				// Start and end must be read before removeSpan, since the positions of a removed
				// span are no longer available.
				int start = s.getSpanStart(span);
				int end = s.getSpanEnd(span);

				s.removeSpan(span);

				span = new URLSpanNoUnderline(span.getURL());
				s.setSpan(span, start, end, 0);
			}

			// Setting the text again makes the TextView show the replacement spans.
			textView.setText(s);
		}

		public class URLSpanNoUnderline extends URLSpan {
			public URLSpanNoUnderline(String url) {
				super(url);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				// Calling super first keeps the link colour the URLSpan applies; only the
				// underline is then turned off.
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		}
	}
}
