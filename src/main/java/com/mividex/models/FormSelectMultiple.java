/*
 * Multiple-choice form field that reuses the option lists and index methods of FormSelect. It only
 * changes how the chosen options are reported, listing every option whose flag is on rather than
 * the first one.
 */
package com.mividex.models;

import java.io.Serializable;
import java.util.ArrayList;

public class FormSelectMultiple extends FormSelect implements Serializable {

    public final static String TYPE = "select_multiple";

    private static final long serialVersionUID = 15524L;

    /**
     * Any list that does not have two slots falls to the three-slot check, where the label is in
     * slot 1 and the flag in slot 2.
     */
    public String getSetValue() {
        String string = "";
        for (Object value : values) {
            if (value instanceof ArrayList) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null) {
                    if (theValue.size() == 2) {
                        if (theValue.get(0) !=null &&  theValue.get(1) instanceof Boolean && ((Boolean) theValue.get(1))) {
                            string += theValue.get(0) + ", ";
                        }
                    } else {
                        if (theValue.size() == 3 && theValue.get(1) !=null &&  theValue.get(2) instanceof Boolean && ((Boolean) theValue.get(2))) {
                            string += theValue.get(1) + ", ";
                        }
                    }
                }
            }
        }
        // Drops the trailing ", ": "Red, Blue, " becomes "Red, Blue". With nothing selected it
        // returns "None" instead of an empty string.
        if (string.length() > 0) {
            string = string.substring(0, string.length() - 2);
        } else {
            string = "None";
        }
        return string;
    }
}
