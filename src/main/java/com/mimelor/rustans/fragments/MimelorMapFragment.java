/*
 * Map fragment base that hosts a GoogleMap and draws a walking route between two points.
 * tryRouting starts a RoutingTask only when none is pending; its worker thread fetches a
 * directions Document, and on the main thread drawRoute turns it into a blue polyline and moves
 * the camera. The host activity is captured in onAttach and cleared in onDetach. A
 * "LOCATION_CHANGE_RECEIVER" local broadcast calls onChangeLocation while the fragment is started.
 */
package com.mimelor.rustans.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Watson;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.fedorvlasov.lazylist.ImageLoader;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mimelor.SClientManager;
import com.mimelor.rustans.R;
import com.mimelor.utils.GMapV2Direction;

import java.util.ArrayList;

import org.w3c.dom.Document;

/**
 * Map counterpart of MimelorFragment. It bridges native menu callbacks to the ActionBarSherlock
 * ones and can draw a walking route.
 */
public abstract class MimelorMapFragment extends SupportMapFragment implements Watson.OnCreateOptionsMenuListener,
		Watson.OnPrepareOptionsMenuListener,
		Watson.OnOptionsItemSelectedListener {

	/**
	 * Non-null only while a route request runs, which limits the fragment to one request at a
	 * time.
	 */
	RoutingTask mRoutingTask;
	/**
	 * Cached from getMap in onViewCreated; it may be null if the map was not ready, so drawRoute
	 * fetches it again.
	 */
	GoogleMap mMapView;

	/**
	 * Returns the activity saved in onAttach, or null after onDetach.
	 */
	public SherlockFragmentActivity getSherlockActivity() {
		return mActivity;
	}
	
	public SClientManager getClientDataManager() {
		return SClientManager.getInstance();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// The map is read before initialize so subclasses can use mMapView there.
		mMapView = getMap();
		initialize();
		super.onViewCreated(view, savedInstanceState); 
	}
	
	abstract void initialize();
	
	private ImageLoader mImageFetcher;
	
	public ImageLoader getImageFetcher() {
		if (mImageFetcher == null) {
			mImageFetcher = new ImageLoader (getActivity().getApplicationContext());
		}
		return mImageFetcher;
	}
	
	/**
	 * Arguments come destination first but the task takes source first; a null point or a pending
	 * task makes the call do nothing.
	 */
	void tryRouting(LatLng dest, LatLng source) {
		if (mRoutingTask == null) {
			if (dest != null) {
				if (source != null) {
						mRoutingTask = new RoutingTask(getActivity(), source, dest);
						mRoutingTask.execute((Void) null);
				}
			}
		}
	}

	public class RoutingTask extends AsyncTask<Void, Void, Boolean> {

		final LatLng startPosition;
		final LatLng endPosition;
		Document mDoc;

		public RoutingTask(Context context, LatLng startPosition, LatLng endPosition) {
			this.startPosition = startPosition;
			this.endPosition = endPosition;
		}

		/**
		 * Requests walking directions; any exception leaves mDoc null, so the result is true only
		 * when a document arrived.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			if (isCancelled()) {
				return false;
			}

			try {
				GMapV2Direction md = new GMapV2Direction();
				mDoc = md.getDocument(startPosition, endPosition, "walking");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return mDoc != null;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the field first lets a later tryRouting start again even when nothing is
			// drawn.
			mRoutingTask = null;
			if (!isCancelled()) {
				if (success) {
					if (mDoc != null) {
						drawRoute(mDoc, startPosition, endPosition);
					}
				}
			}
		}
	}
	
	/**
	 * Needs a document, a view and a ready map. Every direction point is appended in order to a
	 * 5-pixel blue line, then the camera jumps to the destination at zoom 16.
	 */
	void drawRoute(Document doc, LatLng startPosition, LatLng endPosition) {
		if (doc != null && getView() != null) {
			if (getMap() != null) {
			    if (mMapView == null) {
			    	mMapView = getMap();
			    }
				try {
			    	GMapV2Direction md = new GMapV2Direction();
				    ArrayList<LatLng> directionPoint = md.getDirection(doc);
				    PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.BLUE);
				    
				    for(int i = 0 ; i < directionPoint.size() ; i++) {          
				        rectLine.add(directionPoint.get(i));
				    }
				    mMapView.addPolyline(rectLine);
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(endPosition, 16);
					mMapView.moveCamera(cameraUpdate);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling with interruption makes the isCancelled check in onPostExecute skip drawing.
		if (mRoutingTask != null) {
			mRoutingTask.cancel(true);
			mRoutingTask = null;
		}
		super.onDestroy();
	}

	private SherlockFragmentActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		// Rejects any host that is not a SherlockFragmentActivity, since the menu bridge and
		// getSherlockActivity rely on its support inflater and action bar; the activity is stored
		// before super.onAttach.
		if (!(activity instanceof SherlockFragmentActivity)) {
			throw new IllegalStateException(
					getClass().getSimpleName() + " must be attached to a SherlockFragmentActivity.");
		}
		mActivity = (SherlockFragmentActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		mActivity = null;
		super.onDetach();
	}

	// Watson Menu methods

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The native menu callbacks are final and wrap their arguments, so subclasses override
		// only the Sherlock overloads; this one also needs mActivity to be set.
		onCreateOptionsMenu(new MenuWrapper(menu), mActivity.getSupportMenuInflater());
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
	}

	@Override
	public final void onPrepareOptionsMenu(Menu menu) {
		onPrepareOptionsMenu(new MenuWrapper(menu));
	}

	@Override
	public void onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		return onOptionsItemSelected(new MenuItemWrapper(item));
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Returning false by default leaves item handling to the activity or other fragments.
		return false;
	}
	
	/**
	 * Hook run on resume and on each location broadcast; unlike MimelorFragment, the action bar
	 * background is not updated here.
	 */
	void onChangeLocation(){}
	
	@Override
	public void onResume() {
		try {
			onChangeLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	    super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	    // Active only between onStart and onStop, which unregisters the same receiver.
	    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mColorChangeBroadcastReceiver, new IntentFilter("LOCATION_CHANGE_RECEIVER"));
	}	

	BroadcastReceiver mColorChangeBroadcastReceiver = new BroadcastReceiver()
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        try {
	        	onChangeLocation();
			} catch (Exception e) {
				e.printStackTrace();
			}	    
	    }
	};
	
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mColorChangeBroadcastReceiver);
	}	
	
	/**
	 * Same lookup as MimelorFragment.setTitle: the custom title view first, then the action bar.
	 */
	public void setTitle(String title) {
		int titleId = R.id.actionBarTitleTextView;
		try {
			TextView acTitleTextView = (TextView) getActivity().findViewById(titleId);
			if (acTitleTextView != null) {
				acTitleTextView.setText(title);
				return;
			}
		} catch (Exception e) {
		}
		try {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		} catch (Exception e) {}
	}
}
