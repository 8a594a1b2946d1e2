package com.mimelor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.mimelor.rustans.Constants.Defaults;

public class ViewUtils
{
	public enum ListHearderType
	{
		Brands, OffersListing, EventListing
	}

	public static void displayImage(String url, ImageView imageView)
	{
		new ImageLoader(imageView.getContext()).DisplayImage(url, imageView, 0, 0);
	}

	/**
	 * The share, Facebook, Twitter and follow buttons share a row: each is a square of an eighth
	 * of the screen width.
	 */
	public static void setBtnShareSize(Activity activity, ImageButton button)
	{
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		int side = metrics.widthPixels / 8;
		button.getLayoutParams().width = side;
		button.getLayoutParams().height = side;
		button.requestLayout();
	}

	/**
	 * Adds the listing's header image, named with its height-to-width ratio by the server
	 * defaults, as a header that can't be clicked. Null when the server names no image.
	 */
	public static LinearLayout addImageToListViewHeader(Activity activity, ListView listView, ListHearderType type)
	{
		Defaults image = Defaults.OFFER_LISTING_HEADER_IMAGE, ratio = Defaults.OFFER_LISTING_HEADER_RATIO;
		if (type == ListHearderType.Brands)
		{
			image = Defaults.BRAND_LISTING_HEADER_IMAGE;
			ratio = Defaults.BRAND_LISTING_HEADER_RATIO;
		}
		else if (type == ListHearderType.EventListing)
		{
			image = Defaults.EVENT_LISTING_HEADER_IMAGE;
			ratio = Defaults.EVENT_LISTING_HEADER_RATIO;
		}
		String url = image.getValue(activity, null);
		if (url == null || url.length() == 0)
			return null;
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = (int) (width * ratio.getFloatValue(activity));
		LinearLayout header = new LinearLayout(activity);
		header.setLayoutParams(new AbsListView.LayoutParams(width, height));
		ImageView imageView = new ImageView(activity);
		header.addView(imageView, new LinearLayout.LayoutParams(width, height));
		new ImageLoader(activity.getApplicationContext()).DisplayImage(url, imageView, width, height);
		listView.addHeaderView(header, null, false);
		return header;
	}

	public static void showListHeader(LinearLayout header)
	{
		if (header != null)
			header.getChildAt(0).setVisibility(View.VISIBLE);
	}

	public static void hideListHeader(LinearLayout header)
	{
		if (header != null)
			header.getChildAt(0).setVisibility(View.GONE);
	}
}
