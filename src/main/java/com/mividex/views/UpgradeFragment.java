/*
 * Shows an upgrade prompt whose message comes from the arguments. Its two buttons call the host
 * activity, which must be a UserPanelActivity: one starts the upgrade and the other cancels.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mividex.R;

public class UpgradeFragment extends Fragment {

    protected static final String TAG = "UpgradeFragment";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is retained across configuration changes instead of being recreated.
		setRetainInstance(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.userpanel_upgrade, container, false);
        
        // This default applies only when there are no arguments at all. When arguments exist,
        // Bundle.getInt returns 0 if the key is missing.
        int msg = R.string.upgrade_all;

        Bundle args = getArguments();
        if(args != null) {
            msg = args.getInt(UserPanelActivity.UPGRADE_MESSAGE_RESOURCE);
        }
        
        TextView upgradeMessage = (TextView)view.findViewById(R.id.upgradeMessage);
        upgradeMessage.setText(msg);
        
        TextView upgrade = (TextView)view.findViewById(R.id.upgradeButton);
        upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((UserPanelActivity)getActivity()).doUpgrade();
			}
		});
        
        TextView cancel = (TextView)view.findViewById(R.id.cancelField);
        cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((UserPanelActivity)getActivity()).cancel();
			}
		});
        
		return view;
	}
}
