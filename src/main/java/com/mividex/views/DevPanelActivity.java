/*
 * Developer screen for editing the API protocol, host, version, platform and secret, loaded from
 * ApiHelper. OK applies protocol and host through updateUrls, saves platform and secret to shared
 * preferences, returns the dev panel result code and flags the sections for reload. Any other
 * click only finishes. The host field clears when focused, refills a preset when left empty, and
 * typing a shortcut keyword swaps in a preset.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.mividex.R;
import com.mividex.controllers.StartupController;
import com.mividex.helpers.ApiHelper;

public class DevPanelActivity extends ActionBarActivity {

	private EditText host, protocol, version, platform, secret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devpanel);
		protocol = (EditText) findViewById(R.id.protocol);
		host = (EditText) findViewById(R.id.host);
		version = (EditText) findViewById(R.id.version);
		platform = (EditText) findViewById(R.id.platform);
		secret = (EditText) findViewById(R.id.secret);
		
		protocol.setText(ApiHelper.getProtocol());
		host.setText(ApiHelper.getHost());
		version.setText(ApiHelper.getApiVersion());
		platform.setText(ApiHelper.getPlatform());
		secret.setText(ApiHelper.getSecret());
		
		host.setOnFocusChangeListener(new DevOnFocusChangeListener());
		host.addTextChangedListener(new HostTextWatcher());
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
		
        switch (item.getItemId()) {
          case android.R.id.home:
            finish();
            result = true;
            break;
          default:
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
	}
	
	/**
	 * Identifies the button by comparing it with the views found by id; every path ends in
	 * finish().
	 */
	public void onClick(View v) {
		if (v.equals(findViewById(R.id.devPanelOk))) {
			ApiHelper.updateUrls(protocol.getText().toString(), host.getText().toString());
			// Two separate edits, each committed synchronously.
			ApiHelper.getSharedPreferences().edit().putString(ApiHelper.API_PLATFORM_KEY, platform.getText().toString()).commit();
			ApiHelper.getSharedPreferences().edit().putString(ApiHelper.API_SECRET_KEY, secret.getText().toString()).commit();
			setResult(UserPanelActivity.DEV_PANEL_ACTIVITY_RESULT_CODE);
			// Marks the startup controller so that sections are fetched again with the new
			// settings.
			StartupController.getInstance().shouldReloadSections = true;
		} else if (v.equals(findViewById(R.id.devPanelCancel))) {
		
		} 
		
		finish();
	}
	
	class DevOnFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Gaining focus clears any EditText this listener is attached to. Leaving the host
			// empty restores the https preset with the cursor at the end.
			if (hasFocus && v instanceof EditText) {
				((EditText)v).setText("");
			} else if (!hasFocus && v.equals(host) && host.getText().toString().equals("")) {
				protocol.setText("https");
				host.setText("api.glowbox.example");
				host.setSelection(host.getText().length());
			}
		}
		
	}
	
	class HostTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			// Only the exact text "dev" or "api" triggers a preset. The setText call re-enters
			// this watcher, but the new text matches neither keyword, so it does not loop.
			if (str.equals("dev")) {
				protocol.setText("http");
				host.setText("dev.glowbox.example:");
				host.setSelection(host.getText().length());
			} else if (str.equals("api")) {
				protocol.setText("https");
				host.setText("api.glowbox.example");
				host.setSelection(host.getText().length());				
			}
		}
		
	}

}
