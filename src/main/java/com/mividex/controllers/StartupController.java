/*
 * A singleton that fetches the startup beacon from the API, stores the values it carries in shared
 * preferences, and tells listeners when the sections URL changed or an error occurred. pingBeacon
 * remembers the current sections URL and starts ApiTask. ApiTask downloads and parses the beacon
 * off the main thread, and its onPostExecute reports an error or calls postBeacon, which compares
 * the old and new URLs. deadReckoning pings again and forces a section reload when the given
 * beacon version differs from the stored one.
 */
package com.mividex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.UUID;

public class StartupController {
	public interface StartupListener {
		void onStartupError(BError error);
		void shouldAlert(String title, String text, String url, boolean cancelable);
		void onSectionsVersionChanged();
	}
	
	public static final String SECTIONS_VERSION_CHANGED = "com.mividex.controllers.StartupController.SECTIONS_VERSION_CHANGED";
	
	private static StartupController sInstance;
	
	protected ObjectMapper mMapper = new ObjectMapper();
	
	private static final String TAG = "StartupController";
	private static final String MOTD = "Synchronizing with Mividex mothership!";
	private static final String FIRST_RUN_KEY = "com.mividex.controllers.StartupController.FIRST_RUN_KEY";
	private static final String LAST_TIME_KEY = "com.mividex.controllers.StartupController.LAST_TIME_KEY";
	private static final String UUID_KEY = "StartupController.UUID_KEY";
	
	public String alertTitle, alertText, alertUrl;
	public boolean alertCancelable = true;
	public String uuidString;
	public Date lastTime;
	public String version;
	private String previousSectionsVersion;
	public Context context;
	public String sectionsUrl;
	private final ArrayList<StartupListener> startupListeners;

	/**
	 * Set by deadReckoning so the next postBeacon notifies listeners even if the URL did not
	 * change. postBeacon then clears it.
	 */
	public boolean shouldReloadSections;
	
	/**
	 * With no context, getSharedPreferences returns null, so steps that use preferences are
	 * skipped and uuidString stays null.
	 */
	private StartupController() {
		startupListeners = new ArrayList<StartupController.StartupListener>();
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	private StartupController(Context c) {
		startupListeners = new ArrayList<StartupController.StartupListener>();
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		context = c;
		
		// With no stored time, the value defaults to now.
		lastTime = new Date(getSharedPreferences().getLong(LAST_TIME_KEY, new Date().getTime()));
		sectionsUrl = getSharedPreferences().getString("sections_url", null);
		
		//load uuid
		uuidString = getSharedPreferences().getString(UUID_KEY, null);
		// The UUID is made once and saved, so it stays the same across launches.
		if (uuidString==null) {
			uuidString=UUID.randomUUID().toString();
			getSharedPreferences().edit().putString(UUID_KEY, uuidString).commit();
		}
	}
	
	
	/**
	 * If this is the first call, the instance has no context. A later getInstance(c) only sets the
	 * context and does not load the saved values.
	 */
	public static StartupController getInstance() {
		if (sInstance == null) {
	        sInstance = new StartupController();
	    }
		return sInstance;
	}
	
	public static StartupController getInstance(Context c) {
		if (sInstance == null) {
	        sInstance = new StartupController(c);
	    } else {
	    	sInstance.context = c;
	    }
		return sInstance;
	}
	
	/**
	 * Without a context, a fixed name replaces the app version. Both forms end with a part such as
	 * "(android; Android 30; en_US)" when the SDK level is 30.
	 */
	public String getUserAgentString()
	{
		String platform = "android";
		String os = "Android";
		
		if (context != null) 
			return "Mividex " + context.getResources().getString(R.string.app_version) + " " + "(" + platform + "; "+os + " " + Build.VERSION.SDK_INT + "; en_US)";
		else
			return "Mividex for Android" + " " + "(" + platform + "; "+os + " " + Build.VERSION.SDK_INT + "; en_US)";
		
	}
	public void pingBeacon()
	{
		Log.i(TAG, MOTD+" "+ version +", "+sectionsUrl+", "+ uuidString+", "+lastTime);
		
		// The current URL is saved before the request so postBeacon can tell whether the beacon
		// changed it.
		previousSectionsVersion = sectionsUrl;
		
		new ApiTask().execute(ApiHelper.getUrl("init/beacon"));
	}
	
	public void postBeacon(String s) {

		// Listeners are told when a reload is forced, when either URL is null, or when the two
		// differ. For example, a first ping with no stored URL always notifies.
		if (shouldReloadSections || previousSectionsVersion == null || sectionsUrl == null || !previousSectionsVersion.equals(sectionsUrl)) {
			for (StartupListener l : startupListeners) {
				l.onSectionsVersionChanged();
			}
		}
	    
	    if (shouldReloadSections) {
	    	shouldReloadSections = false;
	    }
	}
	
	public void postError (BError error) {
		for (StartupListener l : startupListeners) {
			l.onStartupError(error);
		}
	}
	
	public void addStartupListener(StartupListener l) {
		startupListeners.add(l);
	}
	
	public void removeStartupListener(StartupListener l) {
		startupListeners.remove(l);
	}
	
	private SharedPreferences getSharedPreferences()
	{
		return context!=null ? context.getSharedPreferences("com.mividex.helpers.ApiHelper.API_PREFS_KEY", Context.MODE_PRIVATE) : null;
		
	}
	
	@SuppressWarnings({ "rawtypes"})
	private void parseBeacon (LinkedHashMap<?, ?> data) {
		if (getSharedPreferences()!=null && data!=null)
		{		
			if (data.containsKey("article_css") && data.get("article_css")!=null && data.get("article_css") instanceof String)
				getSharedPreferences().edit().putString("article_css", (String) data.get("article_css")).commit();	
			
			if (data.containsKey("facebook_permissions") && data.get("facebook_permissions")!=null && data.get("facebook_permissions") instanceof String)
				getSharedPreferences().edit().putString("facebook_permissions", (String) data.get("facebook_permissions")).commit();	
			
			if (data.containsKey("sections_url") && data.get("sections_url") instanceof String) {
				sectionsUrl = (String) data.get("sections_url");
				if (sectionsUrl!=null)
					getSharedPreferences().edit().putString("sections_url", sectionsUrl).commit();	
				else
					getSharedPreferences().edit().remove("sections_url").commit();	
			}
			
			lastTime = new Date();
			getSharedPreferences().edit().putLong(LAST_TIME_KEY, lastTime.getTime()).commit();
		}
	}
	
	/**
	 * Returns true once: the first call turns off the stored flag, and later calls return false.
	 * Without a context it returns false.
	 */
	public boolean isFirstRun()
	{
		boolean ret=false;
		if (getSharedPreferences()!=null) {
			ret=getSharedPreferences().getBoolean(FIRST_RUN_KEY, true);
			if (ret==true) {
				getSharedPreferences().edit().putBoolean(FIRST_RUN_KEY, false).commit();	
			}
		}
		return ret;
	}
	
	public void deadReckoning(String beaconVersion)
	{
		String thisBeaconVersion=null;
		if (getSharedPreferences()!=null)
			thisBeaconVersion = getSharedPreferences().getString("Mividex-Beacon-Version", null);
		
		// The comparison ignores case. With no stored version, the first call always pings. The
		// new version is stored, given a context, so the same version does not ping again.
		if (thisBeaconVersion==null || !thisBeaconVersion.equalsIgnoreCase(beaconVersion))
		{
			//call pingBeacon again
			pingBeacon();
			
			// This is set after the ping starts, but before its onPostExecute runs on this thread,
			// so postBeacon still sees it.
			shouldReloadSections=true;
			
			//set beacon version
			if (getSharedPreferences()!=null)
				getSharedPreferences().edit().putString("Mividex-Beacon-Version", beaconVersion).commit();	
		}
	}
	
	@SuppressWarnings("rawtypes")
	private class ApiTask extends AsyncTask<String, Void, String> {
		public String url;
		public BError error;
		
		@Override
		protected String doInBackground(String... params) {
			ApiController api = new ApiController(context);
			String result = null;
			for (int i = 0; i < params.length; i++) {
				url = params[i];
				error = null;
				
				result = api.dataFor(url, null, null);
				
				error = api.error;
				
				if (result != null) {
					try {
						LinkedHashMap<?, ?> beaconData = mMapper.readValue(result, LinkedHashMap.class);
						
						parseBeacon(beaconData);
						
					} catch (JsonProcessingException e) {
						e.printStackTrace();
						error = ErrorController.serverError();
					} catch (IOException e) {
						e.printStackTrace();
						error = ErrorController.serverError();
					} 
				}
				break;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// An error takes priority. postBeacon runs only for the beacon URL with a non-null
			// result.
			if (error != null) {
				postError(error);
			} else if (url.equals(ApiHelper.getUrl("init/beacon")) && result !=null) {
				postBeacon(result);
			}
			
		}
	}
	


}
