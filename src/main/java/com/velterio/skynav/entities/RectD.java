/*
 * Holds a rectangle as four public doubles that callers read and write directly. Width and height
 * are worked out on each call, and asRect turns the rectangle into an integer Rect.
 */
package com.velterio.skynav.entities;

import android.graphics.Rect;

/**
 * A rectangle of doubles on the map plane; top is the larger y.
 */
public class RectD {

	public double left;
	public double top;
	public double right;
	public double bottom;

	public RectD() {
	}

	public RectD(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public RectD(RectD r) {
		this(r.left, r.top, r.right, r.bottom);
	}

	public double width() {
		return right - left;
	}

	public double height() {
		// This is positive when top lies above bottom: top 10 and bottom 4 give 6.
		return top - bottom;
	}

	public Rect asRect() {
		// Each cast truncates toward zero, so 1.9 becomes 1 and -1.9 becomes -1.
		return new Rect((int) left, (int) top, (int) right, (int) bottom);
	}
}
