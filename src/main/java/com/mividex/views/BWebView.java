/*
 * A WebView whose measured width is capped by a maximum read from layout attributes, while the
 * height spec is passed on with its own size and mode.
 */
package com.mividex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.mividex.R;

public class BWebView extends WebView {

    private static final String TAG = "BWebView";
    /**
     * Integer.MAX_VALUE means no cap; the one-argument constructor keeps this value.
     */
    private int mMaxWidth = Integer.MAX_VALUE;

    public BWebView(Context context) {
        super(context);
    }

    public BWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        // Reads the first attribute of the MaxWidthLinearLayout styleable and falls back to no cap
        // when it is absent.
        mMaxWidth = styledAttrs.getDimensionPixelSize(0, Integer.MAX_VALUE);
        styledAttrs.recycle();
    }

    public BWebView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs,defStyle);
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
        mMaxWidth = styledAttrs.getDimensionPixelSize(0, Integer.MAX_VALUE);
        styledAttrs.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // Only a positive cap smaller than the offered width applies: an 800 px cap against 1200
        // px offered measures at 800 px, keeping the same mode.
        if (mMaxWidth > 0 && mMaxWidth < measuredWidth) {
            int measureMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth, measureMode);
        }
        int measureMode = View.MeasureSpec.getMode(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), measureMode));
    }
}
