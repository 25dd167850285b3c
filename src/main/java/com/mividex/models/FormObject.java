package com.mividex.models;

import java.io.Serializable;

/**
 * Base of every form field. FormInput posts value under name; getSetValue is what the field
 * displays.
 */
public class FormObject implements Serializable {
	private static final long serialVersionUID = -308744869730113365L;
	
	public String type;
	public String label;
	public String name;
	public String value;
	
	public String getSetValue(){ // Value that is returned (is changed so item change values) 
		return value; 
	}
}
