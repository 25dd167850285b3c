/*
 * Image view that, after a bitmap is set, resizes its height to keep the bitmap's aspect ratio at
 * the view's current width, but only inside a LinearLayout.
 */
package com.mividex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BMagicalImageView extends BImageView {
	protected static final String TAG = "BMagicalImageView";

	public BMagicalImageView(Context context) {
		this(context, null);
	}

	public BMagicalImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BMagicalImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		
		if (bm != null) {
			// Multiplies before dividing so integer math keeps precision; a 400x300 bitmap in an
			// 800 px wide view gives 300 * 800 / 400 = 600.
			int calculatedHeight = bm.getHeight() * getWidth() / bm.getWidth();
			
			// Only a LinearLayout parent accepts LinearLayout.LayoutParams, and params are
			// replaced only when the height actually changes.
			if (calculatedHeight != getHeight() && getParent() instanceof LinearLayout) {
				setLayoutParams(new LinearLayout.LayoutParams(getWidth(), calculatedHeight));
			}
		}
	}
}
