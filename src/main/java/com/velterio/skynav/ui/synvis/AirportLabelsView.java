/*
 * Draws tappable labels for nearby airports over the synthetic-vision scene and opens a quick-info
 * dialog when one is tapped. Each onDraw reloads the airport list once it is over 30 seconds old.
 * It projects every airport to the screen with the SynVisView's view and projection matrices. A
 * label is kept only if its padded box misses every label already placed this frame, so airports
 * earlier in the sorted list win. The placed boxes serve onTouchEvent for hit testing, and
 * getAirportsForDrawing exposes the airports that were drawn. setSynVisView must be called before
 * the first draw.
 */
package com.velterio.skynav.ui.synvis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLU;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.ui.map.AirportQuickInfoFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class AirportLabelsView extends View
{
	private boolean airportsEnabled = true;
	private Paint paint;
	private List<Airport> airports = new ArrayList<>();
	private AirportData airportData;
	private LocationData.SpeedUnits speedUnits;
	/**
	 * Padded boxes placed in the current frame, rebuilt by onDraw and read by onTouchEvent for
	 * hits.
	 */
	private List<Label> labels = new ArrayList<>();
	
	/**
	 * Airports whose labels were drawn in the last frame, guarded by its own monitor while
	 * getAirportsForDrawing copies it.
	 */
	private List<Airport> airportsForDrawing = new ArrayList<>();

	private long lastUpdateMillis = 0;
	private final int refreshIntervalMillis = 30000;
	private int[] viewport = new int[4];
	private float density;
	
	private boolean labelPressed = false;
	
	private SynVisView synVisView;
	
	public AirportLabelsView(Context context)
	{
		super(context);

		initialize();
	}
	
	public AirportLabelsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initialize();
	}

	public AirportLabelsView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initialize();
	}

	@SuppressLint("NewApi")
	public AirportLabelsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		initialize();
	}
	
	private void initialize()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Only the stored value kts selects knots, and a missing value defaults to it; any other
		// value gives miles per hour.
		speedUnits = preferences.getString("units", "kts").equals("kts") ? LocationData.SpeedUnits.KNOTS : LocationData.SpeedUnits.MILES_PER_HOUR;
		
		density = getContext().getResources().getDisplayMetrics().density;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		airportData = new AirportData();
	}
	
	private void showQuickInfo(Airport apt) {
		FragmentManager fm = ((Activity) getContext()).getFragmentManager();
		
		AirportQuickInfoFragment
				.newInstance(apt)
				.show(fm, "quick_info");
	}

	private void updateAirports()
	{
		try
		{
			synchronized(airports)
			{
				airports = airportData.getAirportsWithinRadius(Application.getInstance().getLastLocation().longitude, Application.getInstance().getLastLocation().latitude, 2.0);
				Collections.sort(airports, new AirportDistanceComparator(this));

				// Keeps the first 50 in comparator order, e.g. 120 found gives 50 and 12 found
				// gives all 12.
				airports = airports.subList(0, Math.min(50, airports.size()));
			}
		}
		catch (Exception e)
		{
			// A failure is only printed; the timestamp below still advances, so the next try waits
			// the full interval.
			e.printStackTrace();
		}

		lastUpdateMillis = System.currentTimeMillis();
	}
	
	public List<Airport> getAirports() {
		synchronized(airports) {
			return new ArrayList<Airport>(airports);
		}
	}

	public List<Airport> getAirportsForDrawing() {
		synchronized(airportsForDrawing) {
			return new ArrayList<Airport>(airportsForDrawing);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(!airportsEnabled)
			return;
		
		// Because lastUpdateMillis starts at 0, the first draw always loads airports.
		if(System.currentTimeMillis() > lastUpdateMillis + refreshIntervalMillis)
			updateAirports();
		
		float[] out = new float[3];
		double[] view = synVisView.getViewPosition();
		
		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = canvas.getWidth();		
		viewport[3] = canvas.getHeight();		

		float[] viewVector = synVisView.getLookatVector();
		
		synchronized(airportsForDrawing) {
			
			labels.clear();
			airportsForDrawing.clear();
			
			Rect bounds = new Rect();
			// Margin widens only the drawn background, and padding enlarges only the collision and
			// tap box; both scale with density, e.g. 30 dp is 90 px at density 3.
			final float margin = 7.0f * density;			
			final float padding = 30.0f * density;
			
			for(Airport apt : airports) {
				
				double x = MercatorProjection.lonToX(apt.getLocation().getLongitude());
				double y = MercatorProjection.latToY(apt.getLocation().getLatitude());
	
				float lookAtX = (float) (view[0] - x);
				float lookAtY = (float) (view[1] - y);
				float lookAtZ = -304.8f;
				
				// discard points behind the viewpoint
				float dot = viewVector[0] * lookAtX + viewVector[1] * lookAtY + viewVector[2] * lookAtZ;
				// Written as !(dot > 0), so a zero or NaN dot product is skipped too.
				if(!(dot > 0))
					continue;
				
				if(GLU.gluProject((float)(view[0] - x),
						(float)(view[1] - y),
						-304.8f,
						synVisView.getViewMatrix(), 0,
						synVisView.getProjectionMatrix(), 0,
						viewport, 0,
						out, 0) == GL10.GL_TRUE) {
					
					// distanceTo gives meters; dividing by 1852 gives nautical miles and by
					// 1609.34 statute miles, matching the nm or mi suffix.
					float distanceMiles = apt.getLocation().distanceTo(Application.getInstance().getLastLocation().location) / (speedUnits == LocationData.SpeedUnits.KNOTS ? 1852 : 1609.34f);
					
					String aptName = String.format(Locale.US, "%s - %.1f%s",
							apt.getShortName(),
							distanceMiles,
							speedUnits == LocationData.SpeedUnits.KNOTS ? "nm" : "mi");
	
					float x1 = out[0];
					// gluProject counts y up from the bottom, while the canvas counts down from
					// the top.
					float y1 = viewport[3] - out[1];
	
					// font size varies by distance
					float fntSize = Math.min(20, Math.max(8, -8.0f * (float)Math.log(distanceMiles) + 40.0f));
	
					// fntSize is 40 minus 8 ln(distance), clamped to 8..20: 20 units away gives
					// about 16, beyond about 55 gives 8, and 0 gives 20 because log(0) is negative
					// infinity.
					paint.setTextSize(fntSize * density);
					paint.setStyle(Style.FILL);
					paint.getTextBounds(aptName, 0, aptName.length(), bounds);
		
					float w = bounds.width();
					float h = bounds.height();
					
					RectF boundsRect = new RectF();
					
					// The box spans the text width and twice the text height around the projected
					// point, plus padding on every side, and overlap is tested on this padded box.
					boundsRect.left = x1 - w / 2.0f - padding;
					boundsRect.right = x1 + w / 2.0f + padding;
					boundsRect.top = y1 - h - padding;
					boundsRect.bottom = y1 + h + padding;
					
					boolean intersects = false;
					
					for(Label other : labels) {
						
						if(RectF.intersects(boundsRect, other.bounds)) {
							intersects = true;
							break;
						}
						
					}
					
					if(!intersects) {
						
						// A copy is stored because boundsRect is shrunk next for drawing; the
						// stored padded box is also the tap target.
						labels.add(new Label(new RectF(boundsRect), apt));
						airportsForDrawing.add(apt);
						
						// Padding is removed again, then margin widens the box horizontally for
						// the background; vertically it keeps one text height above and below the
						// point.
						boundsRect.left += padding;
						boundsRect.right -= padding;
						boundsRect.top += padding;
						boundsRect.bottom -= padding;
						
						boundsRect.left -= margin;
						boundsRect.right += margin;
						
						paint.setColor(Color.rgb(64, 64, 64));
						paint.setStyle(Style.FILL);
						canvas.drawRoundRect(boundsRect, 3 * density, 3 * density, paint);
	
						paint.setColor(Color.WHITE);
						paint.setStyle(Style.FILL);
						canvas.drawText(aptName, x1 - w / 2.0f, y1 + h / 2.0f, paint);
	
					}
					
				}
				
			}
		}

		// Asking for another draw every frame keeps labels aligned with the moving scene and lets
		// the refresh check run.
		invalidate(); // continuously repaint
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Consuming the down event on a label is what lets this view receive the matching up; a
		// down elsewhere returns false and leaves the gesture to others.
		if(event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			for(Label label : labels) {
				if(label.bounds.contains(event.getX(), event.getY())) {
					labelPressed = true;
					return true;
				}
			}
		}
		else if(labelPressed && event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
			// The release may land on a different label than the press, and that label is shown; a
			// release on no label only clears the flag.
			for(Label label : labels) {
				if(label.bounds.contains(event.getX(), event.getY())) {
					showQuickInfo(label.airport);
					labelPressed = false;
					return true;
				}
			}
			labelPressed = false;
		}
		return false;
	}
	
	void setAirportsEnabled(boolean enabled) {
		airportsEnabled = enabled;
	}
	
	public void setSynVisView(SynVisView view) {
		synVisView = view;
	}
	
	private static class Label
	{
		RectF bounds;
		Airport airport;
		
		Label(RectF rect, Airport apt) {
			bounds = rect;
			airport = apt;
		}
	}
}
