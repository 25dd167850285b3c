/*
 * Hidden form element; it adds only its type name to the inherited fields.
 */
package com.mividex.models;

public class FormHidden extends FormObject {
	private static final long serialVersionUID = 15521124L;
	public static final String TYPE = "hidden";
}
