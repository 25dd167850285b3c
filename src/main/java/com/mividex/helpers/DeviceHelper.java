package com.mividex.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DeviceHelper {
    private static final String TAG = "DeviceHelper";

    // A tablet is a device with an xlarge screen layout or a smallest
    // screen width of at least 600 dp.
    public static boolean isTablet(Context c) {
        boolean tablet      = false;
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;

        // Before Honeycomb this always returns false.
        if(currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
            Configuration config = c.getResources().getConfiguration();
            try {
                // Both lookups use reflection. Any exception, such as a missing method or field,
                // leaves the result false.
                Method mIsLayoutSizeAtLeast = config.getClass().getMethod("isLayoutSizeAtLeast", int.class);
                Boolean result = (Boolean) mIsLayoutSizeAtLeast.invoke(config, Configuration.SCREENLAYOUT_SIZE_XLARGE);

                if(!result) {
                    // Fall back to the smallest screen width, looked up by reflection
                    Field mSmallestScreenWidthDp = config.getClass().getDeclaredField("smallestScreenWidthDp");
                    // A smallest width of 600 dp counts as a tablet, and 599 dp does not.
                    result =  mSmallestScreenWidthDp.getInt(config) >= 600  ? true : false;
                }

                tablet = result;
            } catch (Exception e) {}
        }

        return tablet;
    }
}
