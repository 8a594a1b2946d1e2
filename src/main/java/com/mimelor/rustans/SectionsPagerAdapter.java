/*
 * Supplies the content fragment for one menu section through a pager adapter that reports a single
 * page with an empty title. getItem picks the fragment class from the menu type given at
 * construction and adds type-specific arguments. It then merges in the caller's extras and
 * attaches the menu type to the arguments. Sign-in state from SClientManager decides whether
 * protected sections show their screen or the sign-in fragment. SIGN_OUT signs the user out and
 * broadcasts the change as a side effect of building the page.
 */
package com.mimelor.rustans;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.mimelor.SClientManager;
import com.mimelor.rustans.fragments.BrandsFragment;
import com.mimelor.rustans.fragments.ConnectWithUsFragment;
import com.mimelor.rustans.fragments.ContactUsFragment;
import com.mimelor.rustans.fragments.EditProfileFragment;
import com.mimelor.rustans.fragments.EventListingFragment;
import com.mimelor.rustans.fragments.LocationFragment;
import com.mimelor.rustans.fragments.MyCouponsFragment;
import com.mimelor.rustans.fragments.OfferDetailsFragment;
import com.mimelor.rustans.fragments.OffersListingFragment;
import com.mimelor.rustans.fragments.SettingsFragment;
import com.mimelor.rustans.fragments.SigninFragment;
import com.mimelor.rustans.fragments.StoreDirectoryFragment;
import com.mimelor.rustans.fragments.StoreFinderFragment;
import com.mimelor.rustans.fragments.ViewOnMapFragment;
import com.mimelor.rustans.fragments.WebviewFragment;
import com.mimelor.utils.Utils;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Used for sign-in checks and settings lookups; SIGN_OUT casts it to Activity, so it must be
	 * one when that type is shown.
	 */
	private Context mContext;
	protected Constants.MenuType menuType;
	/**
	 * Merged into each page's arguments after the per-type values, so its keys win; an extras
	 * SLEEP_TIME of 500 replaces the 280 set below.
	 */
	protected Bundle extras;

	public SectionsPagerAdapter(Context context, FragmentManager fm, final Constants.MenuType menuType, Bundle extras) {
		super(fm);
		mContext = context;
		this.menuType = menuType;
		this.extras = extras;
	}

	public Constants.MenuType getMenuType() {
		return menuType;
	}

	@Override
	public Fragment getItem(int position) {
		// The single page shows the fragment belonging to the selected menu type.
		Fragment fragment = null;
		Bundle args = new Bundle();
		// position is ignored since getCount is 1; only menuType decides the page.
		switch (menuType) {
		case LOCATION:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			break;
		case CATEGORIES:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			break;
		case PROMOTIONS:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			break;
		case FEATURED:
			args.putInt("SLEEP_TIME", 280);
			fragment = new OfferDetailsFragment();
			break;
		case OFFERS:
			args.putBoolean("INTENT_PARAM_NEAR_BY_MODE", true);
			args.putInt("SLEEP_TIME", 280);
			fragment = new OffersListingFragment();
			break;
		case MY_COUPONS:
			// A signed-out user gets the sign-in screen, with the requested type also attached
			// under PENDING_REQUESTED_MENUTYPE.
			if(SClientManager.getInstance().isSignedIn(mContext)){
				args.putInt("SLEEP_TIME", 280);
				fragment = new MyCouponsFragment();
			}else{
				fragment = new SigninFragment();
				menuType.attachTo(args, "PENDING_REQUESTED_MENUTYPE");
			}
			break;
		case STORE_FINDER:
			fragment = new StoreFinderFragment();
			break;
		case STORE_DIRECTORY:
			args.putInt("SLEEP_TIME", 280);
			fragment = new StoreDirectoryFragment();
			break;
		case WHATS_ON:
			args.putInt("SLEEP_TIME", 280);
			fragment = new EventListingFragment();
			break;
		case BRANDS:
			args.putInt("SLEEP_TIME", 280);
			fragment = new BrandsFragment();
			break;
		case VIEW_ON_MAP:
			fragment = new ViewOnMapFragment();
			break;
		case CONCIERGE:
			// A static flag on MimelorHomeActivity chooses the location-selection screen over the
			// plain location screen.
			if(MimelorHomeActivity.selectLocationToViewDetail){
				fragment = new LocationSelectFragment();
				args.putBoolean("selectLocationToViewDetail", true);
			} else {
				fragment = new LocationFragment();
			}
			break;
		case CLUB_313_MEMBERS:
			fragment = new WebviewFragment();
			args.putString("weburl", "http://www.members-club.example/");
			break;
		case SETTINGS:
			if(SClientManager.getInstance().isSignedIn(mContext)){
				fragment = new SettingsFragment();
			}else{
				fragment = new SigninFragment();
			}
			break;
		case SIGN_IN:
			if(SClientManager.getInstance().isSignedIn(mContext)){
				fragment = new EditProfileFragment();
			}else{
				fragment = new SigninFragment();
			}
			break;
		case SIGN_OUT:
			// Signing out happens whenever this page is built, and the broadcast needs mContext to
			// be an Activity.
			SClientManager.getInstance().signOut(mContext);
			Utils.broadcastLoginStateChanged((Activity) mContext);
			fragment = new SigninFragment();
			break;
		case CONTACT_US:
			fragment = new ContactUsFragment();
			break;
		case CONNECT_WITH_US:
			fragment = new ConnectWithUsFragment();
			break;
		case FAQS:
			fragment = new WebviewFragment();
			// The FAQ page loads the URL read from Constants.Defaults with this context.
			String url = Constants.Defaults.FAQS_URL.getValue(mContext);
			args.putString("weburl", url);
			break;
		// Unlisted types leave fragment null, and it later becomes a bare Fragment with no
		// arguments set.
		default:
		}
		if(extras != null){
			args.putAll(extras);
		}
		// Every page's arguments carry the menu type, written after the extras merge.
		menuType.attachTo(args,null);
		if(fragment!=null) {
			fragment.setArguments(args);
		}else{
			fragment = new Fragment();
		}
		return fragment;
	}

	@Override
	public int getCount() {
		// Show total pages.
		return 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}


}
