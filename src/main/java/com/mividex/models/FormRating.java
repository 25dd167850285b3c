/*
 * Form field model for a star rating, holding its value as a decimal string that starts at "0.0".
 */
package com.mividex.models;

public class FormRating extends FormObject {

    public final static String TYPE = "rating_stars";
    private final static String TAG = TYPE;

    private static final long serialVersionUID = 7944930028901180547L;

    public String value = "0.0";

}
