/*
 * A LinearLayout whose measured width is capped by an optional max-width dimension read from the
 * MaxWidthLinearLayout styleable. Only the width spec is narrowed; the height spec is passed
 * through.
 */
package com.mividex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.mividex.R;

public class BLinearLayout extends LinearLayout {
	private static final String TAG = "BLinearLayout";
	private int mMaxWidth = Integer.MAX_VALUE;

	public BLinearLayout(Context context) {
		super(context);
	}

	public BLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		// Index 0 is the styleable's first attribute; when it is absent the cap stays at
		// Integer.MAX_VALUE, which never limits. The one-argument constructor never reads it and
		// keeps that default.
		mMaxWidth = styledAttrs.getDimensionPixelSize(0, Integer.MAX_VALUE);
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	    int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);

	    // Example: a parent offering 1080px with a 600px cap gives a 600px spec in the same mode
	    // (AT_MOST stays AT_MOST), while a 400px offer is left untouched.
	    if (mMaxWidth > 0 && mMaxWidth < measuredWidth) {
	        int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);
	        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, measureMode);
	    }
	    
	    int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
	    // Rebuilt from its own size and mode, so the height spec reaches LinearLayout unchanged.
	    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), measureMode));
	}
}
