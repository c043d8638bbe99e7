/*
 * An osmdroid map view that follows the GPS fix in north-up or track-up orientation and builds the
 * map context menu. Fixes arrive through onLocationChanged into setGpsLocation, which recentres
 * and rotates the map while following is on. A user drag through scrollBy turns following off and
 * tells the "left" and "right" MapFragments. Zoom, scroll and location changes all go through
 * scheduleGpsUpdate, which debounces a data refresh. Attaching to a window registers the view with
 * the Application, and onDetach undoes that and stops the DataManager.
 */
package com.velterio.skynav.ui.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.velterio.skynav.Application;
import com.velterio.skynav.LocationListener;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.overlays.OverlayFactory;
import com.velterio.skynav.ui.map.overlays.OverlayHelper;
import com.velterio.skynav.ui.map.tileprovider.MapTileProviderNaviatorBasic;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;

public class MapView2 extends org.osmdroid.views.MapView implements LocationListener
{
	// 0 = north up, 1 = track up
	private int mapMode = 0;
	/**
	 * While true, each new fix moves the map to it; cleared by any user scroll and set again
	 * through followGpsLocation.
	 */
	private boolean followingGps = true;
	/**
	 * Last fix received; null until the first one, and getLatitude, getLongitude and getTrack
	 * report 0 while it is null.
	 */
	private LocationData location;
	private boolean routeEditingEnabled = false;
	private Waypoint activateLegWaypoint = null;
	/**
	 * Touch-down position in unrotated screen pixels, written on ACTION_DOWN and read by
	 * onCreateContextMenu and getTappedLatLon.
	 */
	private Point tappedScreenPoint = new Point();
	/**
	 * Layer type in force before the current touch began, put back on ACTION_UP.
	 */
	private int savedLayerType = View.LAYER_TYPE_NONE;
	private SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(getContext());
	
	private Runnable updateRunnable;
	/**
	 * Posted one second after attaching to a window and removed in onDetachedFromWindow.
	 */
	private Runnable delayedCheckRunnable;
	
	public int routeLineAlpha = 0xA3;
	public int aircraftSymbolAlpha = 255;
	public boolean futurePositionEnabled = false;
	public int futurePositionTimeSpanMs = 60 * 1000;
	public int extendedRunwayLength = 5;
	public int compassAlpha = 255;
	public boolean useTrueVectors = true;
	public boolean suppressTerrainWarnings = false;
	public boolean filterAdsbTraffic = true;
	public boolean showAdsbTrafficCallsigns = true;
	
	final DataManager dataManager;
	private final OverlayFactory overlayFactory;
	
	@SuppressLint("NewApi")
	public MapView2(final Context context, AttributeSet attrs) {
	    // Tiles are 256 pixels square, served by the app's own basic tile provider.
	    super(context, 256, new DefaultResourceProxyImpl(context), new MapTileProviderNaviatorBasic(context), null, attrs);
	    
	    updateRunnable = new MapViewDataUpdater(this);
	    delayedCheckRunnable = new PeriodicInvalidateRunnable(this);
	    
	    dataManager = new DataManager(this);
	    overlayFactory = new OverlayFactory(context, this);
	    
	    // Software rendering is the resting state; onTouchEvent switches to a hardware layer only
	    // while a finger is down.
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	public boolean isRouteEditingEnabled()
	{
		return routeEditingEnabled;
	}
	
	public float getTrack()
	{
		if(this.location != null)
			return location.trueTrack;
		else
			return 0;
	}
	
	public void setZoom(int zoom)
	{
		this.getController().setZoom(zoom);
		scheduleGpsUpdate();
	}

	/**
	 * Removing the pending runnable before reposting debounces the update: a burst of calls within
	 * 500 ms gives one MapViewDataUpdater run, 500 ms after the last call.
	 */
	final void scheduleGpsUpdate() {
	    removeCallbacks(updateRunnable);
	    postDelayed(updateRunnable, 500);
	}

	@Override
	public boolean canZoomIn() {
	    // The tiles overlay's maximum zoom caps zooming in; without a tiles overlay the osmdroid
	    // default check applies.
	    if (this.getOverlayManager().getTilesOverlay() != null)
	    	return this.getOverlayManager().getTilesOverlay().getMaximumZoomLevel() > this.getZoomLevel();
	    else
	        return super.canZoomIn();
	}
	
	@Override
	public boolean canZoomOut() {
	    // Level 4 is the floor: at level 5 zooming out is allowed, at level 4 it is not.
	    if (this.getZoomLevel() > 4)
	        return true;
	    return false;
	}
	
	@Override
	public int getMaxZoomLevel() {
	    if (this.getOverlayManager().getTilesOverlay() != null)
	        return this.getOverlayManager().getTilesOverlay().getMaximumZoomLevel();
	    else
	        return super.getMaxZoomLevel();
	}
	
	/**
	 * Stores the fix and, when following, moves the map to it. In track-up mode the map is rotated
	 * by minus the true track, so the track points up, and the fix is placed a quarter height
	 * below centre. In north-up mode it is simply centred. When not following, the map stays put
	 * and is only redrawn.
	 */
	public void setGpsLocation(LocationData location)
	{
		this.location = location;
		if(followingGps)
		{
			if(this.mapMode == 1)
			{
				this.setMapOrientation(-location.trueTrack);
				this.setCenterThreeQuarter(new GeoPoint((double)location.latitude, (double)location.longitude));
			}
			else
				this.getController().setCenter(new GeoPoint((double)location.latitude, (double)location.longitude));
			
			scheduleGpsUpdate();
		}
		else
			invalidate();
	}
	
	@Override
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent e)
	{
		if(e.getAction() == MotionEvent.ACTION_DOWN)
		{
			//Store the down coordinates for display in the context menu
			MotionEvent rotated = rotateTouchEvent(e);
			// The event is first rotated back by the map orientation, so the stored point matches
			// the unrotated projection that fromPixels uses.
			tappedScreenPoint.x = (int)rotated.getX();
			tappedScreenPoint.y = (int)rotated.getY();
			// The layer type is saved before switching to hardware so that ACTION_UP can restore
			// whatever was set before the gesture.
			savedLayerType = this.getLayerType();
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		if(e.getAction() == MotionEvent.ACTION_UP)
			setLayerType(savedLayerType, null);
			
		return super.onTouchEvent(e);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		
		//Clear the overlays
		for(Overlay o : this.getOverlays())
			o.onDetach(this);
		
		//Remove the overlays
		this.getOverlays().clear();
		
		//Remove this' reference from the TileProvider
		this.getTileProvider().detach();
		
		//Unregister this as our app's MapView
		Application.getInstance().setMapView(null);
		
		//Unregister this as a GPS listener
		Application.getInstance().removeLocationListener(this);
		
		//Shut down the DataManager
		dataManager.stopUpdates();
	}

	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // These registrations are undone in onDetach, not in onDetachedFromWindow, which only
        // stops the periodic check.
        Application.getInstance().setMapView(this);
        
        //Register this as a listener for GPS updates
        Application.getInstance().addLocationListener(this);
        
        postDelayed(delayedCheckRunnable, 1000);
    }
    
	@Override
	protected void onDetachedFromWindow() {
	    super.onDetachedFromWindow();
	    removeCallbacks(delayedCheckRunnable);
	}
	
	/**
	 * Turning following on animates to the Application's last known location, not this view's
	 * stored fix. The fix is centred in north-up mode and placed a quarter height below centre
	 * otherwise. Turning it off only clears the flag.
	 */
	public void followGpsLocation(boolean follow)
	{
		this.followingGps = follow;
		if(this.followingGps)
		{
			LocationData loc = Application.getInstance().getLastLocation();
			if(this.mapMode == 0)
				this.getController().animateTo(new GeoPoint((double)loc.latitude, (double)loc.longitude));
			else
				this.animateToThreeQuarter(new GeoPoint((double)loc.latitude, (double)loc.longitude));
			
			scheduleGpsUpdate();
		}
	}
	
	public boolean isFollowingGps()
	{
		return this.followingGps;
	}
	
	public void zoomIn()
	{
		// In track-up mode while following, the zoom pivots on a point a quarter of the view
		// height below the screen centre, so the three-quarter point stays fixed on screen.
		// Otherwise the zoom keeps the centre.
		if(this.mapMode != 0 && this.followingGps)
		{
			Rect mv = this.getProjection().getIntrinsicScreenRect();
			this.getController().zoomInFixing(mv.centerX(), mv.centerY() + mv.height()/4);
		}
		else
			this.getController().zoomIn();

		scheduleGpsUpdate();
	}
	
	public void zoomOut()
	{
		if(this.mapMode != 0 && this.followingGps)
		{
			Rect mv = this.getProjection().getIntrinsicScreenRect();
			this.getController().zoomOutFixing(mv.centerX(), mv.centerY() + mv.height()/4);
		}
		else
			this.getController().zoomOut();
		
		scheduleGpsUpdate();
	}

	public void toggleMapMode()
	{
		// Cycles 0 to 1 and back to 0; setMapMode then applies the new mode and stores it again.
		mapMode = (++mapMode) % 2;
		this.setMapMode(mapMode);
	}
	
	public void setMapMode(int mapMode)
	{
		// Only a map that follows the GPS is put back on the fix; a map the user moved stays where
		// it is.
		if(mapMode == 0)
		{
			// North-up removes all rotation; the fix is recentred only when following and a fix
			// exists.
			this.setMapOrientation(0);
			if(followingGps && location != null)
				this.getController().setCenter(new GeoPoint(this.getLatitude(), this.getLongitude()));
		}
		else
		{
			// The track-up rotation is taken from the Application's last location rather than this
			// view's stored fix.
			this.setMapOrientation(-Application.getInstance().getLastLocation().trueTrack);
			if(followingGps && location != null)
				this.setCenterThreeQuarter(new GeoPoint(this.getLatitude(), this.getLongitude()));
		}
		
		this.mapMode = mapMode;
	}
	
	public int getMapMode()
	{
		return mapMode;
	}

	public double getLatitude()
	{
		// Returns 0 before the first fix.
		return location == null ? 0 : (double)location.latitude;
	}
	
	public double getLongitude()
	{
		// Like getLatitude, 0 before the first fix.
		return location == null ? 0 : (double)location.longitude;
	}

	
	public void setEnableRouteEditing(boolean enable)
	{
		routeEditingEnabled = enable;
	}
	
	@Override
	public void onLocationChanged(LocationData location)
	{
		this.setGpsLocation(location);
	}
	
	/**
	 * The gesture detector scrolls the map through scrollBy on a user drag (programmatic moves go
	 * through scrollTo), so this is where a user scroll is seen.
	 */
	@Override
	public void scrollBy(int x, int y)
	{
		super.scrollBy(x, y);
		// Runs after the scroll is applied, so follow mode is dropped on every drag step, not only
		// on the first.
		onMapScrolled();
	}
	
	/*
	 * Setting this will cause the map to release itself from "follow GPS" mode
	 */
	protected void onMapScrolled()
	{
		followingGps = false;
		
		//If this fragment is the one that detected a user scroll event, then tell it to stop following GPS
		Fragment left = ((Activity)this.getContext()).getFragmentManager().findFragmentByTag("left");
		Fragment right = ((Activity)this.getContext()).getFragmentManager().findFragmentByTag("right");
		
		if(left != null && left instanceof MapFragment)
			((MapFragment)left).setUnfollowGPS();
		if(right != null && right instanceof MapFragment)
			((MapFragment)right).setUnfollowGPS();
		
		// A scroll also triggers the debounced data update, as zoom and location changes do.
		scheduleGpsUpdate();
	}
	
	@Override
	protected void onCreateContextMenu(ContextMenu menu)
	{
		super.onCreateContextMenu(menu);

		// Uses the touch-down point saved in onTouchEvent. E6 values divided by 1E6 give decimal
		// degrees, e.g. 47123456 becomes 47.123456.
		GeoPoint gp = (GeoPoint) this.getProjection().fromPixels(tappedScreenPoint.x, tappedScreenPoint.y);
		double lon = gp.getLongitudeE6() / 1E6;
		double lat = gp.getLatitudeE6() / 1E6;
		menu.setHeaderTitle(Utility.dd2dms(lat, true) + " " + Utility.dd2dms(lon, false));
		
		// The second argument is the item id a selection handler receives, and the third sets
		// display order. For example, Winds Aloft (id 5, order 3) is listed before Create User
		// Waypoint (id 4, order 4).
		menu.add(0, 0, 0, "'Direct To' Coordinate");
		menu.add(0, 1, 1, "Add Coordinate to Route");
		menu.add(0, 2, 2, "View Nearest Waypoints");
		menu.add(0, 4, 4, "Create User Waypoint");
		menu.add(0, 5, 3, "Winds Aloft");
		menu.add(0, 6, 5, "Set as VNAV Target");
		
		//If the tap point is close to a leg, add an "Activate Leg" menu option
		Waypoint legWp = null;
		// activateLegWaypoint is written only when the tap hits a leg, so a menu opened away from
		// any leg keeps the earlier value.
		if((legWp = OverlayHelper.isPointOnLeg(this, tappedScreenPoint.x, tappedScreenPoint.y)) != null)
		{
			menu.add(0, 3, 4, "Activate Leg");
			this.activateLegWaypoint = legWp;
		}
	}
	
	/**
	 * The touch event as seen by the unrotated map: rotated back by the map orientation about the
	 * view centre.
	 */
	private MotionEvent rotateTouchEvent(MotionEvent e)
	{
		// With no rotation, screen and map pixels coincide, so the original event is returned
		// unchanged.
		if(this.getMapOrientation() == 0)
			return e;
		MotionEvent rotated = MotionEvent.obtain(e);
		Matrix m = new Matrix();
		// Rotating by minus the orientation about the view centre undoes the map rotation; with
		// orientation 90, a touch is turned back by -90 degrees.
		m.setRotate(-this.getMapOrientation(), this.getWidth() / 2f, this.getHeight() / 2f);
		rotated.transform(m);
		return rotated;
	}
	
	/**
	 * The map centre that puts gp a quarter of the view height below the centre on screen, along
	 * the rotated down axis (three-quarter centring in track-up mode).
	 */
	private GeoPoint threeQuarterCenter(GeoPoint gp)
	{
		Projection pj = this.getProjection();
		Point p = pj.toMapPixels(gp, null);
		// Example: an 800-pixel-high view gives dy = -200. At orientation 0 the centre is 200 map
		// pixels above gp, so gp shows 200 pixels below centre. At orientation 90, sin is 1 and
		// cos is 0, so the centre moves 200 pixels along x instead.
		double a = Math.toRadians(this.getMapOrientation());
		// Screen offset (0, -h/4) turned back into map pixels by the map orientation.
		double dy = -this.getHeight() / 4.0;
		int cx = p.x + (int)Math.round(dy * Math.sin(a));
		int cy = p.y + (int)Math.round(dy * Math.cos(a));
		Rect screen = pj.getIntrinsicScreenRect();
		// fromPixels expects screen-relative pixels, so the map-pixel result is shifted by the
		// screen rect's top-left first.
		return (GeoPoint) pj.fromPixels(cx - screen.left, cy - screen.top);
	}
	
	private void setCenterThreeQuarter(GeoPoint gp)
	{
		this.getController().setCenter(threeQuarterCenter(gp));
	}
	
	private void animateToThreeQuarter(GeoPoint gp)
	{
		this.getController().animateTo(threeQuarterCenter(gp));
	}
	
	/**
	 * Unrotated screen pixels of a point, the coordinates touch events arrive in.
	 */
	public Point pointFromGeoPoint(GeoPoint gp, Point out)
	{
		Projection pj = this.getProjection();
		// The point returned by toMapPixels is the one offset and returned, so callers should use
		// the return value.
		out = pj.toMapPixels(gp, out);
		Rect screen = pj.getIntrinsicScreenRect();
		out.offset(-screen.left, -screen.top);
		return out;
	}
	
	public LocationData getLocation()
	{
		return location;
	}
	
	public float getMultitouchScale()
	{
		return mMultiTouchScale;
	}
	
	public boolean isPinchZooming()
	{
		// Any scale other than exactly 1 is treated as a pinch in progress.
		return mMultiTouchScale != 1f;
	}
	
	public Waypoint getActivateLegWaypoint()
	{
		return this.activateLegWaypoint;
	}
	
	public OverlayFactory getOverlayFactory()
	{
		return this.overlayFactory;
	}
	
	public int getSavedTrack()
	{
		// Map orientation truncated to whole degrees.
		return (int)this.getMapOrientation();
	}
	
	public void setMapPosition(double lat, double lon)
	{
		this.getController().animateTo(new GeoPoint(lat, lon));
		// A MapViewRefresher is posted to run 1300 ms after the animation starts.
		postDelayed(new MapViewRefresher(this), 1300);
	}
	
	public Coordinate getMapPosition()
	{
		IGeoPoint geoPt = this.getMapCenter();
		// Coordinate takes longitude first, then latitude, here and in getTappedLatLon.
		return new Coordinate(geoPt.getLongitudeE6()/1E6, geoPt.getLatitudeE6()/1E6);
	}
	
	public DataManager getDataManager()
	{
		return this.dataManager;
	}
	
	public int getZoom()
	{
		return this.getZoomLevel();
	}
	
	public Coordinate getTappedLatLon()
	{
		// Same conversion as the context-menu header, applied to the stored touch-down point.
		GeoPoint gp = (GeoPoint) this.getProjection().fromPixels(tappedScreenPoint.x, tappedScreenPoint.y);
		return new Coordinate(gp.getLongitudeE6()/1E6, gp.getLatitudeE6()/1E6);
	}
}
