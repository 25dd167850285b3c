/*
 * Renders the user panel menu: each Section item becomes one text row whose title comes from its
 * name. The profile entry shows the signed-in user's name, other known names get fixed English
 * labels, and anything else shows the name itself. Rows use the platform single-text layout, with
 * larger text and padding on tablets and centred text on phones. Each row's tag is set to the raw
 * section name rather than the shown title.
 */
package com.mividex.controllers;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mividex.helpers.DeviceHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.Section;

import java.util.List;

public class UserPanelAdapter extends ArrayAdapter<ApiObject> {

    /**
     * Section names recognised in getView; the titles shown for them are fixed in getView.
     */
    public final static String YOUR_PROFILE = "YOUR_PROFILE";
    public final static String YOUR_VIDEOS  = "YOUR_VIDEOS";
    public final static String YOUR_PHOTOS  = "YOUR_PHOTOS";
    public final static String YOUR_LIKES   = "YOUR_LIKES";
    public final static String SIGN_OUT     = "SIGN_OUT";
    public final static String UPGRADE      = "UPGRADE";

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public UserPanelAdapter(Context context, int textViewResourceId, List<ApiObject> objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
        mLayoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        ApiObject object = getItem(position);

        // Recycled rows are reused; a new row is inflated only when convertView is null.
        if(convertView == null){
            convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // The holder is rebuilt on every call and never stored on the view, because the tag holds
        // the section name instead.
        holder = new ViewHolder();
        holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);

        // Adjust paddings as neccessary for tablet version
        if(DeviceHelper.isTablet(getContext()) && holder.titleView != null) {
            // Sizes are pixels scaled by density: at density 2.0 the text size argument is 24 and
            // the top and bottom padding are 32 px each.
            float d = getContext().getResources().getDisplayMetrics().density;
            holder.titleView.setTextSize((int) (12 * d));
            holder.titleView.setPadding(0, (int) (16 * d), 0, (int) (16 * d));
        }

        // Items that aren't Sections keep whatever text and tag the recycled view already had.
        if(holder != null && object instanceof Section) {
            Section section = (Section)object;
            String title = null;

            if(section.name.equals(YOUR_PROFILE)) {
                // Reads the name from LoginController's current user, so this row expects a
                // signed-in user to be present.
                title = LoginController.getInstance().user.name;
            } else if(section.name.equals(YOUR_PHOTOS)) {
                title = "Your Photos";
            } else if(section.name.equals(YOUR_VIDEOS)) {
                title = "Your Videos";
            } else if(section.name.equals(YOUR_LIKES)) {
                title = "Your Likes";
            } else if(section.name.equals(UPGRADE)) {
                title = "Create a Community Profile";
            } else if(section.name.equals(SIGN_OUT)) {
                title = "Sign Out";
            } else {
                title = section.name;
            }

            holder.titleView.setText(title);

            if(!DeviceHelper.isTablet(getContext())) {
                holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }

            // Holds the raw name, such as "SIGN_OUT", not the title, so a click listener can
            // compare the tag against the constants above.
            convertView.setTag(section.name);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView titleView;
    }
}
