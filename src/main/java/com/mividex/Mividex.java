package com.mividex;

import android.app.Application;

import com.mividex.controllers.StartupController;
import com.mividex.helpers.ApiHelper;

public class Mividex extends Application {
	@Override
	public void onCreate() {
		super.onCreate();	
		
		// ApiHelper reads this context, so it is set before any activity is created.
		ApiHelper.context = getBaseContext();
		// Loads the install UUID before the first ApiController reads it.
		StartupController.getInstance(this);

	}
}
