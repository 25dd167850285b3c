/*
 * Draws a centered row of dots, one per page, with the active page in a different color, and
 * follows a ViewPager through onPageSelected. Setting the page count or active page triggers a
 * redraw.
 */
package com.mividex.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class BPageControl extends View implements ViewPager.OnPageChangeListener {
	protected int activePage;
	protected int numberOfPages;
	protected LayoutInflater mLayoutInflater;
	/**
	 * Screen density, used to turn dp sizes into pixels.
	 */
	private final float scale;
	
	Paint paint = new Paint();

	public BPageControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.scale = getResources().getDisplayMetrics().density;
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
				
		// Radius 3 dp and spacing 16 dp, rounded to whole pixels; at density 2 they are 6 and 32.
		float radius = Math.round(3 * scale);
		float offset = Math.round(16 * scale);
		
		float viewCenterX = getWidth()/2.0f;
		// Centers the row: at width 400 with 3 pages and density 2, oX = 200 - 48 = 152, so dot
		// centers fall at 168, 200 and 232.
		float oX = viewCenterX - ((float) numberOfPages*offset)/2;
		
		
		for (int i=0; i<numberOfPages; i++) {
			
			if (activePage == i) {
				paint.setColor(Color.parseColor("#eecccccc"));
			} else {
				paint.setColor(Color.parseColor("#aa888888"));
			}
			
			paint.setStyle(Paint.Style.FILL);
			
			
			canvas.drawCircle(oX+(offset*i)+(offset/2), (getHeight()/2.0f), radius, paint);
		}
	}
	
	public void setActivePage(int activePage) {
		// invalidate schedules onDraw so the new highlight appears.
		this.activePage = activePage;
		invalidate();
	}
	
	public int getActivePage() {
		return activePage;
	}
	
	public void setNumberOfPages(int pages) {
		numberOfPages = pages;
		invalidate();
	}

	public int getNumberOfPages() {
		return numberOfPages;
	}

	@Override
	public void onPageSelected(int position) {
		this.setActivePage(position);
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
