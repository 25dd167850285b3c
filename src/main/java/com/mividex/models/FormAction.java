/*
 * Form element that triggers an action through an endpoint and view type rather than holding
 * input, so getSetValue reports no value.
 */
package com.mividex.models;

public class FormAction extends FormObject {
	public static final String TYPE = "FormAction";
	private static final long serialVersionUID = 5005923936365525462L;
	public String action;
	public String lolValue;
	public String view_type;
	public String endpoint; 
	
	@Override
	public String getSetValue(){
	    return null;
	}
}
