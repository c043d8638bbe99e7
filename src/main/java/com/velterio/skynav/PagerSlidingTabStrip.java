/*
 * A scrolling tab row for a ViewPager. setViewPager builds one TextView per adapter page inside a
 * horizontal LinearLayout and registers a page-change listener. That listener stores the current
 * page and scroll offset, and onDraw uses them to slide the indicator between tabs as the pager
 * moves. The text setters are read only while tabs are built, so they must be called before
 * setViewPager. The paint colour setters take effect at the next draw.
 */
package com.velterio.skynav;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs over a ViewPager: one tab per page with the adapter's page title, an indicator
 * under the current page's tab and dividers between the tabs. A tap on a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	ViewPager pager;
	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final Paint dividerPaint = new Paint();
	private int currentPosition = 0;
	private float currentOffset = 0f;
	private int textColor = 0xFFFFFFFF;
	private int textSize = 12;
	private boolean allCaps = true;
	private boolean shouldExpand = false;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport makes the tab row at least as wide as the strip, which lets weighted tabs
		// share its full width.
		setFillViewport(true);
		// HorizontalScrollView skips onDraw by default; this turns it on for the indicator and
		// dividers.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
		indicatorPaint.setColor(0xFF90A4AE);
		dividerPaint.setColor(0x40FFFFFF);
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				currentPosition = position;
				// The offset, in [0,1), is how far the pager has moved from the page at position
				// toward the next one.
				currentOffset = offset;
				invalidate();
			}
		});
		tabsContainer.removeAllViews();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			// A null title shows as an empty tab. allCaps upper-cases the title in the default
			// locale.
			tab.setText(title == null ? "" : (allCaps ? title.toString().toUpperCase() : title));
			tab.setGravity(Gravity.CENTER);
			tab.setTextColor(textColor);
			// The size is taken in raw pixels, not scaled units.
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setPadding(24, 0, 24, 0);
			tab.setOnClickListener(new PageTabClickListener(this, i));
			// When expanding, every tab gets weight 1 on zero width, so the tabs share the width
			// equally. Otherwise each tab is as wide as its text plus padding.
			tabsContainer.addView(tab, shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Sets the starting tab before any scroll event arrives, so the first draw marks the right
		// one.
		currentPosition = pager.getCurrentItem();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabsContainer.getChildCount() == 0) {
			return;
		}
		int height = getHeight();
		View tab = tabsContainer.getChildAt(currentPosition);
		float left = tab.getLeft();
		float right = tab.getRight();
		// Interpolation example: position 1 with offset 0.25, a tab spanning 100–200 and a next
		// tab spanning 200–350 give an indicator from 125 to 237.5. The last tab never
		// interpolates.
		if (currentOffset > 0f && currentPosition < tabsContainer.getChildCount() - 1) {
			View next = tabsContainer.getChildAt(currentPosition + 1);
			left += (next.getLeft() - left) * currentOffset;
			right += (next.getRight() - right) * currentOffset;
		}
		// The indicator is 6 px high, along the bottom edge.
		canvas.drawRect(left, height - 6, right, height, indicatorPaint);
		// A divider sits at the right edge of every tab but the last. Each is 1 px wide and runs
		// from a quarter to three quarters of the height.
		for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
			float x = tabsContainer.getChildAt(i).getRight();
			canvas.drawRect(x, height / 4, x + 1, height * 3 / 4, dividerPaint);
		}
	}

	public void setTextColorResource(int resId) {
		textColor = getResources().getColor(resId);
	}

	public void setDividerColorResource(int resId) {
		dividerPaint.setColor(getResources().getColor(resId));
	}

	public void setIndicatorColorResource(int resId) {
		indicatorPaint.setColor(getResources().getColor(resId));
	}

	public void setAllCaps(boolean allCaps) {
		this.allCaps = allCaps;
	}

	public void setTextSize(int textSizePx) {
		textSize = textSizePx;
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
	}
}
