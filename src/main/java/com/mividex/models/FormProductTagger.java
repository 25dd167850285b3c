/*
 * Form field model, tagged product_select, that holds the list of API objects tagged on the form.
 */
package com.mividex.models;

import java.util.ArrayList;

public class FormProductTagger extends FormObject {

    public final static String TYPE = "product_select";
    private final static String TAG = TYPE;

    public ArrayList<ApiObject> taggedProducts;

    private static final long serialVersionUID = 8445190838826068476L;


}
