/*
 * Shows one outlet on a map and lets the user get directions to it. initialize reads OUTLET_ID
 * from the arguments and closes the activity when no outlet is found. Otherwise it places a titled
 * marker on the outlet's location, centers the camera there, and adds a marker for the user's
 * stored position when that position is usable. Tapping the outlet's info window opens its offers
 * listing. The Get Direction menu item opens a destination picker for a result, and the returned
 * coordinates are passed to tryRouting.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mimelor.model.SCampaign;
import com.mimelor.model.SLocation;
import com.mimelor.model.SOutlet;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class OutletMapFragment extends MimelorMapFragment {

    SOutlet mOutlet;
    SLocation mLocation;
    /**
     * Maps each outlet marker to its outlet, so info window clicks can tell it from the user's
     * position marker, which has no entry.
     */
    HashMap<Marker, SOutlet> mHashMarkerOutlet;
    
    /**
     * Menu item id checked in onOptionsItemSelected.
     */
    static int GET_DIRECTION_MENU_ITEM_TAG  =   8987;
    /**
     * Request code that onActivityResult matches against the destination picker's result.
     */
    static int SELECTE_LOCATION_REQUEST_CODE    =   1893;
    
	void initialize(){
		
		mHashMarkerOutlet = new HashMap<Marker, SOutlet>();

	    if(getArguments() != null && getArguments().containsKey("OUTLET_ID")) {
	    	Integer outletId = getArguments().getInt("OUTLET_ID");
	    	mOutlet = getClientDataManager().getOutletById(getActivity(), outletId);
	    }
	    
	    // Without an outlet nothing can be shown, so the hosting activity is closed and setup
	    // stops.
	    if(mOutlet == null) {
	    	getActivity().finish();
	    	return;
	    }
	    
	    ArrayList<SCampaign> campaigns = getClientDataManager().getCampaignsBy(getActivity(), mOutlet.getId(), null, null, null);
	    int campaignsCount = campaigns.size();
	    
	    mLocation = getClientDataManager().getLocationById(getActivity(), mOutlet.getLocationId());

	    mMapView = getMap();
	  
        if(mMapView != null) {
        	
        	 mMapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
        		 
                 @Override
                 public void onInfoWindowClick(Marker marker) {

                	// Only the outlet marker has an entry, so clicks on the position marker do
                	// nothing. The campaign count is read again, so the listing opens only while
                	// the outlet still has offers.
                	SOutlet o = mHashMarkerOutlet.get(marker);
            		if(o != null){
                         ArrayList<SCampaign> campaigns = getClientDataManager().getCampaignsBy(getActivity(), mOutlet.getId(), null, null, null);
                	     int campaignsCount = campaigns.size();
                	     if(campaignsCount > 0){
	                         Bundle b = new Bundle(1); 
	                         b.putInt("OUTLET_ID", mOutlet.getId());
	                         MimelorFragmentActivity.fireFragmentIntent(getActivity(), OffersListingFragment.class, b);
                         }
            		}
                 }
                 
         });
        	
        	
        	// Create a marker for the outlet and add it to the map.
            LatLng dest = null;
            // A missing location or missing coordinates throw here and leave dest null, which
            // skips the marker and the camera move.
            try {
            	dest = new LatLng(mLocation.getCoordinates().getLatitude(), mLocation.getCoordinates().getLongitude());
            } catch (Exception e) {
			}
            
            if(dest != null){
	            
	            String title = null;
	            // The title reads like "Name (3 Offers)", with the singular form for 0 or 1.
	            if(campaignsCount > 1){
	            	title = mOutlet.getName() +" ("+campaignsCount+" Offers)";
	            }else{
	            	title = mOutlet.getName() +" ("+campaignsCount+" Offer)";
	            }
	            
	            Marker destMarker = mMapView.addMarker(new MarkerOptions().position(dest)
                     .title(title)
                     .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_offer_marker))
                     .snippet(Utils.getAddressAsString(getActivity(), getClientDataManager(), mOutlet.getAddress())));
	            
	            mHashMarkerOutlet.put(destMarker, mOutlet);
	            destMarker.showInfoWindow();
	
	            // Move the camera instantly to marker with a zoom of 15.
	            int zoom = 15;
	            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(dest, zoom);
	            mMapView.moveCamera(cameraUpdate);
	            
	            
	            Double lat = getClientDataManager().getLatitude();
	    	    Double lng =  getClientDataManager().getLongitude();
	    	    // Null, zero or -1 coordinates mean no usable position, so no position marker is
	    	    // added.
	    	    if(lat == null || lng == null || lat == 0 || lng == 0
	    	    		|| lat == -1 || lng == -1){
	    	    } else {
	           		 mMapView.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title("Your are here"));
	    	    }
            }
        }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
        // Shown in the action bar, with its text, when there is room.
        menu.add(0, GET_DIRECTION_MENU_ITEM_TAG, 0, "Get Direction")
            .setIcon(R.drawable.location_directions)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
 
        if (item.getItemId() == GET_DIRECTION_MENU_ITEM_TAG) {
            Bundle b = new Bundle(); 
            // The picker receives the outlet name as its endpoint.
            b.putString("endpoint", mOutlet.getName());
            MimelorFragmentActivity.fireFragmentIntentForResult(this, SelectDestinationFragment.class, b, SELECTE_LOCATION_REQUEST_CODE);
		}
        return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == SELECTE_LOCATION_REQUEST_CODE){
			System.out.println("result");
			if(resultCode == Activity.RESULT_OK){
		        LatLng dest = null;
		        LatLng start = null;
		        try {
		        	dest = new LatLng(mLocation.getCoordinates().getLatitude(), mLocation.getCoordinates().getLongitude());
		        	// Missing extras default to 0.0. A null intent or location throws, is caught,
		        	// and routing is skipped.
		        	start = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
		        } catch (Exception e) {
				}
				if(dest != null && start != null){
					tryRouting(dest, start);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
