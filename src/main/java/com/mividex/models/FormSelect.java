/*
 * Model for a single-choice form field whose options live in values. Each option is an ArrayList
 * in one of two shapes: two slots [label, flag] or three slots [x, label, flag]. Every method
 * checks the size to decide which slot holds the label and which holds the Boolean flag, and skips
 * any entry that is not such a list. select, toggle and getSelectedIndex use the position in
 * values as the option index, so the arrays from getSetValues and getValues line up with that
 * index.
 */
package com.mividex.models;

import java.io.Serializable;
import java.util.ArrayList;

public class FormSelect extends FormObject implements Serializable {

    public final static String TYPE = "select";
    private final static String TAG = TYPE;

    public ArrayList<Object> values;

    private static final long serialVersionUID = 15523L;

    /**
     * Joins the inherited type and label fields with a hyphen.
     */
    public String toString() {
        return type + "-" + label;
    }

    /**
     * Returns the label of the first option whose flag is true, or "" when none is. For example,
     * [["Red", false], ["Blue", true]] gives "Blue".
     */
    public String getSetValue() {
        String string = "";
        for (Object value : values) {
            if (value instanceof ArrayList) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null) {
                    // Two-slot option: the label must be a String and the flag a true Boolean.
                    if (theValue.size() == 2 && theValue.get(0) != null &&  theValue.get(0) instanceof String && theValue.get(1) !=null &&  theValue.get(1) instanceof Boolean && ((Boolean) theValue.get(1))) {
                        string = (String) theValue.get(0);
                        break;
                    } else if (theValue.size() == 3 && theValue.get(1) !=null &&  theValue.get(1) instanceof String && theValue.get(1) !=null &&  theValue.get(2) instanceof Boolean && ((Boolean) theValue.get(2))) {
                        string = (String) theValue.get(1);
                        break;
                    }
                }
            }
        }
        return string;
    }

    /**
     * Sets the flag of the option at theIndex to true and every other option's flag to false, so
     * exactly one option is on afterwards. An index outside the list turns all options off. For
     * example, select(0) on [["Red", false], ["Blue", true]] leaves [["Red", true], ["Blue",
     * false]].
     */
    public void select(int theIndex) {
        int i = 0;
        for (Object valueObject : values) {
            if (valueObject instanceof ArrayList) {
                ArrayList<Object> value = (ArrayList<Object>) valueObject;
                if (value != null) {
                    if (value.size() == 2) {
                        if (i == theIndex) {
                            value.set(1, true);
                        } else {
                            value.set(1, false);
                        }
                    } else if (value.size() == 3) {
                        if (i == theIndex) {
                            value.set(2, true);
                        } else {
                            value.set(2, false);
                        }
                    }
                }
            }
            // Counts non-list entries too, so i always matches the position in values.
            i++;
        }
    }

    /**
     * Flips the flag of one option, leaving the others unchanged. theIndex must lie inside values,
     * or get throws IndexOutOfBoundsException. The flag slot must already hold a non-null Boolean,
     * because it is unboxed without a check.
     */
    public void toggle(int theIndex) {
            Object value = values.get(theIndex);
            if (value instanceof ArrayList && value != null) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null) {
                    if (theValue.size() == 2) {
                        theValue.set(1, !(Boolean) theValue.get(1));
                    } else if (theValue.size() == 3) {
                        theValue.set(2, !(Boolean) theValue.get(2));
                    }
                }
            }
    }

    /**
     * Returns the position of the first option whose flag is true, or -1 if none is. A two-slot
     * option needs a non-null label. A three-slot option needs a non-null slot 0, while its flag
     * comes from slot 2.
     */
    public int getSelectedIndex() {
        int index = 0;
        for (Object value : values) {
            if (value instanceof ArrayList) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null) {
                    if (theValue.size() == 2) {
                        if(theValue.get(0) !=null && theValue.get(1) !=null && theValue.get(1) instanceof Boolean) {
                            if ((Boolean) theValue.get(1)) return index;
                        }
                    } else  if (theValue.size() == 3) {
                        if(theValue.get(0) !=null && theValue.get(2) !=null && theValue.get(2) instanceof Boolean) {
                            if ((Boolean) theValue.get(2)) return index;
                        }
                    }
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns one boolean per entry of values. An entry that is not a recognised option keeps the
     * array default of false.
     */
    public boolean[] getSetValues() {
        boolean[] setValues = new boolean[values.size()];
        int index = 0;

        for (Object value : values) {
            if (value instanceof ArrayList) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null && theValue.size() == 2 && theValue.get(0) !=null && theValue.get(1) instanceof Boolean) {
                    setValues[index] = (Boolean) theValue.get(1);
                }
                if (theValue != null && theValue.size() == 3 && theValue.get(0) !=null && theValue.get(2) instanceof Boolean) {
                    setValues[index] = (Boolean) theValue.get(2);
                }
            }
            index++;
        }
        return  setValues;
    }

    /**
     * Returns the option labels for display, indexed like values. An entry with no String label
     * stays null in the array. The local array shadows the field, which is why the field is read
     * through this.values.
     */
    public CharSequence[] getValues() {
        CharSequence[] values = new CharSequence[this.values.size()];
        int index = 0;
        for (Object value : this.values) {

            if (value instanceof ArrayList) {
                ArrayList<Object> theValue = (ArrayList<Object>) value;
                if (theValue != null && theValue.size() == 2 && theValue.get(0) !=null && theValue.get(0) instanceof String) {
                    values[index] = (String) theValue.get(0);
                } else if (theValue != null && theValue.size() == 3 && theValue.get(1) !=null && theValue.get(1) instanceof String) {
                    values[index] = (String) theValue.get(1);
                }
            }
            index++;
        }
        return values;
    }
}
