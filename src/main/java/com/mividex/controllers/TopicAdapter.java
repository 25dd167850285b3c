/*
 * Lays out a comment list that, once there are more than 24 comments, breaks after the first 12
 * rows with a "load more" row showing either a spinner or a label. getViewTypeCount,
 * getItemViewType and getView all branch on the public commentsCount and isLoading fields and the
 * inherited hasMoreToLoad flag, so callers must update these before the list redraws. At or below
 * the threshold, every call is passed to ApiAdapter unchanged.
 */
package com.mividex.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.R;
import com.mividex.models.ApiObject;

import java.util.ArrayList;

/*
 * This adapter identify the last row that needs to be loaded. It shows a spinner or button on
 * its own.
 */
public class TopicAdapter extends ApiAdapter {
    private static final String TAG = "TopicAdapter";

    /**
     * Paging starts only above this count, so at exactly 24 comments the superclass layout is
     * still used.
     */
    public static final int PAGE_BREAK_THRESHOLD = 24;
    /**
     * This is also the position of the break row: rows 0–11 are comments and row 12 is the
     * load-more row.
     */
    public static final int NUMBER_OF_COMMENTS_PER_PAGE = 12;
    /**
     * Only read here; callers set it to the topic's total comment count.
     */
    public int commentsCount = 0;
    public boolean isLoading = false;

    public TopicAdapter(Context context, int textViewResourceId, ArrayList<ApiObject> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public int getViewTypeCount() {

        // Example: 30 comments with more to load gives 2 types (comment and load-more); with
        // nothing more to load it gives 1.
        return commentsCount > PAGE_BREAK_THRESHOLD ?
                (hasMoreToLoad ? 2 : 1) :
                super.getViewTypeCount();

    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;

        if(commentsCount > PAGE_BREAK_THRESHOLD) {
            if(hasMoreToLoad) {
                // Example: 30 comments, more to load, isLoading false: position 5 is type 0,
                // position 12 is type 1 and position 20 is type 0.
                if(position < NUMBER_OF_COMMENTS_PER_PAGE)
                    type = (position == getCount()-1 && isLoading) || (position == 0 && isLoading && getCount() == 1) ? 1 : 0;
                else if(hasMoreToLoad && position == NUMBER_OF_COMMENTS_PER_PAGE)
                    type = 1;
                else
                    type = 0;
            } else {
                type = 0;
            }
        } else {
            type = super.getItemViewType(position);
        }

        return type;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Only row 12 gets the load-more layout. It is inflated fresh each time instead of reusing
        // convertView, and isLoading decides whether the spinner or the label is shown.
        if (getItemViewType(position) == 1 && position == NUMBER_OF_COMMENTS_PER_PAGE) {
            view = mLayoutInflater.inflate(R.layout.row_load_more, parent, false);

            View spinner = view.findViewById(R.id.spinner);
            View label = view.findViewById(R.id.label);

            if(isLoading) {
                spinner.setVisibility(View.VISIBLE);
                label.setVisibility(View.GONE);
            } else {
                spinner.setVisibility(View.GONE);
                label.setVisibility(View.VISIBLE);
            }

        } else if(getCount() == 0) {
            // With no items, convertView is returned unchanged, and it may be null.
            view = convertView;
        } else if(commentsCount > PAGE_BREAK_THRESHOLD) {

            if(position < NUMBER_OF_COMMENTS_PER_PAGE) {
                view = super.getView(position, convertView, parent);
            } else if(hasMoreToLoad) {
                // Past the break row, positions shift down by one so the load-more row doesn't
                // hide a comment: position 13 shows item 12.
                view = getItemView(position-1, convertView, parent);
            } else {
                view = getItemView(position, convertView, parent);
            }

        } else {
            view = super.getView(position, convertView, parent);
        }

        return view;
    }
}
