/*
 * Model for a form field where the user picks one of several structured objects, tagged by the
 * object_select type string. The constants give the map keys used to read address entries and
 * payment-method entries. Whichever object is chosen is kept in selected, the kind of object in
 * object_type, and the candidate entries in values.
 */
package com.mividex.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FormObjectSelect extends FormObject {

    /**
     * Type tag for this field kind, used in the same way as TYPE in the other form models.
     */
    public static final String TYPE = "object_select";

    /**
     * Two object kinds: the ADDRESS_ keys below apply to the first and the PAYMENT_ keys to the
     * second.
     */
    public static final String FORM_OBJECT_ADDRESS = "Address";
    public static final String FORM_OBJECT_PAYMENT = "PaymentMethod";

    public static final String ADDRESS_FULL_NAME = "full_name";
    public static final String ADDRESS_LOCALITY = "locality";
    public static final String ADDRESS_EXTENDED = "extended_address";
    public static final String ADDRESS_STREET = "street_address";
    public static final String ADDRESS_REGION = "region";
    public static final String ADDRESS_POSTAL_CODE = "postal_code";
    public static final String ADDRESS_PHONE = "phone";

    public static final String PAYMENT_MASK = "mask";
    public static final String PAYMENT_NAME = "name";
    public static final String PAYMENT_EXP_MM = "exp_month";
    public static final String PAYMENT_EXP_YYYY = "exp_year";
    public static final String PAYMENT_METHOD_TYPE = "method_type";
    public static final String PAYMENT_LAST_4 = "last_4";

    private static final long serialVersionUID = 5039927842076589025L;
    public String selected;
    public String object_type;
    public ArrayList<Object> values;

    public static String getTitleText(String object_type, LinkedHashMap<String, String> htmlContents) {
        return null;
    }

    public static String getDetailText(String object_type, LinkedHashMap<String, String> htmlContents) {
        return null;
    }
}
