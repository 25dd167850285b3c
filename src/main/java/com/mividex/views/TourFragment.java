/*
 * One page of a three-step tour, showing the title, description and image found at index in the
 * parallel resource arrays. init reads the index from the INDEX_KEY argument once the activity is
 * created. The back button is shown on every page after the first.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.DeviceHelper;

public class TourFragment extends Fragment {
	private static final String TAG = "TourFragment";
	
	// keys
	public static final String INDEX_KEY = "INDEX_KEY";
	
	/**
	 * Stays -1 until the arguments give a position; while it is -1, init leaves the views
	 * unfilled.
	 */
	public int index;
	
	/**
	 * These four arrays are read with the same index, so they must keep the same length and order.
	 */
	public static final int[] TOUR_TITLES = {
		R.string.tour1_title,
		R.string.tour2_title,
		R.string.tour3_title,
	};
	
	public static final int[] TOUR_DESC = {
		R.string.tour1_desc,
		R.string.tour2_desc,
		R.string.tour3_desc,
	};
	
	public static final int[] TOUR_IMGS = {
		R.drawable.tour1,
		R.drawable.tour2,
		R.drawable.tour3,
	};
	
	public static final int[] TOUR_IMGS_TABLET = {
		R.drawable.tour1_tablet,
		R.drawable.tour2_tablet,
		R.drawable.tour3_tablet,
	};
	
	protected TextView mTitle;
	protected TextView mDesc;
	protected ImageView mImage;
	protected ImageButton mFor;
	protected ImageButton mBack;
	
	public TourFragment() {
        index = -1;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps index across configuration changes, so onCreateView can
		// show the back button before init runs again.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_tour, container, false);
		
		mTitle = (TextView)view.findViewById(R.id.title);
		mDesc = (TextView)view.findViewById(R.id.desc);
		mImage = (ImageView)view.findViewById(R.id.imageView);
		mFor = (ImageButton)view.findViewById(R.id.forward);
		mBack = (ImageButton)view.findViewById(R.id.backward);
		
		if(index > 0 && mBack != null) {
			mBack.setVisibility(View.VISIBLE);
		}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}
	
	protected void init() {
		// init title and text and button
		Bundle args = getArguments();
		if (args != null && args.containsKey(INDEX_KEY)) {
			index = args.getInt(INDEX_KEY);
		}
		
		// Guards against the -1 default when no INDEX_KEY argument was given.
		if(index >= 0) {
			if(mTitle != null)
				mTitle.setText(getResources().getString(TOUR_TITLES[index]));
			
			if(mDesc != null)
				mDesc.setText(getResources().getString(TOUR_DESC[index]));
			
			if(mImage != null) {
				// Tablets get the separate tablet image at the same position.
				if(DeviceHelper.isTablet(getActivity())) {
					mImage.setImageDrawable(getResources().getDrawable(TOUR_IMGS_TABLET[index]));
				} else {
					mImage.setImageDrawable(getResources().getDrawable(TOUR_IMGS[index]));
				}
			}
			
			if(index > 0 && mBack != null) {
				mBack.setVisibility(View.VISIBLE);
			}
		}
	}
}
