/*
 * Shows each active location with usable coordinates as an offer marker on a map and keeps a
 * marker-to-location lookup so that tapping a marker's info window opens a dialog for that
 * location. The dialog either opens the offers listing for the location or launches a destination
 * picker for a result. The picked location is held in mSelectedLocation until onActivityResult
 * builds start and end points from it and from the returned extras, then hands them to tryRouting.
 * initialize creates the lookup the click listener reads, so it has to run before info windows can
 * be clicked.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mimelor.model.SLocation;
import com.mimelor.rustans.LocationSelectFragment;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewOnMapFragment extends MimelorMapFragment
{	
	/**
	 * Holds one entry per offer marker added in initialize; the current-position marker is never
	 * added, so clicking its info window finds no location.
	 */
	HashMap<Marker,SLocation> mHashMarkerLocation;
	/**
	 * Set when the directions button is pressed and read back in onActivityResult, because the
	 * picker's result carries only the start point.
	 */
	SLocation mSelectedLocation;
	/**
	 * Matched in onActivityResult to pick out the destination picker's result from other results
	 * passed to this fragment.
	 */
	static int SELECTE_LOCATION_REQUEST_CODE=1893;

	@Override
	void onChangeLocation() {
		setTitle(LocationSelectFragment.getCurrentLocationTitle(getActivity()));

	}
	
	@Override
	void initialize() 
	{
		try 
		{
			
			// Recreated on every initialize, so lookups for markers from an earlier call are
			// dropped.
			mHashMarkerLocation = new HashMap<Marker,SLocation>();
			mMapView=getMap();

			// With no map, all setup is skipped and the lookup stays empty.
			if(mMapView!=null)
			{
				mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() 
				{

					public void onInfoWindowClick( Marker marker) {
						final Dialog dialog = new Dialog(getActivity());
						dialog.setContentView(R.layout.custum_dialog);
						// Set dialog title
						dialog.setTitle("");

						Button getDirectionsBtn=(Button)dialog.findViewById(R.id.getDirectionsBtn);
						Button getToOffersBtn=(Button)dialog.findViewById(R.id.gettooffersBtn);

						// Null for markers without an entry, such as the current-position marker;
						// in that case no dialog is shown.
						final SLocation o=mHashMarkerLocation.get(marker);
						if(o!=null)
						{
							int campaignsCount=getClientDataManager().getCampaignsBy(getActivity(), null, null, null, o.getId() ).size();
							// Only the button's visibility depends on the count; its listener is
							// attached either way.
							if(campaignsCount==0)
							{
								getToOffersBtn.setVisibility(View.GONE);
							}
							getToOffersBtn.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									dialog.dismiss();
									// Stores this location as the current one and also passes its
									// id as LOCATION_ID to the offers listing.
									LocationSelectFragment.setCurrentLocation(getActivity(),o.getId());

									Bundle b=new Bundle(1);
									b.putInt("LOCATION_ID", o.getId());
									MimelorFragmentActivity.fireFragmentIntent(getActivity(), OffersListingFragment.class, b);
								}
							});

							getDirectionsBtn.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Saved before the picker is launched so the callback can
									// compute the route destination.
									mSelectedLocation =o;
									dialog.dismiss();
									Bundle b=new Bundle();
									b.putString("endpoint",o.getName());
									// The location name goes in as "endpoint", and the result
									// comes back to onActivityResult under this request code.
									MimelorFragmentActivity.fireFragmentIntentForResult(ViewOnMapFragment.this, SelectDestinationFragment.class, b,SELECTE_LOCATION_REQUEST_CODE);
								}

							});

							dialog.show();
						}



					}
				});

				ArrayList<SLocation> locations=getClientDataManager().getAllActiveLocations(getActivity());

				for(int i=0;i<locations.size();i++)
				{
					SLocation location=locations.get(i);

					LatLng dest;

					// Any exception while reading the coordinates, for example when they are
					// missing, skips this location instead of aborting the loop.
					try {
						dest = new LatLng(location.getCoordinates().getLatitude(), location.getCoordinates().getLongitude());
						try
						{
							System.out.println("Latitude = "+dest.latitude +"       "+"Longitude = "+dest.longitude);	
						}
						catch (Exception e) {
							continue;
						}


					} catch (Exception e) {
						continue;
					}
					// A latitude or longitude of exactly 0.0 counts as unset, and no marker is
					// added.
					if(dest!=null && dest.latitude!=0.0 && dest.longitude!=0.0)
					{
						
						String title;
						int campaignsCount=getClientDataManager().getCampaignsBy(getActivity(), null, null, null, location.getId()).size();
						// Only counts above one are plural: 3 gives "Name (3 Offers)", while 1
						// gives "Name (1 Offer)" and 0 gives "Name (0 Offer)".
						if(campaignsCount>1)
						{
							title=location.getName()+" ("+campaignsCount+" Offers)";
						}
						else
						{
							title=location.getName()+" ("+campaignsCount+" Offer)";
						}
						
						String address=Utils.getAddressAsString(getActivity(), getClientDataManager(),location.getAddress());

						Marker destMarker= mMapView.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_offer_marker))
						.position(dest)
						.title(title)
						.snippet(address));



						// Keyed by the marker returned from addMarker so the click listener can
						// map a clicked marker back to its location.
						mHashMarkerLocation.put(destMarker, location);
					}
				}

				Double lattitude=0.0;
				Double longitude=0.0; 
				
				lattitude=getClientDataManager().getLatitude();
				longitude=getClientDataManager().getLongitude();

				if(lattitude!=null && longitude!=null)
				{
					// Either coordinate being 0.0 or -1.0 is treated as an unknown position, and
					// the marker is skipped.
					if(lattitude!=0.0 && longitude!=0.0 && lattitude!=-1.0 && longitude!=-1.0)
					{
						mMapView.addMarker(new MarkerOptions()
						.position(new LatLng(lattitude,longitude))
						.title("Your are here"));		
					}
				}	

				float zoom=7;


				// Fixed initial camera position
				LatLng ll=new LatLng(14.636110, 120.987943);

				CameraUpdate cameraUpdate=CameraUpdateFactory.newLatLngZoom(ll,zoom);
				// The camera starts at this fixed point at zoom 7 whatever the markers or user
				// position are.
				mMapView.moveCamera(cameraUpdate);
			}
		} catch (Exception e) {
		}


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes skip this block and go straight to super.
		if(requestCode==SELECTE_LOCATION_REQUEST_CODE)
		{
			System.out.println("result");
			if(resultCode==Activity.RESULT_OK)
			{
				LatLng dest=null;
				LatLng start=null;
				try {

					dest = new LatLng(this.mSelectedLocation.getCoordinates().getLatitude(), this.mSelectedLocation.getCoordinates().getLongitude());

					// Missing extras fall back to 0.0; if the dest line throws, start is never
					// assigned and stays null.
					start= new LatLng(data.getDoubleExtra("latitude", 0.0), data.getDoubleExtra("longitude", 0.0));


				} catch (Exception e) {
				}
				// Routing runs only when both points were built, so a null mSelectedLocation or a
				// null data intent ends here without a route.
				if(dest!=null && start!=null)
				{
					this.tryRouting(dest, start);	
				}
			}
		}
		// Reached for every request code, handled or not.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Logs a screen view named "VIEW ON MAP" each time the fragment starts, and any
			// tracking failure is ignored.
			EasyTracker.getTracker().sendView("VIEW ON MAP");
		} catch (Exception e) {
		}
	}



}
