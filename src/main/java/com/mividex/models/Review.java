package com.mividex.models;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.StringHelper;
import com.mividex.views.StarsView;
import com.mividex.views.UserByLine;

/**
 * API model of a product review, tagged ProductReview, with text, rating, author, product,
 * optional variant and image. updateRowView builds on the base row: it adds an author byline with
 * relative time, star rating, short text, an optional variant strip and extra content from
 * ApiHelper.
 */
public class Review extends ApiObject {

    public final static String TYPE = "ProductReview";
    public static final String BASE_PATH = "review";
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.mividex." + BASE_PATH;
    public final static String CONTENT_URI = "content://com.mividex/review/";

    public String created;
    public String title;
    public String text;
    public String rating;
    public String short_text;
    public Product product;
    public Variant variant;
    public User user;
    public int helpful_count;
    public boolean is_liked;
    public String featured;
    public Image image;

    private static final long serialVersionUID = -8404621081093556870L;

    public int getRowLayout() {
        return R.layout.row_review;
    }

    public String getDetailText() {
        // text must be non-null, since trim is called on it directly.
        return text.trim();
    }

    public void updateRowView(View rowView, Context context) {
        // The base row is filled first, so everything below only adds review-specific parts.
        super.updateRowView(rowView, context);

        UserByLine byline = (UserByLine) rowView.findViewById(R.id.byline);
        byline.setIsSmall(false);
        byline.setProduct(product);
        byline.setUser(user);
        // created must be in a form StringHelper.getDate accepts; the result is then shown as an
        // "ago" string.
        byline.setText(StringHelper.getAgo(StringHelper.getDate(created)));

        StarsView starsView = (StarsView) rowView.findViewById(R.id.starsRating);
        // rating is a string, so it is parsed here; a non-numeric value throws
        // NumberFormatException and a null one a NullPointerException.
        starsView.setRating(Float.valueOf(rating));

        TextView shortText = (TextView) rowView.findViewById(R.id.shortText);
        shortText.setText(short_text);

        LinearLayout variantView = (LinearLayout) rowView.findViewById(R.id.variant);

        // The variant strip is shown only when the review names a variant. Its thumbnail reads
        // variant.image.mediumbox_url, so the variant's image must also be set.
        if (this.variant != null) {
            TextView label = (TextView) rowView.findViewById(R.id.variantLabel);
            ImageView thumb = (ImageView) rowView.findViewById(R.id.variantThumb);

            variantView.setVisibility(View.VISIBLE);
            label.setText(this.variant.name);
            ApiHelper.setUrlForImageView(this.variant.image.mediumbox_url, thumb);
        } else {
            variantView.setVisibility(View.GONE);
        }

        ViewGroup extra = (ViewGroup) rowView.findViewById(R.id.extra);
        // ApiHelper fills the extra container using the context and this review.
        ApiHelper.getExtra(context, extra, this);
    }
}
