/*
 * Draws the active route on an osmdroid map and lets the user edit it by touch. The draw method
 * paints each leg as a chain of short great-circle segments and each waypoint as a filled,
 * outlined circle, with the leg and marker of the next waypoint highlighted. When route editing is
 * enabled, onTouchEvent does three things. On touch down it picks a waypoint or a leg and puts a
 * user waypoint in its place or inserts one. On move it drags that waypoint. On touch up it opens
 * a dialog listing nearby airports, user waypoints, navaids and intersections. The
 * selectedWaypoint, anchorWaypoint and newWaypointAdded fields carry state from one touch event to
 * the next and into the dialog.
 */
package com.velterio.skynav.ui.map.overlays;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;

import com.velterio.skynav.Application;
import com.velterio.skynav.R;
import com.velterio.skynav.Utility;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.data.NavaidData;
import com.velterio.skynav.data.UserWaypointData;
import com.velterio.skynav.entities.Airport;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.Intersection;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Navaid;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.UserWaypoint;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapView2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class RouteOverlay extends Overlay {

	/**
	 * Reused as the output buffer for every toMapPixels call, so drawing allocates no Point per
	 * vertex.
	 */
	private Point point = new Point();
	private LocationData.SpeedUnits speedUnits = LocationData.SpeedUnits.KNOTS;
		
	/**
	 * Waypoint being dragged; set on touch down and read on move and up.
	 */
	Waypoint selectedWaypoint = null;
	/**
	 * Holds the original waypoint when a touch lands on it and it is swapped for a copy; null when
	 * the new waypoint was inserted on a leg.
	 */
	Waypoint anchorWaypoint = null;
	/**
	 * Set when a touch inserts a waypoint on a leg; it chooses which fixed action items head the
	 * options dialog.
	 */
	boolean newWaypointAdded = false;
	
	Coordinate selectedCoordinate = null;
	
	final Context context;
	final MapView2 mapView;
	
	
	private final Paint routePaint;
	private final Paint routeOutlinePaint;
	private final Paint waypointPaint;
	private final Paint waypointOutlinePaint;
	private final Paint labelPaint;
	
	/**
	 * Display density, used to scale stroke widths, marker radius and text size from dp to pixels.
	 */
	private final float density;
	

	
	/**
	 * The paints start empty and are configured at the start of every draw call.
	 */
	public RouteOverlay(Context context, MapView2 mapView) {
		super(new DefaultResourceProxyImpl(context));
		
		this.context = context;
		this.mapView = mapView;
		this.routePaint = new Paint();
		this.routeOutlinePaint = new Paint();
		this.waypointPaint = new Paint();
		this.waypointOutlinePaint = new Paint();
		this.labelPaint = new Paint();
		this.density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Returning false leaves long presses to the map and other overlays.
	 */
	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return false;
	}

	/**
	 * Builds the dialog list with the fixed action items from the string array first, then one
	 * label per nearby waypoint, so a waypoint's dialog index is offset by the number of action
	 * items.
	 */
	private void showWaypointOptions() {
				
		ArrayList<Waypoint> nearbyWaypoints = new ArrayList<Waypoint>();
		ArrayList<String> nearbyLabels;
		if (newWaypointAdded == true) {
			nearbyLabels = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.moveNewWaypointItems)));
		} else {
			nearbyLabels = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.moveWaypointItems)));
		}
		
		
		Coordinate c = selectedWaypoint.getCoordinates();
		
		// All four lookups share one try, so a failing query logs the error and the dialog still
		// opens with whatever was gathered before it.
		try {
			NavaidData navaidData = new NavaidData();
			nearbyWaypoints.addAll(new AirportData().getAirportsWithinRadius(c.x, c.y, 0.05));
			nearbyWaypoints.addAll(new UserWaypointData().getUserWaypointsWithinRadius(c.x, c.y, 0.05));
			nearbyWaypoints.addAll(navaidData.getNavaidsWithinRadius(c.x, c.y, 0.05));
			nearbyWaypoints.addAll(navaidData.getIntersectionsWithinRadius(c.x, c.y, 0.05));
		} catch (Exception e) {
			Log.e("SkyNav", "Error (3): " + e.toString());
		}
		
		// Sorted before labelling so the labels follow the same order as the waypoint list handed
		// to the click listener.
		Collections.sort(nearbyWaypoints, new WaypointNameComparator(this));
		
		for (Waypoint w : nearbyWaypoints) {
			if (w instanceof Airport) {
				Airport a = (Airport)w;
				nearbyLabels.add(a.getName() + "\n" + a.getShortName() + " - " + a.type);
			} else if (w instanceof UserWaypoint) {
				UserWaypoint u = (UserWaypoint)w;
				nearbyLabels.add(u.getName() + "\nUSER WAYPOINT");
			} else if (w instanceof Navaid) {
				Navaid n = (Navaid)w;
				nearbyLabels.add(n.getName() + "\n" + n.ident + " - " + n.facility_type);
			} else if (w instanceof Intersection) {
				Intersection i = (Intersection)w;
				nearbyLabels.add(i.getName() + "\nWAYPOINT");
			}
		}
		
		// setItems needs an array, so the list is copied into one of exactly its size.
		String[] a = new String[nearbyLabels.size()];
		nearbyLabels.toArray(a);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Waypoint Options");
		builder.setItems(a, new WaypointChoiceClickListener(RouteOverlay.this, nearbyWaypoints, nearbyLabels));
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Coordinate keeps longitude in x and latitude in y, while GeoPoint takes latitude first.
	 */
	private void drawWaypointMarker(MapView.Projection projection, Waypoint waypoint, Canvas canvas, Paint paint) {
		Coordinate currentCoordinate = waypoint.getCoordinates();
		point = projection.toMapPixels(new GeoPoint(currentCoordinate.y, currentCoordinate.x), point);
        canvas.drawCircle(point.x, point.y, 9*density, paint);
	}
	
	/**
	 * Draws a leg as a polyline along the great circle; the segment length depends on the zoom
	 * level.
	 */
	private void drawLeg(MapView.Projection projection, Waypoint startWaypoint, Waypoint endWaypoint, Canvas canvas, Paint paint, boolean route) {
		
		// get scale and interval from zoom level
		int zoomLevel = mapView.getZoom();
		
		// Used for zoom 12 and above; lower zooms use longer segments and so fewer vertices.
		double scale = 18520;		
		if (zoomLevel < 6) {
			scale = 277800;
		} else if (zoomLevel < 8) {
			scale = 185200;
		} else if (zoomLevel < 12) {
			scale = 92600;
		}
		
		// Truncates the distance divided by the segment length, in the units distanceFrom returns.
		// For example, 500000 at zoom 10 gives 500000 / 92600 = 5.4, so 5 segments.
		int intervals = (int) (startWaypoint.distanceFrom(endWaypoint) / scale);
		
		// A leg shorter than one segment yields 0 intervals; clamping to 1 draws it as a single
		// straight line.
		if (intervals < 1) {
			intervals = 1;
		}
		
        Coordinate currentCoordinate = Utility.getGreatCirclePoint(startWaypoint, endWaypoint, 0);
		
		// The start is copied out because the shared point is overwritten by every later
		// projection.
		point = projection.toMapPixels(new GeoPoint(currentCoordinate.y, currentCoordinate.x), point);
		int previousX = point.x;
		int previousY = point.y;
		
		for (int i = 1; i <= intervals; i++) {
			
			// Fractions run from 1/intervals up to exactly 1, so the last segment ends on the end
			// waypoint.
			currentCoordinate = Utility.getGreatCirclePoint(startWaypoint, endWaypoint, (float)i / ((float)intervals));
			
			point = projection.toMapPixels(new GeoPoint(currentCoordinate.y, currentCoordinate.x), point);

			canvas.drawLine(previousX, previousY, point.x, point.y, paint);

			previousX = point.x;
        	previousY = point.y;

		}

	}
	
	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		
		// Skipping the shadow pass draws the route only once per frame.
		if (shadow) {
			return;
		}
				
		// Paints
		Route activeRoute = Application.getInstance().getActiveRoute();
		
		this.routePaint.setColor(Color.MAGENTA);
		// The alpha is read from the map view on every frame, so a change shows on the next
		// redraw.
		this.routePaint.setAlpha(this.mapView.routeLineAlpha);
		this.routePaint.setStrokeWidth(7*density);
		this.routePaint.setAntiAlias(true);
		this.routePaint.setStyle(Paint.Style.STROKE);		
		
		this.routeOutlinePaint.setColor(Color.WHITE);
		this.routeOutlinePaint.setStrokeWidth(2*density);
		this.routeOutlinePaint.setAntiAlias(true);
		this.routeOutlinePaint.setStyle(Paint.Style.STROKE);	
		
		this.waypointPaint.setColor(0xFFFAE678);
		this.waypointPaint.setStrokeWidth(1*density);
		this.waypointPaint.setAntiAlias(true);
		this.waypointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		this.waypointOutlinePaint.setColor(Color.BLACK);
		this.waypointOutlinePaint.setStrokeWidth(1*density);
		this.waypointOutlinePaint.setAntiAlias(true);
		this.waypointOutlinePaint.setStyle(Paint.Style.STROKE);		
		
		this.labelPaint.setSubpixelText(true);
		this.labelPaint.setStyle(Paint.Style.FILL);
		this.labelPaint.setAntiAlias(true);
		this.labelPaint.setTextSize(15*density);
		this.labelPaint.setStrokeWidth(1.5f*density);
		this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		if (activeRoute != null) {		

			MapView.Projection projection = this.mapView.getProjection();
			
			Waypoint[] waypoints = activeRoute.getWaypoints();
			Waypoint activeWaypoint = activeRoute.getNextWaypoint();

			
			// Waypoint paths
			for (int i = 0; i < waypoints.length - 1; i++) {

				try {
					// The active leg is the one ending at the next waypoint. It is drawn wide and
					// then overlaid with a thin white line, while other legs are drawn only if
					// their destination's drawWaypoint() is true.
					if (waypoints[i+1] == activeWaypoint) {
						this.routePaint.setStrokeWidth(11);
						drawLeg(projection, waypoints[i], waypoints[i+1], canvas, this.routePaint, true);
						this.drawLeg(projection, waypoints[i], waypoints[i+1], canvas, this.routeOutlinePaint, true);
						// routePaint is shared by all legs, so its width must be restored after
						// the active leg.
						this.routePaint.setStrokeWidth(7*density);
					} else {
						if (waypoints[i+1].drawWaypoint()) {
							drawLeg(projection, waypoints[i], waypoints[i+1], canvas, this.routePaint, false);
						}
					}
					
					
				} catch (Exception e) {
				}
			}
			
			// Waypoint markers
			for (int i = 0; i < waypoints.length; i++) {

				try {
					// The colour is set for every marker because waypointPaint is shared; the next
					// waypoint is drawn green and the others yellow.
					if (waypoints[i] == activeRoute.getNextWaypoint()) {
						this.waypointPaint.setColor(0xFFA5F29D);
					} else {
						this.waypointPaint.setColor(0xFFFAE678);
					}

					// Fill first, then the black outline on top.
					this.drawWaypointMarker(projection, waypoints[i], canvas, this.waypointPaint);
					this.drawWaypointMarker(projection, waypoints[i], canvas, this.waypointOutlinePaint);
				} catch (Exception e) {
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		
		// With editing off, the event is not consumed and the map pans normally.
		if (this.mapView.isRouteEditingEnabled() == false) {
			return false;	
		}
		
		// Touch down
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			
			// Is the point on a waypoint?
			selectedWaypoint = OverlayHelper.isPointNearWaypoint(this.mapView, e.getX(), e.getY());
			
			if (selectedWaypoint == null) {
				
				// No, is it on a leg?
				Waypoint nearestLegWaypoint = OverlayHelper.isPointOnLeg(this.mapView, e.getX(), e.getY());
				
				if (nearestLegWaypoint != null) {
					
					// The touch is converted to a GeoPoint, and its E6 integer degrees are divided
					// by 1E6.
					GeoPoint p = (GeoPoint) this.mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
					Waypoint newWaypoint = new UserWaypoint();
					newWaypoint.setCoordinates(new Coordinate((double)p.getLongitudeE6() / 1E6, (double)p.getLatitudeE6() / 1E6));
					newWaypoint.setName("USERWP");
					
					// This is checked before the insertion: if the split leg is the active one,
					// the new waypoint becomes the next waypoint.
					boolean activeWaypoint = false;
					if (Application.getInstance().getActiveRoute().getPreviousWaypoint() == nearestLegWaypoint) {
						activeWaypoint = true;
					}
					
					Application.getInstance().getActiveRoute().addWaypointAfter(nearestLegWaypoint, newWaypoint);
					
					if (activeWaypoint == true) {
						Application.getInstance().getActiveRoute().setNextWaypoint(newWaypoint);
					}
					
					// Make this a route modification
					selectedWaypoint = newWaypoint;
					newWaypointAdded = true;
					anchorWaypoint = null;
					
				}
				
				
				
			} else {
				
				// Yes.
				
				// flag this waypoint for probably deletion
				anchorWaypoint = selectedWaypoint;
				
				// The touched waypoint is replaced by a USERWP copy at the same spot. It is
				// inserted after the original, and the original is removed, so the route keeps its
				// order and the drag moves the copy instead of the original object.
				Waypoint newWaypoint = new UserWaypoint();
				newWaypoint.setName("USERWP");
				newWaypoint.setCoordinates(new Coordinate(selectedWaypoint.getCoordinates().x, selectedWaypoint.getCoordinates().y));
				
				Application.getInstance().getActiveRoute().addWaypointAfter(selectedWaypoint, newWaypoint);
				Application.getInstance().getActiveRoute().removeWaypoint(selectedWaypoint);
				selectedWaypoint = newWaypoint;
				
			}
			
			
			// Did we select any waypoint?
			if (selectedWaypoint != null) {
			
				selectedCoordinate = selectedWaypoint.getCoordinates();
			}
		
			// Runs on every touch down in edit mode, even when nothing was hit; it assumes an
			// active route exists.
			Application.getInstance().getActiveRoute().saveRouteToDisk();

			// allow no other action
			if (selectedWaypoint != null) {
				// Consuming the event while a waypoint is selected stops the map from panning
				// under the drag.
				return true;
			} else {
				return false;
			}
		}
			
		// Touch moving
		if ((selectedWaypoint != null) && (e.getAction() == MotionEvent.ACTION_MOVE)) {
			GeoPoint p = (GeoPoint) this.mapView.getProjection().fromPixels((int)e.getX(), (int)e.getY());
			// Updates the selected waypoint's coordinates in place, then invalidates the map so
			// draw shows the new position.
			selectedWaypoint.getCoordinates().x = (double)p.getLongitudeE6() / 1E6;
			selectedWaypoint.getCoordinates().y = (double)p.getLatitudeE6() / 1E6;
			
			this.mapView.invalidate();

			return true;
				
		}
			
		// Touch up
		if ((this.selectedWaypoint != null) && (e.getAction() == MotionEvent.ACTION_UP)) {
			
			// show options dialog and let them move the waypoint if they want
			this.showWaypointOptions();
			
			// The selection stays set while the dialog decides what to do with the dragged
			// waypoint.
			return true;
		}
		
		// Any other action, or a move or up with no selection, is left to the map.
		return false;
		
	}


}
