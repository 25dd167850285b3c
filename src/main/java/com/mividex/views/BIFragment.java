/*
 * Contract for list and grid fragments that page API objects from a URL, with a tagging selection
 * mode.
 */
package com.mividex.views;

import android.widget.TextView;

import com.mividex.helpers.BError;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

@SuppressWarnings("unused")
public interface BIFragment {

    public static final String BLIST_URL_STRING_KEY = "com.mividex.BIFragment.BLIST_URL_STRING_KEY";
    public static final String BLIST_CATORIES_KEY = "com.mividex.BIFragment.BLIST_CATORIES_KEY";

    /**
     * A page with fewer items than this is taken as the last one.
     */
    public static final int MOAR_BATCHSIZE = 12;

    /**
     * Interface fields are implicitly static and final, so these are constants.
     */
    public BError error = null;
    public TextView emptyTextView = null;

    public void setUrl(String url);
    public String getUrl();

    public ArrayList<ApiObject> getItems();
    public void addItems(ArrayList<ApiObject> items);

    public void reload();

    public ArrayList<ApiObject> getSelectedItems();
    public void setIsTagging(boolean tagged);
}
