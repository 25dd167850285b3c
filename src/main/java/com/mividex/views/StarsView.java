/*
 * Shows a star-rating image picked from ready-made drawables, in a normal set or a small set. The
 * rating and the size flag are kept as fields. Each setter calls setRating again, so the image
 * always matches the current pair. drawableForRating maps the rating onto half-star steps from 0
 * to 5.
 */
package com.mividex.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.mividex.R;

public class StarsView extends ImageView {
	private static final int WIDTH = 91;
	private static final int HEIGHT = 15;
	
	private static final int SMALL_WIDTH = 59;
	private static final int SMALL_HEIGHT = 10;
	
	/**
	 * Last rating given to setRating, kept so that a size change can redraw the same value.
	 */
	private float mRating;
	private boolean mIsSmall;
	
	public StarsView(Context context) {
		this(context, null);
	}
	
	public StarsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRating = 0;
		mIsSmall = false;
		// Runs once at construction, so the view starts with the zero-star image instead of no
		// image.
		setRating(mRating);
	}
	
	public boolean getIsSmall() {
		return mIsSmall;
	}
	
	public void setIsSmall(boolean isSmall) {
		mIsSmall = isSmall;
		// Redraws with the stored rating so the new size shows at once.
		setRating(mRating);
	}

	public void setRating(float rating) {
		mRating = rating;
		setImageDrawable(drawableForRating(mRating));
	}
	
	public float getRating() {
		return mRating;
	}
	
	/**
	 * Gets the proper star drawable for the given rating.
	 */
	private Drawable drawableForRating(float rating) {
		Drawable drawable = null;
		
		// Scaling by ten lets every bucket use whole-number bounds. For example, 3.7 becomes 37,
		// which falls between 35 and 40 and picks the 3_5 image, so values round down to the
		// nearest half star.
		float decRating = rating * 10;
		
		// Negative ratings also land here and show zero stars.
		if(decRating < 10) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_0_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_0_0);
		}
		else if(decRating >= 10 && decRating < 15)
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_1_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_1_0);
		}
		else if(decRating >= 15 && decRating < 20) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_1_5);
			else
				drawable = getResources().getDrawable(R.drawable.stars_1_5);
		}
		else if(decRating >= 20 && decRating < 25) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_2_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_2_0);
		}
		else if(decRating >= 25 && decRating < 30) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_2_5);
			else
				drawable = getResources().getDrawable(R.drawable.stars_2_5);
		}
		else if(decRating >= 30 && decRating < 35) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_3_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_3_0);
		}
		else if(decRating >= 35 && decRating < 40) 
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_3_5);
			else
				drawable = getResources().getDrawable(R.drawable.stars_3_5);
		}
		else if(decRating >= 40 && decRating < 45)
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_4_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_4_0);
		}
		else if(decRating >= 45 && decRating < 50)
		{
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_4_5);
			else
				drawable = getResources().getDrawable(R.drawable.stars_4_5);
		}
		else if(decRating >= 50 && decRating < 55)
		{
			// This is the last bucket, so ratings of 5.5 or more, and NaN, match no branch.
			if(mIsSmall)
				drawable = getResources().getDrawable(R.drawable.stars_small_5_0);
			else
				drawable = getResources().getDrawable(R.drawable.stars_5_0);
		}
		
		// Null when no bucket matched, in which case setImageDrawable clears the image.
		return drawable;
	}
}
