/*
 * Displays a moving aviation map on a SurfaceView and turns touches into panning, pinch zoom,
 * object lookup and route editing. GPS fixes, pan and zoom calls update a MapRenderer under
 * bitmapLock and then wake two background threads. The map rendering thread fills mapBitmap. The
 * inner RenderThread, on each wake-up, locks the surface and calls doDraw, which rotates and
 * scales that bitmap onto the screen and paints the route, HUD, status texts and alerts on top.
 * The activity calls onResume before anything that touches the threads, onPause when hidden and
 * onDestroy at the end, and follow state, position and zoom persist in the activity's preferences
 * between these calls.
 */
package com.velterio.skynav.ui.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.MultiTouchController;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.AirSigmet;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Airspace;
import com.velterio.skynav.entities.Chart;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.Metar;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Tfr;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.traffic.TrafficManager;
import com.velterio.skynav.ui.map.hud.HUDRenderer;
import com.velterio.skynav.xm.XMManager;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Minutes;

/**
 * Serves as its own SurfaceHolder callback and as the single draggable object for
 * MultiTouchController, so a pinch scales the whole map rather than any item on it.
 */
public class MapView extends SurfaceView implements SurfaceHolder.Callback, MultiTouchController.MultiTouchObjectCanvas<Object> {

	/**
	 * Null until assigned from outside; showObjectsAt and onDestroy call it without a check.
	 */
	public DataManager dataManager = null;
	ImageButton followButton;
	/**
	 * Holds the zoom, map position, GPS position and track set from this view, and converts
	 * between screen pixels and mercator meters.
	 */
	MapRenderer mapRenderer = new MapRenderer(this);
	HUDRenderer hudRenderer = new HUDRenderer(getContext());
	/**
	 * Created and started inside RenderThread.run, so it stays null until the render thread first
	 * runs.
	 */
	Thread mapRenderThread;
	
	/**
	 * Meter position that metersToBufferPixels places at the center of the off-screen buffer.
	 */
	PointD mapCenterMeters = new PointD();
	
	public boolean loadingFlag = false;
	public boolean suspended = false;
	/**
	 * Set when a multi-touch gesture starts and cleared when a pinch zoom is committed; while
	 * true, doDraw leaves out the route, track line, compass rose and ownship overlays.
	 */
	public volatile boolean dragging = false;
	/**
	 * Zeroed whenever GPS following is turned on, a zoom button is used or a second finger touches
	 * down.
	 */
	PointD panDelta = new PointD(0, 0);
	
	float displayDensity = 1.0f;
	
	float touchX;
	float touchY;
	int touchSlop;
	long lastTouchTime = 0;
	
	public LayerConfig layerConfig = new LayerConfig();
	public Object bitmapLock = new Object();
	RenderThread renderThread;
	Paint bitmapPaint = new Paint();
	Paint textPaint = new Paint();
	Paint outlinePaint = new Paint();
	private GestureDetector gestureDetector;
	
	private double mercatorX;
	private double mercatorY;
	
	private PointF panOffset = new PointF(0, 0);
	private PointF pinchFocus = new PointF(0, 0);	
	long lastZoomTime = 0;
	/**
	 * Live pinch scale applied to the cached bitmap in doDraw; 1 means no pinch in progress.
	 */
	float zoomScale = 1;
	/**
	 * ln(scale) times this value is the logarithm of the pinch scale in base 1.5384615384615383,
	 * so each whole factor of that base counts as one zoom level; selectObject shows worked
	 * numbers.
	 */
	private static final double zoomScaleFactor = 1/(Math.log(1.5384615384615383D));
	
	float defaultTrack = -1;
	
	boolean routeEditingEnabled;
		
	Waypoint draggedWaypoint = null;
	
	boolean dirty = false;
	
	private MultiTouchController<Object> multiTouchController = new MultiTouchController<Object>(this);
	
	private volatile boolean adsbConnected = false;
	private volatile boolean adsbHeartbeat = false;
	private volatile boolean adsbUplink = false;
	
	private volatile boolean xrxConnected = false;
	private volatile boolean xrxHeartbeat = false;
	
	private volatile DateTime satelliteTimestamp;
	private volatile DateTime radarTimestamp;
	
	volatile boolean trafficAlertShown = false;
	
	/**
	 * Static, so every MapView instance shares these buffers; doDraw reads mapBitmap while holding
	 * renderLock.
	 */
	static volatile MapBitmap renderBitmap = new MapBitmap();
	static volatile MapBitmap mapBitmap = new MapBitmap();
	
	Waypoint pendingWaypoint;
	private Waypoint activateLegWaypoint = null;
	
	private Bitmap noGpsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nogps);
	
	private Bitmap busyBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.busy);
	
	Coordinate pendingCoordinate = null;
	
	/**
	 * 0 forces rotation to 0; 1 turns the map by the GPS track while following. toggleMapMode only
	 * alternates 0 and 1, but setMapMode accepts any int, and any nonzero mode gets the
	 * quarter-screen offset when following.
	 */
	private int mapMode = 1;
		
	boolean followGps = true;
	boolean hideGpsIndicator = false;
	
	/**
	 * Track from the latest fix, kept so followGpsLocation can restore track rotation without
	 * waiting for another fix.
	 */
	private float lastGpsTrack = 0.0f;
	/**
	 * Degrees. doDraw turns the bitmap by the negative of this value and transformPoint turns
	 * touches by the positive value, so a touch maps back into the unrotated map frame.
	 */
	float mapRotation = 0;
	
	public int hudWidth = 163;
	public int hudAlpha = 255;
	
	boolean busy = false;
	
	public boolean showExtendedTrack = false;
	
	public int refreshIntervalMs = 60 * 1000;
	public int refreshLimit = 5;
	
	public boolean showNavaids = true;
	
	/**
	 * Finds the map objects near a screen point and either opens the quick info for one of them or
	 * offers a chooser. TFRs, airspaces and AIRMET/SIGMETs are queried at the point itself.
	 * Waypoints and METARs are searched within a radius equal to the meter width of 25 screen
	 * pixels at the current zoom.
	 */
	final void showObjectsAt(float x, float y) {
		
		// Convert the screen point to map meters.
		
		PointD screen = mapRenderer.actualScreenPixelsToMeters(x, y);
		
		double gpsX = (double)MercatorProjection.xToLon(screen.x);
		double gpsY = (double)MercatorProjection.yToLat(screen.y);

		List<Tfr> tfrs = dataManager.getTFRsFromPoint(gpsY, gpsX);
		
		List<Airspace> airspaces = dataManager.getAirspaceFromPoint(gpsY, gpsX, true);
		List<AirSigmet> airsigmet = dataManager.getAirSigmetsFromPoint(gpsY, gpsX);
		
		List<Object> objects = new ArrayList<Object>();
		
		// Two conversions 25 pixels apart along x give the meters that such a step spans. If one
		// pixel covers 30 m, difference is 750.
		double xStart = mapRenderer.actualScreenPixelsToMeters(0, 0).x;
		double xEnd = mapRenderer.actualScreenPixelsToMeters(25, 0).x;
		double difference = xEnd - xStart;
		
		List<Waypoint> waypoints = dataManager.getNearestWaypoints(gpsY, gpsX, difference);
		List<Metar> metars = dataManager.getMetarsFromPoint(gpsY, gpsX, difference);
		
		// These additions set the row order of the chooser. The titles list below is built in the
		// same order, so the row index that MapViewItemSelectListener receives also indexes
		// objects.
		objects.addAll(airspaces);
		objects.addAll(waypoints);
		objects.addAll(metars);
		objects.addAll(tfrs);
		objects.addAll(airsigmet);
		
		// A single hit other than a TFR or airspace opens its quick info directly; several hits let the user pick one.
		
		if (objects.size() == 1 && !(objects.get(0) instanceof Tfr) && !(objects.get(0) instanceof Airspace)) {
			showQuickInfo(objects.get(0));
		} else if (objects.size() < 1) {
			return;			
		} else {
			
			List<String> titles = new ArrayList<String>();
			
			for (Object object : objects) {
				
				if (object instanceof Airspace) {
					Airspace airspace = (Airspace) object;
					// For the floor, AGL at 0 reads "SFC" with no suffix, AGL at 1200 reads "1200
					// AGL" and MSL at 3000 reads "3000 MSL". The ceiling always shows its number
					// with AGL or MSL, and the name goes on a second line.
					titles.add(String.format("Class %s %s %s to %d %s\n%s", airspace.airspaceClass, (airspace.floorAGL && airspace.floor == 0 ? "SFC" : airspace.floor + ""), (airspace.floorAGL ? (airspace.floor == 0 ? "" : "AGL") : "MSL"), airspace.ceiling, (airspace.ceilingAGL ? "AGL" : "MSL"), airspace.name));
				} else if (object instanceof Airport) {
					titles.add("AIRPORT - " + ((Airport) object).getShortName());
				} else if (object instanceof UserWaypoint) {
					titles.add("USER - " + ((UserWaypoint) object).getShortName());
				} else if (object instanceof Navaid) {
					titles.add(((Navaid) object).facility_type + " - " + ((Navaid) object).getShortName());
				} else if (object instanceof Intersection) {
					titles.add("WPT - " + ((Intersection) object).getName());
				} else if (object instanceof Tfr) {
					Tfr tfr = (Tfr) object;
					// Underscores in the NOTAM id are shown as slashes, so 1_2345 is displayed as
					// 1/2345.
					String title = "TFR - " + tfr.notam_id.replace("_", "/");
					title += "\n" + tfr.lower_alt + "' " + tfr.lower_alt_type 
							+ " to " + tfr.upper_alt + "' " + tfr.upper_alt_type;
					titles.add(title);
				} else if (object instanceof Metar) {
					Metar metar = (Metar) object;
					titles.add("METAR - " + metar.stationCode);
				} else if (object instanceof AirSigmet) {					
					AirSigmet airSigmet = (AirSigmet) object;
					String title;
					// Only SIGMET gets a fixed title; every other type puts its enum name in front
					// of "AIRMET".
					if (airSigmet.type == AirSigmet.AirSigmetType.SIGMET) {
						title = "SIGMET";
					} else {
						title = airSigmet.type.toString() + " AIRMET";
					}
					titles.add(title);
				}
			}
			
			// Create an alert dialog.
			
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle("Select One");
			alert.setItems(titles.toArray(new String[0]), new MapViewItemSelectListener(this, objects));
			AlertDialog dialog = alert.create();
			dialog.show();
		}
	}
	
	/**
	 * Posted by RenderThread.setSurfaceSize after a 500 ms delay that restarts on every size
	 * change.
	 */
	private Runnable resizeRunnable = new BitmapAllocRunnable(this);

	/**
	 * The surface callbacks only forward to renderThread, which onResume must already have
	 * created.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		renderThread.setSurfaceSize(w, h);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread.surfaceReady();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderThread.surfaceGone();
	}
	
	/**
	 * Created while the view is being constructed, so it posts to the thread that built the view.
	 */
	Handler handler = new Handler();
	
	/**
	 * Posted in onResume and removed in onPause and onDestroy. onResume removes it before posting
	 * so that only one copy is ever queued.
	 */
	Runnable tickRunnable = new MapMotionRunnable(this);

	/**
	 * Lets the user pick the field for HUD slot pos from the hudItems array; HudSlotPicker
	 * receives the slot index.
	 */
	private void showHudFieldPicker(int pos) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		alert.setTitle("Pick a Field Type");
		alert.setItems(R.array.hudItems, new HudSlotPicker(this, pos));
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	/**
	 * Opens the quick-info activity that matches the object's runtime type and passes its id as
	 * the "id" extra. An object of any other type starts nothing.
	 */
	private void showQuickInfo(Object o) {
		
		Intent intent = null;
		int id = 0;
		
		if (o instanceof Airport) {
			intent = new Intent(getContext(), AirportQuickInfoActivity.class);
			id = ((Airport) o).getId();
		} else if (o instanceof UserWaypoint) {
			intent = new Intent(getContext(), UserWaypointQuickInfoActivity.class);
			id = ((Waypoint) o).getId();
		} else if (o instanceof Navaid) {
			intent = new Intent(getContext(), NavaidQuickInfoActivity.class);
			id = ((Navaid) o).getId();
		} else if (o instanceof Intersection) {
			intent = new Intent(getContext(), IntersectionQuickInfoActivity.class);
			id = ((Intersection) o).getId();
		} else if (o instanceof Tfr) {
			intent = new Intent(getContext(), TfrQuickInfoActivity.class);
			id = ((Tfr) o).id;
		} else if (o instanceof Metar) {
			intent = new Intent(getContext(), MetarQuickInfoActivity.class);
			id = ((Metar) o).id;
		} else if (o instanceof AirSigmet) {		
			intent = new Intent(getContext(), AirSigmetQuickInfoActivity.class);
			id = ((AirSigmet) o).id;
		} else {
			return;
		}
		
		intent.putExtra("id", id);
		getContext().startActivity(intent);
	}
	
	/**
	 * Rotates a point about a center by angle degrees using the 2D rotation formula; (10, 0)
	 * rotated about (0, 0) by 90 gives about (0, 10).
	 */
	private PointD rotatePoint(PointD pointToRotate, PointD centerPoint, double angle) {

		double angleInRadians = angle * (Math.PI / 180);
		
		double x = (Math.cos(angleInRadians) * (pointToRotate.x - centerPoint.x) - Math.sin(angleInRadians) * (pointToRotate.y - centerPoint.y) + centerPoint.x) ;
		double y = (Math.sin(angleInRadians) * (pointToRotate.x - centerPoint.x) + Math.cos(angleInRadians) * (pointToRotate.y - centerPoint.y) + centerPoint.y);
	    
		return new PointD(x, y);
	}
	
	/**
	 * All three constructors do the same setup: touch focus, gesture detector, surface callback,
	 * then the zoom that onPause saved under "mapZoom" (11 if none was saved). The context must be
	 * an Activity, because its preferences are read.
	 */
	public MapView(Context context) {
		super(context);
		setFocusableInTouchMode(true);
		
		initView();
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		mapRenderer.setZoom(((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getInt("mapZoom", 11));
	}
	
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusableInTouchMode(true);
		
		initView();
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		mapRenderer.setZoom(((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getInt("mapZoom", 11));
	}
	
	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(true);
		
		initView();
		
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		
		mapRenderer.setZoom(((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getInt("mapZoom", 11));
	}
	
	private void initView() {
		// touchSlop is the platform distance a finger may travel before a touch counts as a drag.
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		gestureDetector = new GestureDetector(new MapGestureListener(this));
	}

	/**
	 * onTouchEvent sets busy before calling this, which blocks touches and zoom buttons and shows
	 * the hourglass until the builder finishes.
	 */
	final void runDeferredTask() {
		// Finish the route edit on a separate thread.
		new Thread(new WaypointListBuilder(this)).start();
	}
	
	public void clearCache() {
		mapRenderer.clearCache();
		// Also empties the XM loading queue.
		XMManager.getInstance().clearLoadingQueue();
	}
	
	/**
	 * Places a meter position in the off-screen buffer relative to mapCenterMeters at the buffer's
	 * middle. The y difference is taken the other way round from x, which flips the vertical axis.
	 * With a 1005-pixel buffer, center pixel (1000, 2000) and mark (1010, 1990), the result is
	 * (512.5, 512.5).
	 */
	public PointD metersToBufferPixels(double x, double y) {
		PointD centerMeters = mapCenterMeters;
		Point center = TileUtility.metersToPixels(centerMeters.x, centerMeters.y, mapRenderer.getZoom());
		Point mark = TileUtility.metersToPixels(x, y, mapRenderer.getZoom());
		return new PointD(getWidth2()/2f - (center.x - mark.x), (getHeight2()/2f + (center.y - mark.y)));
	}
	
	/**
	 * Builds the long-press menu for the last touch. touchX and touchY are turned back by
	 * transformPoint before conversion, and the header shows that point's latitude and longitude.
	 * The second argument of add is the id the selection handler receives; the third only sets
	 * display order, so Winds Aloft (order 3) appears before Create User Waypoint (order 4).
	 */
	@Override
	protected void onCreateContextMenu(android.view.ContextMenu menu) {
		super.onCreateContextMenu(menu);
		
		Point tappedPoint = transformPoint(touchX, touchY);
		PointD metersPoint = mapRenderer.actualScreenPixelsToMeters(tappedPoint.x, tappedPoint.y);
		
		menu.setHeaderTitle(Utility.dd2dms(MercatorProjection.yToLat(metersPoint.y), true) + " " +  Utility.dd2dms(MercatorProjection.xToLon(metersPoint.x), false));
		
		menu.add(0, 0, 0, "\'Direct To\' Coordinate");
		menu.add(0, 1, 1, "Add Coordinate to Route");
		menu.add(0, 2, 2, "View Nearest Waypoints");
		menu.add(0, 4, 4, "Create User Waypoint");
		menu.add(0, 5, 3, "Winds Aloft");
		
		// Activate Leg appears only when the tap lies on a route leg; that leg's waypoint is
		// stored for getActivateLegWaypoint.
		Waypoint candidate = mapRenderer.isPointOnLeg(tappedPoint.x, tappedPoint.y);
		
		if (candidate != null) {
			menu.add(0, 3, 4, "Activate Leg");
			activateLegWaypoint = candidate;
		}
	}
		
	/**
	 * Size of a buffer that covers the view when rotated by 45 degrees, plus a margin.
	 */
	
	public int getWidth2() {
		
		// 0.785398163 rad is 45 degrees, where cos and sin are both about 0.7071, so bbW and bbH
		// are equal at (w + h) * 0.7071. An 800 x 480 view gives about 905, which is returned as
		// 1005.
		double angle = 0.785398163;
		double w = (float)getWidth();
		double h = (float)getHeight();
		
		double bbW = w * Math.abs(Math.cos(angle)) + h * Math.abs(Math.sin(angle));
		double bbH = w * Math.abs(Math.sin(angle)) + h * Math.abs(Math.cos(angle));
		
		int nWidth = (int)Math.max(bbW, bbH);
		return nWidth + 100;
	}
	
	/**
	 * Same computation and result as getWidth2, so the buffer is square.
	 */
	public int getHeight2() {
		
		double angle = 0.785398163;
		double w = (float)getWidth();
		double h = (float)getHeight();
		
		double bbW = w * Math.abs(Math.cos(angle)) + h * Math.abs(Math.sin(angle));
		double bbH = w * Math.abs(Math.sin(angle)) + h * Math.abs(Math.cos(angle));
		
		int nHeight = (int)Math.max(bbW, bbH);
		return nHeight + 100;
	}
	
	/**
	 * Wakes both threads for an immediate frame, then posts MapViewNotifyRunnable two seconds
	 * later. notify needs the thread object's monitor, hence each synchronized block; the null
	 * checks cover calls made before the threads exist.
	 */
	public void forceRedraw() {
		if (mapRenderThread != null) {
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
		}
		if (renderThread != null) {
			synchronized (renderThread) {
				renderThread.notify();
			}
		}
		handler.postDelayed(new MapViewNotifyRunnable(this), 2000);
	}
	
	/**
	 * Turns following on or off. Turning it on clears panDelta, re-centers on the last fix, wakes
	 * both threads and posts a delayed MapViewWaitNotifyRunnable. The threads are not null-checked
	 * here, so they must already exist. Rotation is then taken from lastGpsTrack in mode 1 while
	 * following, or reset to 0 in mode 0.
	 */
	public void followGpsLocation(boolean setFlag) {
		
		followGps = setFlag;
		
		if (setFlag) {
			panDelta.x = 0;
			panDelta.y = 0;
			if (mapMode != 0) {
				
				// Keep the aircraft a quarter screen below the center of the rotated map.
				PointD origin = TileUtility.pixelsToMeters(0, 0, mapRenderer.getZoom());
				PointD bottom = TileUtility.pixelsToMeters(0, getHeight(), mapRenderer.getZoom());		
				// yRange is the meters covered by the view height at this zoom. A point a quarter
				// of that from the aircraft, turned about the aircraft by -mapRotation, becomes
				// the map center.
				double yRange = (bottom.y - origin.y);
				
				PointD p1 = new PointD(mercatorX, mercatorY + yRange * .25);
				PointD c1 = new PointD(mercatorX, mercatorY);
				PointD b1 = rotatePoint(p1, c1, -mapRotation);
				mapRenderer.setMapPosition(b1.x, b1.y);
				
			} else {
				mapRenderer.setMapPosition(mercatorX, mercatorY);
			}
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
			synchronized (renderThread) {
				renderThread.notify();
			}
			handler.postDelayed(new MapViewWaitNotifyRunnable(this), 2000);
		}
		if (followGps && mapMode == 1) {
			mapRotation = lastGpsTrack;
		} else if (mapMode == 0) {
			mapRotation = 0.0f;
		}
	}
	
	/**
	 * Takes a fix and track in degrees and converts the position to mercator meters. The renderer
	 * position, rotation and mercatorX/Y all change under bitmapLock, which doDraw also holds, so
	 * a frame never pairs an old position with a new rotation. Both threads are woken only after
	 * the lock is released.
	 */
	public void setGpsLocation(double lat, double lon, float track) {

		synchronized (bitmapLock) {
			
			double x = MercatorProjection.lonToX(lon);
			double y = MercatorProjection.latToY(lat);
			
			mapRenderer.setGpsPosition(x, y);
			mapRenderer.setTrack(track);
				
			lastGpsTrack = track;
			
			if (followGps && mapMode == 1) {
				mapRotation = track;
			} else if (mapMode == 0) {
				mapRotation = 0.0f;
			}
			
			mercatorX = x;
			mercatorY = y;
			
			if (followGps) {
				
				if (mapMode != 0) {

					PointD origin = TileUtility.pixelsToMeters(0, 0, mapRenderer.getZoom());
					PointD bottom = TileUtility.pixelsToMeters(0, getHeight(), mapRenderer.getZoom());		
					// With rotation 0 and a 20000 m view span, the center sits 5000 m from the
					// aircraft along y, so the aircraft is drawn a quarter screen from the middle.
					double yRange = (bottom.y - origin.y);
					
					PointD p1 = new PointD(x, y + yRange * .25);
					PointD c1 = new PointD(x, y);
					PointD b1 = rotatePoint(p1, c1, -mapRotation);
					mapRenderer.setMapPosition(b1.x, b1.y);
					
				} else {
					mapRenderer.setMapPosition(mercatorX, mercatorY);
				}
				
			}
		}
		
		if (mapRenderThread != null) {
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
		}
		
		if (renderThread != null) {
			synchronized(renderThread) {
				renderThread.notify();
			}
		}
	}
	
	/**
	 * Moves the map to a latitude and longitude, which ends GPS following. The follow button is
	 * shown unless TrafficManager reports an alert, and setFollowButton must have been called
	 * first.
	 */
	public void setMapPosition(double lat, double lon) {
		
		double x = MercatorProjection.lonToX(lon);
		double y = MercatorProjection.latToY(lat);
		
		synchronized (bitmapLock) {
			mapRenderer.setMapPosition(x, y);
		}
		
		followGps = false;
		if (!TrafficManager.getInstance().trafficAlert())	followButton.setVisibility(View.VISIBLE);
		
		if (mapRenderThread != null) {
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
		}
		
		if (renderThread != null) {
			synchronized (renderThread) {
				renderThread.notify();
			}
		}
	}
	
	/**
	 * Paints one frame on the render thread: the cached bitmap, overlays, status texts, HUD and
	 * alerts, all under bitmapLock. bitmapLock and renderLock are taken in that order, and code
	 * that takes both elsewhere must keep the same order to avoid deadlock.
	 */
	protected void doDraw(Canvas canvas) {
		
		if (canvas == null) return;
		
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setAntiAlias(false);
		
		canvas.drawColor(Color.WHITE);
		
		synchronized (bitmapLock) {
			
			synchronized (MapView.this.renderLock) {
				if (mapBitmap != null && mapBitmap.bitmap != null) {
					
					if (!mapBitmap.bitmap.isRecycled()) {
						
						// map is the aircraft's pixel in the buffer and actual is its pixel on
						// screen. The buffer is turned by -mapRotation about the aircraft, shifted
						// so that pixel lands on its screen spot, then scaled by zoomScale about
						// pinchFocus. With scale 1 and rotation 0, only the shift remains.
						PointD map = metersToBufferPixels(mercatorX, mercatorY);
						PointD actual = mapRenderer.metersToActualScreenPixels2(mercatorX, mercatorY);
						
						Matrix m = new Matrix();
						m.postRotate(-mapRotation, (float)map.x, (float)map.y);
					    m.postTranslate((float)(actual.x - map.x), (float)(actual.y - map.y));
					    m.postScale(zoomScale, zoomScale, pinchFocus.x, pinchFocus.y);
					    
					    if (!mapBitmap.bitmap.isRecycled()) canvas.drawBitmap(mapBitmap.bitmap, m, bitmapPaint);
					}
				}
			}
			
			// These overlays are drawn without the pinch scale, so they are left out while a pinch
			// is in progress.
			if (!dragging) {
				mapRenderer.drawRoute(canvas);
				if (showExtendedTrack) mapRenderer.drawExtendedTrackLine(canvas);
				mapRenderer.drawCompassRose(canvas);
				mapRenderer.drawOwnshipIndicator(canvas);
			}
			
			// Draw the "busy" hourglass indicator.
			
			if (busy) canvas.drawBitmap(busyBitmap, getWidth()/2 - busyBitmap.getWidth()/2, getHeight()/2 - busyBitmap.getHeight()/2, null);
			
			// Advisory border while editing routes.
			
			if (routeEditingEnabled) {
				// The 20 px stroke is centered on the view edge, so about 10 px of it is visible;
				// alpha 0xAA makes the red translucent.
				Paint borderPaint = new Paint();
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(20);
				borderPaint.setColor(0xAAFF0000);
				
				canvas.drawRect(0, 0, getWidth(), getHeight(), borderPaint);
			}
			
			// Draw the status texts.
			
			textPaint.setAntiAlias(true);
			// textPaint is set up again on every frame because the attribution text below changes
			// its size and typeface.
			textPaint.setColor(Color.BLACK);
			textPaint.setTextSize(displayDensity * 15.0F);
			textPaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			// Rows sit at 90, 110 and 130 times the density. Radar age is whole minutes from its
			// timestamp to now in UTC; without a timestamp radar shows NOT VALID, while the
			// satellite row is left out.
			if (this.layerConfig.radarEnabled) {
				
				if (radarTimestamp != null) {
					canvas.drawText(String.format("RADAR: %d MIN OLD", Minutes.minutesBetween(radarTimestamp, new DateTime(DateTimeZone.UTC)).getMinutes()), 15.0F, displayDensity * 90.0F, textPaint); 
				} else {
					canvas.drawText("RADAR: NOT VALID", 15.0F, displayDensity * 90.0F, textPaint);
				}
				
			}
			
			if (this.layerConfig.satelliteEnabled) {
				
				if (satelliteTimestamp != null) {
					canvas.drawText(String.format("SAT: %d MIN OLD", Minutes.minutesBetween(satelliteTimestamp, new DateTime(DateTimeZone.UTC)).getMinutes()), 15.0F, displayDensity * 110.0F, textPaint); 
				}
			}
			
			// Nothing is shown when ADS-B is disconnected. Heartbeat and uplink together give
			// green OK, heartbeat alone gives orange UPLINK WARN, and no heartbeat gives red
			// ERROR.
			if (adsbConnected) {				
				if (adsbHeartbeat) {
					if (adsbUplink) {
						textPaint.setColor(Color.GREEN);
						canvas.drawText("ADS-B: OK", 15.0F, displayDensity * 130.0F, textPaint);
					} else {
						textPaint.setColor(0xFFFF7F00);
						canvas.drawText("ADS-B: UPLINK WARN", 15.0F, displayDensity * 130.0F, textPaint);
					}
				} else {
					textPaint.setColor(Color.RED);
					canvas.drawText("ADS-B: ERROR", 15.0F, displayDensity * 130.0F, textPaint);
				}
			}
			
			if (xrxConnected) {
				if (xrxHeartbeat) {
					textPaint.setColor(Color.GREEN);
					// The XRX text is right-aligned 10 px from the edge by measuring its width.
					canvas.drawText("XRX: OK", this.getWidth() - textPaint.measureText("XRX: OK") - 10.0F, displayDensity * 90.0F, textPaint);
				} else {
					textPaint.setColor(Color.RED);
					canvas.drawText("XRX: WARN", this.getWidth() - textPaint.measureText("XRX: WARN") - 10.0F, displayDensity * 90.0F, textPaint);
				}
			}
			
			if (layerConfig.baseMapEnabled) {
				textPaint.setColor(Color.BLACK);
				// The size is a fixed 15 px, not scaled by density, and the text sits flush with
				// the right edge, 10 px above the bottom.
				textPaint.setTextSize(15.0F);
				textPaint.setTypeface(Typeface.DEFAULT);
				canvas.drawText("Base map data \u00a9OpenStreetMap contributors", this.getWidth() - textPaint.measureText("Base map data \u00a9OpenStreetMap contributors"), this.getHeight() - 10, textPaint);
			}
			
			hudRenderer.DrawHud(canvas, getWidth(), getHeight());
			
			// Clearing trafficAlertShown once the alert ends lets the next alert show its window
			// again. Visibility changes go through followButton.post because this code runs on the
			// render thread, and views may only be changed on the UI thread. One of the two
			// runnables is posted on every frame.
			if (trafficAlertShown && !TrafficManager.getInstance().trafficAlert()) {
				trafficAlertShown = false;
			}
			
			if (TrafficManager.getInstance().trafficAlert() && !trafficAlertShown) {
				
				// Draw traffic alert popup.
				
				mapRenderer.drawTrafficAlertWindow(canvas);
				followButton.post(new HideMapViewRunnable(this));
				
			} else {
				
				followButton.post(new ShowMapViewRunnable(this));
				
			}
			
			if (!hideGpsIndicator && Application.getInstance().gpsProviderExists()) {
				// Box of 118 x 150 px, centered horizontally and 100 px from the top.
				final Rect nogpsrect = new Rect(((this.getWidth()/2) - 59), 100, ((this.getWidth()/2) + 59), 250);
				canvas.drawBitmap(noGpsBitmap, null, nogpsrect, null);
			}
		}
	}
	
	public ArrayList<Chart> getVisibleCharts() {
		return mapRenderer.getVisibleCharts();
	}
	
	public void initMetadata(IMetadataProgressCallback callback) {
		mapRenderer.initMetadata(callback);
	}
	
	public void onDestroy() {
		// stopDrawing joins the render thread, so this call blocks until the current frame
		// finishes.
		dataManager.stopUpdates();
		stopDrawing();		
	    handler.removeCallbacks(tickRunnable);
	}
	
	public Coordinate getTappedLatLon() {
		
		Point tappedPoint = transformPoint(touchX, touchY);
		PointD metersPoint = mapRenderer.actualScreenPixelsToMeters(tappedPoint.x, tappedPoint.y);
		
		double x = MercatorProjection.xToLon(metersPoint.x);
		double y = MercatorProjection.yToLat(metersPoint.y);
		
		// Longitude goes into x and latitude into y.
		return new Coordinate(x, y);
	}
	
	public Waypoint getActivateLegWaypoint() {
		return activateLegWaypoint;
	}
	
	/**
	 * Turns a screen point by mapRotation about the view center and truncates it to ints. At 90
	 * degrees in an 800 x 480 view, (500, 240) becomes (400, 340).
	 */
	public Point transformPoint(float xIn, float yIn) {
		float[] in = new float[] {xIn, yIn};
		Matrix m = new Matrix();
		m.setRotate(mapRotation, getWidth()/2, getHeight()/2);
		m.mapPoints(in);
		return new Point((int)in[0], (int)in[1]);
	}
	
	/**
	 * Pauses rendering, stops the tick loop and saves follow state, map position in meters as
	 * floats, and zoom. commit writes synchronously, so onResume and the constructors find the
	 * values.
	 */
	public void onPause() {
		mapRenderer.onPause();
		renderThread.pause();
	    handler.removeCallbacks(tickRunnable);
	    Application.getInstance().clearMapView();
	    ((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).edit().putBoolean("followGps", followGps).putFloat("mapX", (float)mapRenderer.getMapPosition().x).putFloat("mapY", (float)mapRenderer.getMapPosition().y).putInt("mapZoom", mapRenderer.getZoom()).commit();
	}
	
	/**
	 * Creates the render thread on the first call and unpauses it afterwards. The saved position
	 * is restored only when following is off, since following re-centers on the next fix.
	 * Thread.MAX_PRIORITY/2 is 5, the same as normal priority.
	 */
	public void onResume() {
		
		displayDensity = getContext().getResources().getDisplayMetrics().density;
		
		handler.removeCallbacks(tickRunnable);
		handler.post(tickRunnable);
				
		if (renderThread == null) {
		    renderThread = new RenderThread(getHolder(), this);
		    renderThread.setPriority(Thread.MAX_PRIORITY/2);
		    renderThread.start();
		} else {
			renderThread.unpause();
		}
		
	    mapRenderer.onResume();
	    followGps = ((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getBoolean("followGps", true);
	    if (!followGps)	mapRenderer.setMapPosition(((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getFloat("mapX", 0), ((Activity)getContext()).getPreferences(Context.MODE_PRIVATE).getFloat("mapY", 0));	
	}
	
	public boolean getChartsEnabled() {
		return mapRenderer.getChartsEnabled();
	}
	
	public void setChartsEnabled(boolean value) {
		mapRenderer.setChartsEnabled(value);
	}
	
	public void setDrawWaypointsAboveCharts(boolean value) {
		mapRenderer.drawEnabled = value;
	}
	
	public void setAdsbConnected(boolean value) {
		adsbConnected = value;
	}	
	
	public void setAdsbHeartbeatStatus(boolean value) {
		adsbHeartbeat = value;
	}
	
	public void setAdsbUplinkStatus(boolean value) {
		adsbUplink = value;
	}
	
	public void setXrxConnected(boolean value) {
		xrxConnected = value;
	}	
	
	public void setXrxHeartbeatStatus(boolean value) {
		xrxHeartbeat = value;
	}
	
	public void setSatelliteTimestamp(DateTime timestamp) {
		satelliteTimestamp = timestamp;
	}
	
	public void setRadarTimestamp(DateTime timestamp) {
		radarTimestamp = timestamp;
	}	
	
	/**
	 * Wakes the render thread so the red border is added or removed at once; renderThread must
	 * already exist.
	 */
	public void setEnableRouteEditing(boolean value) {
		routeEditingEnabled = value;
		
		if (value) {
			Toast.makeText(getContext(), "\"Rubber Band\" route editing ENABLED", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getContext(), "\"Rubber Band\" route editing DISABLED", Toast.LENGTH_SHORT).show();
		}
		
		synchronized(renderThread) {
			renderThread.notify();
		}
	}
	
	public boolean isRouteEditingEnabled() {
		return routeEditingEnabled;
	}
	
	/**
	 * requestStop joins the thread, so the caller waits for the loop to exit. A second call
	 * returns at once, because joining a finished thread does not block.
	 */
	public void stopDrawing() {
	    renderThread.requestStop();
	}
	
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    renderThread.requestStop();
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Layout can happen before onResume has created the render thread.
		if (renderThread != null) {
		    renderThread.setSurfaceSize(w, h);
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	    // RenderThread waits while the window is unfocused, so focus gates rendering.
	    renderThread.setWindowFocus(hasWindowFocus);
	}
	
	/**
	 * Implements touch and drag behaviors.
	 * @param ev the motion event.
	 * @return always true, the event is consumed.
	 */
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// While busy, every touch is consumed. With one finger, lifting a dragged waypoint
		// finishes the edit on a background thread, and anything else goes to the gesture
		// detector. Two or more fingers feed the pinch controller, and pending pan is dropped
		// first.
		if (busy) return true;
		
		if (ev.getPointerCount() < 2) {
			if (draggedWaypoint != null && ev.getAction() == MotionEvent.ACTION_UP) {
				// Releasing a dragged waypoint completes the route edit.
				busy = true;
				runDeferredTask();
			} else {
				gestureDetector.onTouchEvent(ev);
			}
		} else {
			panDelta.x = 0;
			panDelta.y = 0;
			multiTouchController.onTouchEvent(ev);
		}
		return true;
	}
	
	public void setFollowButton(ImageButton button) {
		followButton = button;
	}
	
	public int getMapMode() {
		return mapMode;
	}
	
	public void setMapMode(int mapMode) {
		this.mapMode = mapMode;
		if (mapRenderThread != null) {
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
		}
		if (renderThread != null) {
			synchronized (renderThread) {
				renderThread.notify();
			}
		}
	}
	
	public void toggleMapMode() {
		// Alternates 1 to 0 and 0 to 1; a larger value set through setMapMode, such as 5, becomes
		// 6 % 2 = 0.
		this.mapMode++;
		this.mapMode = this.mapMode % 2;
		if (mapRenderThread != null) {
			synchronized (mapRenderThread) {
				mapRenderThread.notify();
			}
		}
		if (renderThread != null) {
			synchronized (renderThread) {
				renderThread.notify();
			}
		}
	}
	
	public float getSavedTrack() {
		// Returns the current rotation, which equals the track only in mode 1 while following.
		return mapRotation;
	}
	
	public void zoomOut() {
		
		// Ignored while busy; the XM loading queue is emptied before the redraw.
		if (busy) return;
		
		panDelta.x = 0;
		panDelta.y = 0;
		
		mapRenderer.zoomOut();
		XMManager.getInstance().clearLoadingQueue();
		forceRedraw();
	}	
	
	public void zoomIn() {
		
		if (busy) return;
		
		panDelta.x = 0;
		panDelta.y = 0;
		
		mapRenderer.zoomIn();
		XMManager.getInstance().clearLoadingQueue();
		forceRedraw();
	}
	
	public boolean setActiveChart(Chart chart) {
		return mapRenderer.setActiveChart(chart);
	}	
	
	public Coordinate getMapPosition() {
		Coordinate position = mapRenderer.getMapPosition();
		// Overwrites x and y of the returned Coordinate in place with longitude and latitude.
		position.x = MercatorProjection.xToLon(position.x);
		position.y = MercatorProjection.yToLat(position.y);
		return position;
	}
	
	public int getZoom() {
		return mapRenderer.getZoom();
	}
	
	public void setZoom(int value) {
		mapRenderer.setZoom(value);
		XMManager.getInstance().clearLoadingQueue();
		forceRedraw();
	}	

	/**
	 * Draws frames on demand. Each pass waits until the surface exists, the window has focus and
	 * the thread is not paused, draws one frame if the size is known, then waits for the next
	 * notify. Every state change happens under the thread's own monitor and is followed by notify,
	 * so the loop checks again.
	 */
	class RenderThread extends Thread {
		private SurfaceHolder surfaceHolder;
		private MapView mapView;
		private Handler handler = new Handler();
		private boolean windowFocused;
		private boolean paused;
		private boolean surfaceReady;
		private boolean surfaceGone;
		private boolean stopRequested = false;
		private int surfaceWidth = 0;
		private int surfaceHeight = 0;
		
	    RenderThread(SurfaceHolder surface, MapView view) {
	    	surfaceHolder = surface;
	        mapView = view;
	        setName("CanvasThread");
	    }
	    
	    private boolean shouldWait() {
	        // A stop request overrides every reason to wait, so requestStop can wake a paused
	        // thread and let it exit.
	        return (paused || !windowFocused || !surfaceReady || surfaceGone) && !stopRequested;
	    }
	    
	    public void pause() {
	    	synchronized(this) {
	    		paused = true;
	    		// renderPaused mirrors the pause flag in a volatile field on the outer view.
	    		renderPaused = true;
	    	}
	    }
	    
	    public void setSurfaceSize(int width, int height) {
	        synchronized(this) {
	        	surfaceWidth = width;
	        	surfaceHeight = height;
	        }
	    	// The handler belongs to the thread that constructed the RenderThread. Removing and
	    	// reposting means a burst of size changes triggers only one BitmapAllocRunnable, 500
	    	// ms after the last change.
	    	handler.removeCallbacks(resizeRunnable);
	    	handler.postDelayed(resizeRunnable, 500);
	    }
	    
	    public void setWindowFocus(boolean value) {
	        synchronized(this) {
	        	windowFocused = value;
	        	if (value) {
	        		notify();
	        	}
	        }
	    }
	    
	    public void unpause() {
	        synchronized(this) {
	            paused = false;
	            notify();
	            renderPaused = false;
	            // Also wakes the map thread, which relies on run having already created
	            // mapRenderThread.
	            synchronized(mapRenderThread) {
	            	mapRenderThread.notify();
	            }
	        }
	    }
	    
	    public void requestStop() {
	        synchronized(this) {
	        	stopRequested = true;
	            notify();
	        }
	        try {
	            join();
	        } catch (InterruptedException e) {
	            // Restores the interrupt flag instead of dropping it.
	            Thread.currentThread().interrupt();
	        }
	    }
	    
	    public void surfaceReady() {
	        synchronized(this) {
	            surfaceReady = true;
	            surfaceGone = false;
	            notify();
	        }
	    }
	    
	    public void surfaceGone() {
	        synchronized(this) {
	        	surfaceReady = false;
	            notify();
	        }
	    }

	    @Override
	    public void run() {
	    	
	    	// renderReady stays false while running. On stop it is set true and the map thread is
	    	// notified, so that thread is not left waiting when this loop exits.
	    	renderReady = false;
	    	
	    	// Start the map rendering thread alongside this one.

	    	mapRenderThread = new Thread(mapRenderRunnable, "Map Rendering Thread");
	    	mapRenderThread.start();
	    	
	        while (!stopRequested) {
	            
	            int width = 0;
	            int height = 0;
	        	
	            synchronized(this) {
	                if (shouldWait()) {
	                    while(shouldWait()) {
	                        try {
	                            wait();
	                        } catch (InterruptedException ignore) {
	                        }
	                    }
	                }
	                if (stopRequested) {
	                	
	                	synchronized (mapRenderThread) {
	                		renderReady = true;
	                        mapRenderThread.notify();
	                	}
                        break;
	                }
	                width = surfaceWidth;
	                height = surfaceHeight;
	            }
	            // Frames are skipped until a positive size has arrived. lockCanvas can return
	            // null, and then nothing is drawn or posted.
	            if (width > 0 && height > 0) {
	                Canvas canvas = surfaceHolder.lockCanvas();
	                if (canvas != null)	{
	                	mapView.doDraw(canvas);
	                    surfaceHolder.unlockCanvasAndPost(canvas);
	                }
	            }
	            synchronized(this) {
	                try {
	                    // Blocks until the next notify, so a frame is produced only on request.
	                    wait();
	                } catch (InterruptedException ignore) {}
	            }
	        }
	    }
	}

	@Override
	public Object getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
		// Marks the start of a pinch, so doDraw hides its overlays, and returns the view itself as
		// the single object.
		dragging = true;
		return this;
	}

	@Override
	public void getPositionAndScale(Object obj, MultiTouchController.PositionAndScale objPosAndScaleOut) {
		// Reports the current zoomScale as the starting scale, with no offset and no rotation.
		objPosAndScaleOut.set(0, 0, true, zoomScale, false, 0, 0, false, 0);
	}

	@Override
	public boolean setPositionAndScale(Object obj, MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
		float scale = newObjPosAndScale.getScale();

		// Clamps the pinch at the zoom limits: zooming in at level 14 or above, or out at 4 or
		// below, keeps the scale at 1.
		if (scale > 1 && mapRenderer.getZoom() >= 14) scale = 1;
		if (scale < 1 && mapRenderer.getZoom() <= 4) scale = 1;
		
		zoomScale = scale;
		panOffset.x = newObjPosAndScale.getXOff();
		panOffset.y = newObjPosAndScale.getYOff();
		pinchFocus.x = touchPoint.getX();
		pinchFocus.y = touchPoint.getY();
		forceRedraw();
		return true;
	}
	
	@Override
	public void selectObject(Object obj, MultiTouchController.PointInfo touchPoint) {
		
		// At the end of a gesture (null object) with a changed scale, the map point under the
		// pinch focus becomes the new center and the scale is rounded to whole levels.
		// ln(1.5384615) is about 0.4308, so scale 2.0 gives 0.693/0.4308 = 1.61, rounded to +2;
		// scale 0.5 gives -2; scale 1.2 gives 0.42, which rounds to 0.
		if (obj == null && zoomScale != 1) {
				
			PointF sPinch = pinchFocus;

			Point ptProjectedRotated = transformPoint(sPinch.x, sPinch.y);
			PointD ptAfterCenter = mapRenderer.actualScreenPixelsToMeters(ptProjectedRotated.x, ptProjectedRotated.y);
			mapRenderer.setMapPosition(ptAfterCenter.x, ptAfterCenter.y);
				
			followGps = false;
			if (!TrafficManager.getInstance().trafficAlert())	followButton.setVisibility(View.VISIBLE);
			int zoomLevelDelta = Math.round((float)(Math.log(zoomScale) * zoomScaleFactor));
			setZoom(mapRenderer.getZoom() + zoomLevelDelta);
			dragging = false;
			lastZoomTime = System.currentTimeMillis();
		}
		// The pinch state is always reset, so the next frame shows the unscaled bitmap.
		zoomScale = 1;
		panOffset.x = panOffset.y = 0;
		pinchFocus.x = pinchFocus.y = 0;
		forceRedraw();
	}

	volatile boolean renderReady = false;
	volatile boolean renderPaused = false;
	private Runnable mapRenderRunnable = new MapRenderRunnable(this);

	/**
	 * doDraw holds this lock while it reads mapBitmap.
	 */
	Object renderLock = new Object();
}
