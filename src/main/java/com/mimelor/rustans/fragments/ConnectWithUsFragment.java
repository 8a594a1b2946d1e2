/*
 * Shows a list of contact links parsed from a JSON array string held in the CONNECT_WITH_US
 * default. initializeView turns that string into SConnectWithUs items with Gson and either fills
 * the list or calls setViewVisible(false) when there are none. Each row shows a title and an image
 * loaded at 50dp square, and tapping a row with a URL opens WebviewFragment with that URL and an
 * isConnectWithUs flag set.
 */
package com.mimelor.rustans.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.google.gson.Gson;
import com.mimelor.rustans.Constants;
import com.mimelor.rustans.R;
import com.mimelor.rustans.MimelorFragmentActivity;
import com.mimelor.utils.Utils;
import com.mimelor.utils.model.SConnectWithUs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConnectWithUsFragment extends MimelorFragment implements android.widget.AdapterView.OnItemClickListener{
	
	/**
	 * Rows read mImageLoader from the outer fragment, so initializeView creates it before the list
	 * is given this adapter.
	 */
	class Adapter extends ArrayAdapter<SConnectWithUs>{

		public Adapter(Context context, int resource, int textViewResourceId, List<SConnectWithUs> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base class first binds the item's toString text to textViewResourceId; that text
			// is then replaced with the title below.
			View view = super.getView(position, convertView, parent);
			
			TextView textView = (TextView) view.findViewById(R.id.textView);
			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			
			SConnectWithUs item = getItem(position);
			
			// The image is only loaded when the text view was found and the item is not null.
			if (textView != null && item!=null) {
				textView.setText(item.getTitle());

				mImageLoader.DisplayImage(item.getImage(), imageView,
						Utils.convertDpToPixel(50, getActivity()),
						Utils.convertDpToPixel(50, getActivity()));
				
			}
			
			return view;
		}
	}
	
	Adapter mAdapter;
	ImageLoader mImageLoader;
	ListView mListView;
	
	public ConnectWithUsFragment() {
		super(R.layout.connect_with_us);
	}

	@Override
	void initializeView() {
		mImageLoader = new ImageLoader(getActivity());
		mListView = (ListView)getView().findViewById(R.id.connectWithUslistView);
		
		final String strConnectWithUs = Constants.Defaults.CONNECT_WITH_US.getValue(getActivity());

		Log.i("CONNECT_WITH_US" , "CONNECT_WITH_US = " + strConnectWithUs );

		final Gson gson = new Gson();
		// The stored string must be a JSON array whose elements map onto SConnectWithUs fields.
		final SConnectWithUs[] sConnectWithUs = gson.fromJson(strConnectWithUs, SConnectWithUs[].class);
		final ArrayList<SConnectWithUs> array = new ArrayList<SConnectWithUs>(Arrays.asList(sConnectWithUs));

        // On an empty list no adapter or click listener is set, so the list stays blank.
        if (array.size() > 0) {
            setViewVisible(true);

	        mAdapter = new Adapter(getActivity(), R.layout.connect_with_us_row, R.id.textView, array);
	        mListView.setAdapter(mAdapter);
	        mListView.setOnItemClickListener(this);
        } else {
            setViewVisible(false);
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
	boolean shouldLoadDatabaseIfRequired() {
		return false;
	}

	@Override
	void loadContentInBackground() {
		
	}
	
	@Override
	void loadView() {
		
	}

	@Override
	void refreshView() {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String url = mAdapter.getItem(position).getUrl();
		// Rows with no URL do nothing when tapped.
		if(url!=null){
			Bundle argu = new Bundle();
			argu.putString("weburl", url);
			argu.putBoolean("isConnectWithUs", true);
			MimelorFragmentActivity.fireFragmentIntent(getActivity(), WebviewFragment.class, argu);
			

		}
	}

}
