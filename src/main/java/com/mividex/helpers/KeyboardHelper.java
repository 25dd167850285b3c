/*
 * Maps keyboard names to InputType classes: "phone_pad" gives a phone keyboard, while
 * "number_pad", null or any other name gives a number keyboard.
 */
package com.mividex.helpers;

import android.text.InputType;

public class KeyboardHelper {
	
	private static final String TAG = "KeyboardHelper";
	
	public static int inputTypeFor(String type) {
		
		if (type != null) {
			if (type.equalsIgnoreCase("number_pad")) {
				return InputType.TYPE_CLASS_NUMBER;
			} else if (type.equalsIgnoreCase("phone_pad")) {
				return InputType.TYPE_CLASS_PHONE;
			}
		}
		
		return InputType.TYPE_CLASS_NUMBER;
	}
}
