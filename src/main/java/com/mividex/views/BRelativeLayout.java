/*
 * RelativeLayout that caps its measured width at a maximum read from the MaxWidthLinearLayout
 * styleable attributes, leaving layout of its children to RelativeLayout.
 */
package com.mividex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.mividex.R;

public class BRelativeLayout extends RelativeLayout {
	@SuppressWarnings("unused")
	private static final String TAG = "BRelativeLayout";

	/**
	 * Integer.MAX_VALUE means no cap, which is also the result when the attribute is absent.
	 */
	private int mMaxWidth = Integer.MAX_VALUE;
	
	public BRelativeLayout(Context context) {
		super(context);
	}
	
	public BRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		mMaxWidth = styledAttrs.getDimensionPixelSize(0, Integer.MAX_VALUE);
		styledAttrs.recycle();
	}
	
	public BRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		mMaxWidth = styledAttrs.getDimensionPixelSize(0, Integer.MAX_VALUE);
		styledAttrs.recycle();
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// With a 600 px maximum and a 1080 px offered width, the spec is rebuilt as 600 px with
		// the same mode; a smaller offer passes through unchanged.
		if (mMaxWidth > 0) {
			if (mMaxWidth < wSpecSize) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxWidth, MeasureSpec.getMode(widthMeasureSpec));
			}
		}
		
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.getMode(heightMeasureSpec));
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
