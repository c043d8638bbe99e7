/*
 * LinearLayout that caps its width by shrinking the incoming width spec before normal measuring.
 */
package com.velterio.skynav;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MaxWidthLinearLayout extends LinearLayout {

	private final int maxWidth;

	public MaxWidthLinearLayout(Context context) {
		super(context);
		// Instances created in code get maxWidth 0, which disables the cap.
		this.maxWidth = 0;
	}
	
	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthLinearLayout);
		// Without the attribute the cap defaults to Integer.MAX_VALUE, which never shrinks a spec.
		maxWidth = a.getDimensionPixelSize(0, Integer.MAX_VALUE);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		// Example: maxWidth 800 turns a 1200 px EXACTLY spec into an 800 px EXACTLY spec.
		if(maxWidth > 0 && maxWidth < specWidth) {
			int specMode = View.MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, specMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
