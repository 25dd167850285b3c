package com.mividex.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import com.mividex.R;

public class DrawHelper {
	
	private static final String TAG = "DrawHelper";
	private static final int TEXT_SIZE = 11;
	private static final int BADGE_TEXT_SIZE = 10;
	
	/**
	 * Resource bitmaps decode as immutable, and Canvas needs a mutable one, hence the ARGB_8888
	 * copy.
	 */
	public static BitmapDrawable badgeForDrawable(Context c, int picId, String text) {
		// A null text becomes the string "null" rather than throwing.
		text = String.valueOf(text);
		Bitmap bm = BitmapFactory.decodeResource(c.getResources(),
				picId).copy(Bitmap.Config.ARGB_8888, true);
		
		float scale = c.getResources().getDisplayMetrics().density;

		// Create and style the paint string
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(c.getResources().getColor(R.color.PaleText));
		paint.setShadowLayer(1f, 1f, 1f, c.getResources().getColor(android.R.color.white));
		
		// Set the text size
		paint.setTextSize((int) (BADGE_TEXT_SIZE * scale));
		// Set the text measurement boundaries
		float ws = paint.measureText(text);
		
		Canvas canvas = new Canvas(bm);
		
		// Set the position and size of the text in the drawable
		canvas.drawText(text, (bm.getWidth() - ws) + 1,
				(int) (BADGE_TEXT_SIZE * scale) - 2, paint);
        
        return new BitmapDrawable(c.getResources(), bm);
	}
	
	public static BitmapDrawable writeOnDrawable(Context c, int picId, String text) {

		Bitmap bm = BitmapFactory.decodeResource(c.getResources(),
				picId).copy(Bitmap.Config.ARGB_8888, true);
		
		float scale = c.getResources().getDisplayMetrics().density;

		// Create and style the paint string
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(c.getResources().getColor(R.color.Type));
		
		// Set the text size
		paint.setTextSize((int) (TEXT_SIZE * scale));
		// Set the text measurement boundaries
		float ws = paint.measureText(text);
		
		Canvas canvas = new Canvas(bm);
		
		// Set the position and size of the text in the drawable
		canvas.drawText(text, (bm.getWidth() /2f) - (ws/2f),
				bm.getHeight() - ((int) (2 * scale)), paint);
        
        return new BitmapDrawable(c.getResources(), bm);
	}
}
