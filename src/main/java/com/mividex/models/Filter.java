/*
 * API model of a named filter with its URL and a list of nested sub-filters.
 */
package com.mividex.models;

import java.util.ArrayList;

public class Filter extends ApiObject  {
		
	private static final long serialVersionUID = 8861352069777789361L;
	public String name; 
	public String id_string; 
	public String url;
	public ArrayList<Filter> filters;
}
