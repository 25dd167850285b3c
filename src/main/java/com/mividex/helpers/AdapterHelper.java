/*
 * Assigns list-row view types for adapters. URLs containing the shop URL or a brand, curation or
 * shop path are multi-type and get 35 types, one for each content class. Other lists get one type,
 * plus a trailing load-more type when paging. Forms use a separate 15-type scheme, and each type
 * returned must stay below its matching count.
 */
package com.mividex.helpers;

import com.mividex.models.Article;
import com.mividex.models.Brand;
import com.mividex.models.CartItem;
import com.mividex.models.FormAction;
import com.mividex.models.FormCreditCard;
import com.mividex.models.Photo;
import com.mividex.models.ProductCollection;
import com.mividex.models.Video;

import java.util.LinkedHashMap;

public class AdapterHelper {
    private static final String TAG = "AdapterHelper";

    public final static int MAX_VALUE   = 35;
    public final static int FORM_VALUES = 15;

    public static int getFormViewTypeCount() {
        return FORM_VALUES;
    }

    public static int getViewTypeCount(final String urlString, boolean hasMoreToLoad) {

        int type = 1;

        // A null URL skips the check, because isMultiType needs a non-null string.
        if(urlString != null && isMultiType(urlString)) {
            type = MAX_VALUE;
        } else if(hasMoreToLoad) {
            type = 2;
        }

        return type;
    }

    public static int getFormViewType(Object item) {
        int type = 0;

        // A null form item takes the last type, 14.
        if(item == null) type = getFormViewTypeCount() - 1;
        else {
            // The first match wins, and any other class is type 0.
            if       (item instanceof CartItem)           type = 1;
            else if  (item instanceof FormAction)         type = 2;
            else if  (item instanceof FormCreditCard)     type = 3;
            else if  (item instanceof LinkedHashMap)      type = 4;
        }

        return type;
    }

    public static int getViewType(final String urlString, final Object item, boolean hasMoreToLoad) {

        int type = 0;

        if(hasMoreToLoad && item == null) {
            // The load-more placeholder is a null item and takes the last type: 34 for multi-type
            // URLs, otherwise 2 − 1 = 1.
            type = getViewTypeCount(urlString, hasMoreToLoad) - 1;
        } else if(urlString != null && isMultiType(urlString)) {
            // Any other class in a multi-type list, and every item in a plain list, is type 0.
            if      (item instanceof ProductCollection) type = 1;
            else if (item instanceof Article)           type = 2;
            else if (item instanceof Brand)             type = 3;
            else if (item instanceof Photo)             type = 4;
            else if (item instanceof Video)             type = 5;
        }

        return type;
    }

    public static boolean isMultiType(String urlString) {
        // These are plain substring checks, so "/brand/" anywhere in the URL, even in its query,
        // counts.
        return urlString.indexOf(ApiHelper.getUrl("shop"))        >= 0 ||
               urlString.indexOf("/brand/")             >= 0 ||
               urlString.indexOf("/curation/")          >= 0 ||
               urlString.indexOf("/shop/")              >= 0;
    }

}
