/*
 * An ImageView that shows a faint translucent backdrop while it has no picture and a fully
 * transparent one once a bitmap or drawable is set, so empty slots stay visible as placeholders.
 * The constructors apply the placeholder at creation. Both setter overrides pick the background
 * after the superclass has stored the new content.
 */
package com.mividex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BImageView extends ImageView {
	// Colors
	protected int transparentColor = Color.parseColor("#00ffffff");
	/**
	 * Black at alpha 0x22 of 0xFF, about 13% opacity, so the placeholder reads as light gray over
	 * a white parent.
	 */
	protected int lightGrayColor = Color.parseColor("#22000000");
	
    public BImageView(final Context context) {
        // Delegates to the two-argument constructor so that views created in code also start with
        // the placeholder background.
        this(context, null);
    }

    public BImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    	setPlaceholderBackgroundColor();
    }

    public BImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    	setPlaceholderBackgroundColor();
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
    	if (bm == null) {
    		setPlaceholderBackgroundColor();
    	} else {
    		setTransparentBackgroundColor();
    	}
    }
    
    @Override
    public void setImageDrawable(Drawable d) {
    	super.setImageDrawable(d);
    	if (d == null) {
    		setPlaceholderBackgroundColor();
    	} else {
    		setTransparentBackgroundColor();
    	}
    }
    
    protected void setPlaceholderBackgroundColor() {
    	this.setBackgroundColor(lightGrayColor);
    }
    
    protected void setTransparentBackgroundColor() {
    	this.setBackgroundColor(transparentColor);
    }
}
