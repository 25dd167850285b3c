/*
 * Checkbox form element; its state is the checked flag, false by default, beside the inherited
 * fields.
 */
package com.mividex.models;

import java.io.Serializable;

public class FormCheckbox extends FormObject implements Serializable {
	private static final long serialVersionUID = 15511L;
	public static final String TYPE = "checkbox";
	public boolean checked = false;
	
	private final static String TAG = "checkbox"; 
}
