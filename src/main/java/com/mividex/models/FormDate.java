/*
 * Form element whose value is a month/day/year string. setValue writes that string from three
 * ints, and parseValue reads it back into the fields. getDateString re-parses the value before
 * formatting it for display.
 */
package com.mividex.models;

public class FormDate extends FormObject {
	private static final long serialVersionUID = 155248L;
	public static final String TYPE = "date";
	public int year;
	public int month;
	public int day;
	
	/**
	 * Expects at least three slash-separated parts. A part of the wrong length (a year not 4
	 * characters, or a month or day over 2) leaves its field unchanged.
	 */
	public void parseValue() {
		String[] d = value.split("/");
		if (d[2].length() == 4) {			
			this.year = Integer.valueOf(d[2]);
		}
		if (d[0].length() <= 2) {
			this.month = Integer.valueOf(d[0]);
		}
		if (d[1].length() <= 2) {
			this.day = Integer.valueOf(d[1]);
		}
	}
	
	public void setValue(int y, int m, int d) {
		this.year = y;
		this.month = m;
		this.day = d;
		
		this.value = month + "/" + day + "/" + year;
	}
	
	public String getSetValue(){
		return (value != null ? this.getDateString() : "(not set)"); 
	}
	
	public String getDateString(){
		this.parseValue();
		
		String yy = String.valueOf(this.year);
		String mm = "Jan";
		String dd = String.valueOf(this.day);
		
		switch (this.month){
		case 1:
			mm = "Jan";
			break;
		case 2:
			mm = "Feb";
			break;
		case 3:
			mm = "Mar";
			break;
		case 4:
			mm = "Apr";
			break;
		case 5:
			mm = "May";
			break;
		case 6:
			mm = "Jun";
			break;
		case 7:
			mm = "Jul";
			break;
		case 8:
			mm = "Aug";
			break;
		case 9:
			mm = "Sep";
			break;
		case 10:
			mm = "Oct";
			break;
		case 11:
			mm = "Nov";
			break;
		case 12:
			mm = "Dec";
			break;
		}
		
		// Month 3 and day 7 give "Mar 7, " followed by the year; a month outside 1 to 12 shows as
		// "Jan".
		return mm + " " + dd + ", " + yy; 
	}
	
	private final static String TAG = "date"; 
}
