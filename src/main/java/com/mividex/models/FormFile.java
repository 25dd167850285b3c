/*
 * File form element; it adds only its type name to the inherited fields.
 */
package com.mividex.models;

public class FormFile extends FormObject {
	private static final long serialVersionUID = 15521125L;
	public static final String TYPE = "file";
}
