/*
 * An image button that shows the track-up icon and, in map mode 1, turns it to follow the track
 * reported by the attached MapView2. While it is attached to a window it keeps itself redrawing:
 * attaching posts redrawRunnable after 500 ms, each onDraw posts it again after 100 ms in mode 1
 * or 500 ms otherwise, and detaching removes any pending post.
 */
package com.velterio.skynav.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.velterio.skynav.R;

public class MapModeButton extends ImageButton {
	private int mapMode = 0;
	private MapView2 mapView = null;
	private Handler handler = new Handler();
	private Runnable redrawRunnable = new MapModeButtonInvalidator(this);
	
	/**
	 * Field initializers run after the superclass constructor, so getResources() is already usable
	 * here.
	 */
	private Bitmap active = BitmapFactory.decodeResource(getResources(), R.drawable.trackup_active);
	private Bitmap inactive = BitmapFactory.decodeResource(getResources(), R.drawable.trackup_inactive);

	public MapModeButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MapModeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setImageBitmap(active);
		setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		handler.postDelayed(redrawRunnable, 500);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		handler.removeCallbacks(redrawRunnable);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		
		// mode 1: rotate the icon with the current track
		if(mapView != null && mapMode == 1) {			
			// Rotates about the view's center using integer halves; a 49-pixel-wide view turns
			// about x = 24.
			canvas.rotate(mapView.getSavedTrack(), getWidth() / 2, getHeight() / 2);
		}
		
		super.onDraw(canvas);
		// restore() undoes the rotation so it affects only this draw of the icon.
		canvas.restore();
		
		handler.postDelayed(redrawRunnable, (mapMode == 1 ? 100 : 500));
	}

	/**
	 * Mode 0 shows the inactive bitmap; every other mode shows the active one, but only mode 1
	 * rotates it.
	 */
	public void setMapMode(int mode) {
		mapMode = mode;
		setImageBitmap(mapMode == 0 ? inactive : active);		
		invalidate();
	}
	
	public void setMapView(MapView2 mapView) {
		this.mapView = mapView;
	}
}
