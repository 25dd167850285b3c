/*
 * Maps a rating to a fixed colour: 5, 4, 3 and 2 each get their own hex value, and any other
 * number, such as 1, 0 or 6, gets the last one.
 */
package com.mividex.helpers;

import android.graphics.Color;

public class ColorHelper {

    public static int colorForRating(int rating) {
        int color;

        if(rating == 5)         color = Color.parseColor("#6525B8");
        else if(rating == 4)    color = Color.parseColor("#8932F9");
        else if(rating == 3)    color = Color.parseColor("#B26BAE");
        else if(rating == 2)    color = Color.parseColor("#D49D77");
        else                    color = Color.parseColor("#FFDF22");

        return color;
    }

}
