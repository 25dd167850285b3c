/*
 * Shows a horizontally scrolling row of category buttons built from a Section's filters and tracks
 * which one is selected. setSection rebuilds the row, and a click on a button disables it as the
 * selected one, centres it and notifies listeners that are held by weak reference. getState and
 * restoreState carry the selected index and scroll offset across recreation. A restore replays a
 * click in a silent mode that jumps to the saved offset without notifying anyone, and it defers
 * that scroll to onLayout when the views are not yet measured.
 */
package com.mividex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mividex.R;
import com.mividex.models.Filter;
import com.mividex.models.Section;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CategoriesView extends FrameLayout {
	
	private final static String TAG = "CategoriesView";
	private final static String SELECTED_INDEX = "SELECTED_INDEX";
	private final static String SCROLL_POSITION = "SCROLL_POSITION";
		
	private HorizontalScrollView mScrollView;
	private LinearLayout mLayout;
	/**
	 * Index into buttons of the last clicked button, set in onButtonClick; it stays 0 until a
	 * click happens.
	 */
	private int selectedIndex;
	/**
	 * Horizontal pixel offset of mScrollView, either computed when a button is centred or loaded
	 * by restoreState.
	 */
	private int scrollPosition = 0;
	/**
	 * Set by restoreState just before performClick so that onButtonClick treats that click as a
	 * restore rather than a user choice, then cleared there.
	 */
	private boolean ninjaSelect = false;
	/**
	 * Set when a restore happens before measurement; onLayout then repeats the scroll once and
	 * clears it.
	 */
	private boolean scheduledScroll = false;
	public ArrayList<Button> buttons;
	/**
	 * Weak references, so registering does not keep a listener alive; entries whose listener was
	 * collected are pruned during notification.
	 */
	private ArrayList<WeakReference<CategoryListener>> mListeners;
	
	private Section mSection;
	
	public interface CategoryListener {
		public void didSelectCategoryAtIndex(int index);
	}
	
	public CategoriesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View v = inflater.inflate(R.layout.categories_row, null);
		mScrollView = (HorizontalScrollView)v.findViewById(R.id.scrollView);		
		mLayout = (LinearLayout)v.findViewById(R.id.categoriesLayout);
		addView(v);
		
		buttons = new ArrayList<Button>();
		mListeners = new ArrayList<WeakReference<CategoryListener>>();
	}
	
	/**
	 * Field initializers run after super() and before the constructor body, so the inflater is
	 * already set when the constructor inflates the row.
	 */
	private final LayoutInflater inflater = (LayoutInflater) getContext()
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public Section getSection() {
		return	mSection;
	}
	
	public void setSection(Section s) {
		mSection = s;
		setupCategories();
	}
	
	/**
	 * Expects a map from getState. An index beyond the current buttons is ignored, but the scroll
	 * offset is still kept, so setSection must run first for the selection to apply.
	 */
	public void restoreState(LinkedHashMap<String,Object> state) {
		int index = (Integer)state.get(SELECTED_INDEX);
		scrollPosition = (Integer)state.get(SCROLL_POSITION);
		if (index < buttons.size()) {
			ninjaSelect = true;
			buttons.get(index).performClick();
		}
	}
	
	public LinkedHashMap<String,Object> getState() {
		LinkedHashMap<String,Object> state = new LinkedHashMap<String,Object>();
		state.put(SELECTED_INDEX, selectedIndex);
		state.put(SCROLL_POSITION, scrollPosition);
		return state;
	}
	
	/**
	 * Button 0 is always the default entry ("All" for a section named articles in any case,
	 * otherwise "Popular") and button i+1 is filter i. For example, filters [A, B] give POPULAR, A
	 * and B, so choosing B reports index 2. No section or no filters leaves the row empty.
	 */
	private void setupCategories() {
		if (!buttons.isEmpty()) {
			for (Button b : buttons) {
				mLayout.removeView(b);
			}
			buttons.clear();
		}
		
		if (mSection != null && mSection.filters != null && !mSection.filters.isEmpty()) {
			if (mSection.name.toLowerCase().equals("articles")) {
				addButtonWithName("All", true);
			} else {
				addButtonWithName("Popular", true);				
			}
			for (Filter f : mSection.filters) {
				addButtonWithName(f.name);
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (scheduledScroll) {
		    mScrollView.scrollTo(scrollPosition, 0);
			scheduledScroll = false;
		}
	}
	
	private void addButtonWithName(String name) {
		addButtonWithName(name, false);
	}
	
	private void addButtonWithName(String name, boolean selected) {
		Button b = (Button) inflater.inflate(R.layout.category_button, null);
		b.setText(name.toUpperCase());
		// A disabled button marks the selection, which also stops the selected button from being
		// clicked again.
		b.setEnabled(!selected);
		b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onButtonClick(v);
			}});
		
		buttons.add(b);
		mLayout.addView(b);			
	}
	private void onButtonClick(View v) {
		v.setEnabled(false);
		for (Button b : buttons) {
			if (!v.equals(b)) {
				b.setEnabled(true);
			}
		}
		
		selectedIndex = buttons.indexOf(v);
		
		// Restoring state: jump to the saved scroll position without notifying listeners
		if (ninjaSelect) {
			// A scroll issued before measurement may not hold, so onLayout repeats it after the
			// first layout.
			if (mScrollView.getWidth() == 0 || mLayout.getWidth() == 0) {
				scheduledScroll = true;
		}
			mScrollView.scrollTo(scrollPosition, 0);
			ninjaSelect = false;
		} else {
			// Centres the clicked button. For example, left 300, width 100 and a 400-wide scroll
			// view give 300 + 50 - 200 = 150. Negative or too-large values are clamped by
			// HorizontalScrollView.
			scrollPosition = v.getLeft()+v.getWidth()/2-mScrollView.getWidth()/2;
			mScrollView.smoothScrollTo(scrollPosition, 0);
			// The explicit Iterator lets collected references be removed mid-loop without a
			// ConcurrentModificationException.
			Iterator<WeakReference<CategoryListener>> it = mListeners.iterator();
			while (it.hasNext()) {
				CategoryListener l = it.next().get();
				if (l != null) {
					l.didSelectCategoryAtIndex(selectedIndex);
				} else {
					it.remove();
				}
			}
		}
	}

	/**
	 * Duplicates are not checked, so a listener added twice is notified twice.
	 */
	public void addListener(CategoryListener l) {
		mListeners.add(new WeakReference<CategoryListener>(l));
	}
	
	/**
	 * Matches by identity and removes every entry for that listener.
	 */
	public void removeListener(CategoryListener l) {
		Iterator<WeakReference<CategoryListener>> it = mListeners.iterator();
		while (it.hasNext()) {
			if (it.next().get() == l) {
				it.remove();
			}
		}
	}
}
