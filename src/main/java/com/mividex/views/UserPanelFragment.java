/*
 * Shows the signed-in account menu, loading sections from the user_sections raw resource through
 * the inherited loader. onLoadFinished keeps the sections the user may use and puts an UPGRADE
 * entry first when profile_enabled is not granted. A click is dispatched on the tapped row's view
 * tag: it opens profile, photos, videos or likes screens, shows the upgrade, or signs out and
 * returns the host to its login page.
 */
package com.mividex.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mividex.R;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.UserPanelAdapter;
import com.mividex.helpers.ApiHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Section;

import java.util.ArrayList;

public class UserPanelFragment extends BLocalListFragment {
	@SuppressWarnings("unused")
	private static final String TAG = UserPanelFragment.class.getSimpleName();

	private LoginController lc;
	
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.userpanel_loggedin, container, false);
	}
	
	/**
	 * The list and adapter are created only once, while later calls reuse them. The loader is
	 * started and the scroll position is restored from the inherited lastPosition and lastTop.
	 */
	@Override
	protected void setup() {
		mFileResource = R.raw.user_sections;
		if (mAdapter == null) {
			lc = LoginController.getInstance(getActivity().getBaseContext());
			mItems = new ArrayList<ApiObject>();
			mAdapter = new UserPanelAdapter(getActivity(), android.R.layout.simple_list_item_1, mItems);
			setListAdapter(mAdapter);
		}
		getLoaderManager().initLoader(0, null, this);
		getListView().setSelectionFromTop(lastPosition, lastTop);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = null;
		Bundle b = new Bundle();
		// The row's tag is compared with the section names used in onLoadFinished.
		if (v.getTag().equals("YOUR_PROFILE")) {
			i = ApiHelper.getIntent(Intent.ACTION_VIEW, lc.user);
			b.putString("URL_KEY", ApiHelper.urlStringForItem(lc.user));
			i.putExtras(b);
		} else if (v.getTag().equals("YOUR_PHOTOS")) {
			i = new Intent(getActivity(), BFragmentActivity.class);
			b.putString(BFragmentActivity.URL, ApiHelper.urlStringForItemPhotos(lc.user));
			i.putExtras(b);
		} else if (v.getTag().equals("YOUR_VIDEOS")) {
			i = new Intent(getActivity(), BFragmentActivity.class);
			b.putString(BFragmentActivity.URL, ApiHelper.urlStringForItemVideos(lc.user));
			i.putExtras(b);
		} else if (v.getTag().equals("YOUR_LIKES")) {
			i = new Intent(getActivity(), BLocalListFragmentActivity.class);
			i.putExtra(BLocalListFragmentActivity.LIST_FRAGMENT_KEY, R.raw.user_likes);
		} else if (v.getTag().equals("UPGRADE")) {
			if (getActivity() instanceof UserPanelActivity) {
				((UserPanelActivity)getActivity()).showUpgrade();
			}
		} else if (v.getTag().equals("SIGN_OUT")) {
			// After logout the host's setup finds the user logged out and switches to the login
			// page.
			lc.logout();
			((UserPanelActivity)getActivity()).setup();
		}
		if (i != null) {
			getActivity().startActivity(i);
		}
	}
	
	@Override
    public void onLoadFinished(Loader<ArrayList<ApiObject>> loader, ArrayList<ApiObject> data) {
        if (data != null) {
            ArrayList<ApiObject> filtered = new ArrayList<ApiObject>();
            for (ApiObject item : data) {
                if (item instanceof Section) {
                    Section s = (Section)item;
                    if (s.name.equals("YOUR_PROFILE") && lc.can("profile_enabled")) {
                        filtered.add(s);
                    } else if (s.name.equals("YOUR_PHOTOS") && lc.can("profile_enabled")) {
                        filtered.add(s);
                    } else if (s.name.equals("YOUR_VIDEOS") && lc.can("profile_enabled")) {
                        filtered.add(s);
                    } else if (s.name.equals("YOUR_LIKES")) {
                        filtered.add(s);
                    } else if (s.name.equals("SIGN_OUT")) {
                        filtered.add(s);
                    }
                }
            }
            if (!lc.can("profile_enabled")) {
                Section ss = new Section();
                ss.name = "UPGRADE";
                filtered.add(0, ss);
            }
            // The list is replaced and the adapter notified only when mItems lacks some filtered
            // item.
            if (!mItems.containsAll(filtered)) {
                mItems.clear();
                mItems.addAll(filtered);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

}
