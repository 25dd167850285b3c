/*
 * Draws an average star rating with its review count in a summary row. Below it sit five star
 * rows, from five stars down to one, that stay hidden until the user expands them to see a bar
 * chart of how reviews are spread. Callers set the rating, then the count, then the distribution;
 * the count must come first because each bar's width is its share of numberOfReviews. The
 * distribution is kept in a field so toggleDistribution can recompute the bars each time it opens
 * them, once the summary row has its real width.
 */
package com.mividex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.ColorHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RatingsView extends LinearLayout {

    private static final String TAG = "RatingsView";
    /**
     * Also sets how many star rows setup builds; setReviewsDistribution indexes those rows 0 to 4
     * directly.
     */
    private static final int NUMBER_OF_STARS = 5;
    /**
     * Starts false, so the star rows begin hidden; only toggleDistribution flips it.
     */
    boolean isShowingDistribution;
    ArrayList<FrameLayout> stars;
    int numberOfReviews;
    FrameLayout ratingsView;
    Object reviewsDistribution;

    public RatingsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.setOrientation(LinearLayout.VERTICAL);

        setup();
    }




    /* Builds the summary rating row and one hidden row per star level */
    private void setup() {
        stars = new ArrayList<FrameLayout>();


        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);



        // Rows are inflated with attachToRoot false and then added with addView. The summary row
        // hides its arrows and bar, and keeps the toggle INVISIBLE, holding its space, until a
        // distribution arrives.
        ratingsView = (FrameLayout) vi.inflate(R.layout.rating, this, false);
        ratingsView.findViewById(R.id.rightArrow).setVisibility(View.GONE);
        ratingsView.findViewById(R.id.expandTriangle).setVisibility(View.GONE);
        ratingsView.findViewById(R.id.barChart).setVisibility(View.GONE);
        ratingsView.findViewById(R.id.expandToggle).setVisibility(View.INVISIBLE);

        float scale = getContext().getResources().getDisplayMetrics().density;

        addView(ratingsView);

        // Create views
        for (int i = 0; i < NUMBER_OF_STARS; i++) {
            FrameLayout star = (FrameLayout) vi.inflate(R.layout.rating, this, false);

            ViewHolder holder = new ViewHolder();

            holder.expandArrow = ((ImageView) star.findViewById(R.id.expandTriangle));
            holder.moreArrow = ((ImageView) star.findViewById(R.id.rightArrow));
            holder.toggle = ((Button) star.findViewById(R.id.expandToggle));

            // In star rows INVISIBLE keeps the arrows' space, while GONE takes the toggle out of
            // layout entirely.
            holder.toggle.setVisibility(View.GONE);
            holder.expandArrow.setVisibility(View.INVISIBLE);
            holder.moreArrow.setVisibility(View.INVISIBLE);

            holder.starsView = ((StarsView) star.findViewById(R.id.starsRating));
            holder.starsView.setIsSmall(true);
            // Row i shows NUMBER_OF_STARS - i stars, so index 0 is the five-star row and index 4
            // the one-star row.
            holder.starsView.setRating(NUMBER_OF_STARS-i);

            stars.add(star);
            star.setVisibility(GONE);
            addView(star);

        }
    }

    public void setRating(double rating) {
        ((StarsView) ratingsView.findViewById(R.id.starsRating)).setRating((float) rating);

    }

    /**
     * The label is singular only for exactly one: 1 gives "1 Review" and 0 gives "0 Reviews". The
     * count is also kept for the bar widths.
     */
    public void setNumberOfReviews(int num) {
        numberOfReviews = num;
        ((TextView) ratingsView.findViewById(R.id.numberOfReviews)).setText(num + " " + ((num == 1) ? "Review": "Reviews"));
    }

    /**
     * Stores the value even when it is not usable, so a later toggle retries with the same object.
     */
    public void setReviewsDistribution(Object dist) {
        reviewsDistribution = dist;

        // Only a LinkedHashMap turns on the expand controls; null or another type leaves them as
        // they were. Calling this again sets a fresh click listener, replacing the previous one.
        if (dist != null && dist instanceof LinkedHashMap) {


            ratingsView.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
            (ratingsView.findViewById(R.id.expandTriangle)).setVisibility(View.VISIBLE);
            Button button = ((Button) ratingsView.findViewById(R.id.expandToggle));
            ratingsView.findViewById(R.id.expandToggle).setVisibility(View.VISIBLE);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleDistribution();
                }
            });



            // Keys are the star levels "1" to "5", and a missing key leaves that row's count and
            // bar untouched. Each value is read through toString and Integer.valueOf, so a value
            // that is not a whole number throws NumberFormatException.
            LinkedHashMap<String, Object> ratings = (LinkedHashMap<String, Object>) dist;


            float scale = getContext().getResources().getDisplayMetrics().density;
            // Bar height is 24dp converted to pixels: at density 2.0 that is 48.
            int height = (int) (24 * scale);

            // Half of the 0 to 255 alpha range, so each bar is drawn semi-transparent over its
            // row.
            int alpha = 128;

            if (ratings.containsKey("1")) {
                // Key "1" goes to index 4, the one-star row; each block below maps key k to index
                // 5 - k.
                FrameLayout currRatingView = stars.get(4);
                StarsView starsView = (StarsView) currRatingView.findViewById(R.id.starsRating);

                String numStr = ratings.get("1").toString();
                ((TextView) currRatingView.findViewById(R.id.numberOfReviews)).setText(numStr);
                int num = Integer.valueOf(numStr);
                FrameLayout chartView = (FrameLayout) currRatingView.findViewById(R.id.barChart);
                chartView.setBackgroundColor(ColorHelper.colorForRating(1));
                chartView.getBackground().setAlpha(alpha);
                // Width is the summary row's width times this level's share: a 600px row with 30
                // of 120 reviews gives 150px. Before layout getWidth is 0, so bars are zero-wide.
                // With numberOfReviews 0 the float division gives Infinity or NaN, which casts to
                // Integer.MAX_VALUE or 0.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (ratingsView.getWidth() * ((float) num / numberOfReviews)), height);
                chartView.setLayoutParams(lp);



            }

            if (ratings.containsKey("2")) {
                FrameLayout currRatingView = stars.get(3);
                StarsView starsView = (StarsView) currRatingView.findViewById(R.id.starsRating);

                String numStr = ratings.get("2").toString();
                ((TextView) currRatingView.findViewById(R.id.numberOfReviews)).setText(numStr);
                int num = Integer.valueOf(numStr);

                FrameLayout chartView = (FrameLayout) currRatingView.findViewById(R.id.barChart);
                chartView.setBackgroundColor(ColorHelper.colorForRating(2));
                chartView.getBackground().setAlpha(alpha);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (ratingsView.getWidth() * ((float) num / numberOfReviews)), height);
                chartView.setLayoutParams(lp);
            }

            if (ratings.containsKey("3")) {
                FrameLayout currRatingView = stars.get(2);
                StarsView starsView = (StarsView) currRatingView.findViewById(R.id.starsRating);

                String numStr = ratings.get("3").toString();
                ((TextView) currRatingView.findViewById(R.id.numberOfReviews)).setText(numStr);
                int num = Integer.valueOf(numStr);
                FrameLayout chartView = (FrameLayout) currRatingView.findViewById(R.id.barChart);
                chartView.setBackgroundColor(ColorHelper.colorForRating(3));
                chartView.getBackground().setAlpha(alpha);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (ratingsView.getWidth() * ((float) num / numberOfReviews)), height);
                chartView.setLayoutParams(lp);
            }

            if (ratings.containsKey("4")) {
                FrameLayout currRatingView = stars.get(1);
                StarsView starsView = (StarsView) currRatingView.findViewById(R.id.starsRating);

                String numStr = ratings.get("4").toString();
                ((TextView) currRatingView.findViewById(R.id.numberOfReviews)).setText(numStr);
                int num = Integer.valueOf(numStr);
                FrameLayout chartView = (FrameLayout) currRatingView.findViewById(R.id.barChart);
                chartView.setBackgroundColor(ColorHelper.colorForRating(4));
                chartView.getBackground().setAlpha(alpha);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (ratingsView.getWidth() * ((float) num / numberOfReviews)), height);
                chartView.setLayoutParams(lp);
            }
            if (ratings.containsKey("5")) {
                FrameLayout currRatingView = stars.get(0);
                StarsView starsView = (StarsView) currRatingView.findViewById(R.id.starsRating);

                String numStr = ratings.get("5").toString();
                ((TextView) currRatingView.findViewById(R.id.numberOfReviews)).setText(numStr);
                int num = Integer.valueOf(numStr);
                FrameLayout chartView = (FrameLayout) currRatingView.findViewById(R.id.barChart);
                chartView.setBackgroundColor(ColorHelper.colorForRating(5));
                chartView.getBackground().setAlpha(alpha);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (ratingsView.getWidth() * ((float) num / numberOfReviews)), height);
                chartView.setLayoutParams(lp);
            }


        }
    }

    /**
     * Flips between hidden and shown star rows, and turns the expand triangle with a rotate
     * animation.
     */
    public void toggleDistribution() {
        float scale = getContext().getResources().getDisplayMetrics().density;

        Animation anim;

        if (isShowingDistribution) {
            isShowingDistribution = false;
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_right);

            for (FrameLayout star : stars) {
                star.setVisibility(GONE);
            }
            // Bottom padding of 10dp is present only while the rows are expanded.
            setPadding(0, 0, 0, 0);
        } else {
            isShowingDistribution = true;
            anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_down);

            for (FrameLayout star : stars) {
                star.setVisibility(VISIBLE);
            }
            // Recomputes the bars from the stored distribution now that the view has been laid
            // out.
            setReviewsDistribution(reviewsDistribution);
            setPadding(0, 0, 0, (int) (10 * scale));

        }



        View v = ratingsView.findViewById(R.id.expandTriangle);

        // Visibility and padding have already changed, so a missing triangle or animation only
        // skips the rotation.
        if (v == null || anim == null)
            return;
        v.startAnimation(anim);

    }


    /**
     * Collects the child views of one star row while setup configures it.
     */
    private static class ViewHolder {
        StarsView starsView;
        Button toggle;
        TextView textView;
        ImageView expandArrow;
        ImageView moreArrow;
    }
}
