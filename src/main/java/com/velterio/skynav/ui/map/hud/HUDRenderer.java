/*
 * Draws four configurable readouts in the corners of a map canvas, each as a label, a value and a
 * smaller sub-value. The item in each corner comes from an ItemType ordinal kept in the default
 * shared preferences. The constructor loads these ordinals, the setters write them, and the
 * preference listener rebuilds all four items. Each draw pulls fresh strings from the items and
 * paints them twice: a thick black stroke first, then white fill on top.
 */
package com.velterio.skynav.ui.map.hud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

public class HUDRenderer implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {
	
	private IHUDItem bottomLeft;
	private IHUDItem bottomRight;
	private IHUDItem topLeft;
	private IHUDItem topRight;
	private Paint paint;
	/**
	 * Device pixel density. All text sizes and offsets are multiplied by it, so with density 2 the
	 * main text is 58 px and the side margin is 10 px.
	 */
	private float scale = 1;
	/**
	 * Kept so the setters can reach the default shared preferences after construction.
	 */
	private Context context;
	
	public HUDRenderer(Context context) {
		paint = new Paint();
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored values must be valid ItemType ordinals, because values() is indexed directly.
		// Missing keys fall back to Speed, Track, DistanceNext and EteNext.
		topLeft = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[prefs.getInt("tlItem", HUDItemFactory.ItemType.Speed.ordinal())]);
		topRight = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[prefs.getInt("trItem", HUDItemFactory.ItemType.Track.ordinal())]);
		bottomLeft = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[prefs.getInt("blItem", HUDItemFactory.ItemType.DistanceNext.ordinal())]);
		bottomRight = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[prefs.getInt("brItem", HUDItemFactory.ItemType.EteNext.ordinal())]);
		// Registering lets later commits, from the setters or from elsewhere, rebuild the corners
		// through onSharedPreferenceChanged.
		prefs.registerOnSharedPreferenceChangeListener(this);
		// adjust for screen density
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		scale = metrics.density;
	}
	
	/**
	 * Replaces the item at once and persists its ordinal with commit. When the stored value
	 * changes, the commit also notifies this renderer, which rebuilds all four corners from the
	 * stored values.
	 */
	public void setTopLeft(HUDItemFactory.ItemType type) {
		this.topLeft = HUDItemFactory.getHudItem(type);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("tlItem", type.ordinal());
		editor.commit();
	}

	public void setTopRight(HUDItemFactory.ItemType type) {
		this.topRight = HUDItemFactory.getHudItem(type);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("trItem", type.ordinal());
		editor.commit();
	}

	public void setBottomLeft(HUDItemFactory.ItemType type) {
		this.bottomLeft = HUDItemFactory.getHudItem(type);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("blItem", type.ordinal());
		editor.commit();
	}

	public void setBottomRight(HUDItemFactory.ItemType type) {
		this.bottomRight = HUDItemFactory.getHudItem(type);
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("brItem", type.ordinal());
		editor.commit();
	}

	public IHUDItem getBottomLeft() {
		return bottomLeft;
	}

	public IHUDItem getBottomRight() {
		return bottomRight;
	}

	public IHUDItem getTopLeft() {
		return topLeft;
	}

	public IHUDItem getTopRight() {
		return topRight;
	}

	/**
	 * Callers pass the canvas size in pixels, which positions the right-hand and bottom items.
	 */
	public void DrawHud(Canvas canvas, int screenWidth, int screenHeight) {
		drawItems(canvas, screenWidth, screenHeight);
	}
	
	/**
	 * Sets every paint property it relies on before each pass. The single Paint is reused across
	 * calls, and the two passes need different styles.
	 */
	private void drawItems(Canvas canvas, int screenWidth, int screenHeight) {
		Rect bounds;
		
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		bounds = new Rect();
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		// Measures a sample string at the main and sub text sizes to get the line heights used to
		// place the bottom rows.
		paint.setTextSize(29 * scale);
		paint.getTextBounds("IZLTY", 0, 5, bounds);
		
		Rect subBounds = new Rect();
		paint.setTextSize(15 * scale);
		paint.getTextBounds("IZLTY", 0, 5, subBounds);
		
		// Outline pass: FILL_AND_STROKE with a stroke of 5 times scale thickens each glyph in
		// black. The white pass must come after it, or the outline would cover the text.
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(5 * scale);
		paint.setTextSize(29 * scale);
		canvas.drawText(topLeft.getLabel(), 5 * scale, 30 * scale, paint);
		// Right-aligns by subtracting the measured text width and a margin of 5 times scale. With
		// width 1080, a 100 px label and scale 2, x is 970.
		canvas.drawText(topRight.getLabel(), screenWidth - paint.measureText(topRight.getLabel()) - 5 * scale, 30 * scale, paint);
		// The label's baseline sits 2.5 main line heights above the screen bottom and the value's
		// one line height above it. The sub-value's baseline sits one sub line height above the
		// bottom, then 10 times scale lower.
		canvas.drawText(bottomLeft.getLabel(), 5 * scale, screenHeight - bounds.height() * 2.5f, paint);
		canvas.drawText(bottomRight.getLabel(), screenWidth - paint.measureText(bottomRight.getLabel()) - 5 * scale, screenHeight - bounds.height() * 2.5f, paint);
		
		paint.setTextSize(29 * scale);
		canvas.drawText(topLeft.getValue(), 5 * scale, 60 * scale, paint);
		canvas.drawText(topRight.getValue(), screenWidth - paint.measureText(topRight.getValue()) - 5 * scale, 60 * scale, paint);
		canvas.drawText(bottomLeft.getValue(), 5 * scale, screenHeight - bounds.height(), paint);
		canvas.drawText(bottomRight.getValue(), screenWidth - paint.measureText(bottomRight.getValue()) - 5 * scale, screenHeight - bounds.height(), paint);

		paint.setTextSize(15 * scale);
		paint.setStrokeWidth(2 * scale);
		canvas.drawText(topLeft.getSubValue(), 5 * scale, 80 * scale, paint);
		canvas.drawText(topRight.getSubValue(), screenWidth - paint.measureText(topRight.getSubValue()) - 5 * scale, 80 * scale, paint);
		canvas.drawText(bottomLeft.getSubValue(), 5 * scale, screenHeight - subBounds.height() + 10 * scale, paint);
		canvas.drawText(bottomRight.getSubValue(), screenWidth - paint.measureText(bottomRight.getSubValue()) - 5 * scale, screenHeight - subBounds.height() + 10 * scale, paint);
		
		// Fill pass: draws the same text at the same positions in white with no stroke. It
		// recomputes the bounds at the same sizes, so positions match the outline pass.
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(0);
		paint.setTextSize(29 * scale);
		paint.getTextBounds("IZLTY", 0, 5, bounds);
		canvas.drawText(topLeft.getLabel(), 5 * scale, 30 * scale, paint);
		canvas.drawText(topRight.getLabel(), screenWidth - paint.measureText(topRight.getLabel()) - 5 * scale, 30 * scale, paint);
		canvas.drawText(bottomLeft.getLabel(), 5 * scale, screenHeight - bounds.height() * 2.5f, paint);
		canvas.drawText(bottomRight.getLabel(), screenWidth - paint.measureText(bottomRight.getLabel()) - 5 * scale, screenHeight - bounds.height() * 2.5f, paint);
		
		paint.setTextSize(29 * scale);
		paint.getTextBounds("IZLTY", 0, 5, bounds);
		canvas.drawText(topLeft.getValue(), 5 * scale, 60 * scale, paint);
		canvas.drawText(topRight.getValue(), screenWidth - paint.measureText(topRight.getValue()) - 5 * scale, 60 * scale, paint);
		canvas.drawText(bottomLeft.getValue(), 5 * scale, screenHeight - bounds.height(), paint);
		canvas.drawText(bottomRight.getValue(), screenWidth - paint.measureText(bottomRight.getValue()) - 5 * scale, screenHeight - bounds.height(), paint);

		paint.setTextSize(15 * scale);
		paint.getTextBounds("IZLTY", 0, 5, subBounds);
		canvas.drawText(topLeft.getSubValue(), 5 * scale, 80 * scale, paint);
		canvas.drawText(topRight.getSubValue(), screenWidth - paint.measureText(topRight.getSubValue()) - 5 * scale, 80 * scale, paint);
		canvas.drawText(bottomLeft.getSubValue(), 5 * scale, screenHeight - subBounds.height() + 10 * scale, paint);
		canvas.drawText(bottomRight.getSubValue(), screenWidth - paint.measureText(bottomRight.getSubValue()) - 5 * scale, screenHeight - subBounds.height() + 10 * scale, paint);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		topLeft = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[sharedPreferences.getInt("tlItem", HUDItemFactory.ItemType.Speed.ordinal())]);
		topRight = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[sharedPreferences.getInt("trItem", HUDItemFactory.ItemType.Track.ordinal())]);
		bottomLeft = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[sharedPreferences.getInt("blItem", HUDItemFactory.ItemType.DistanceNext.ordinal())]);
		bottomRight = HUDItemFactory.getHudItem(HUDItemFactory.ItemType.values()[sharedPreferences.getInt("brItem", HUDItemFactory.ItemType.EteNext.ordinal())]);
	}

}
