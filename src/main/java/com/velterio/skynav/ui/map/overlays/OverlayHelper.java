/*
 * Hit-tests a touch point against the active route for the map overlays: one helper finds a
 * waypoint within 25 px, the other walks each leg's great-circle path as short screen segments
 * checked with circleTest. Both subtract the projection's pixel for the view's top-left corner
 * from every projected point, so route pixels and touch coordinates share one frame.
 */
package com.velterio.skynav.ui.map.overlays;

import android.graphics.Point;

import com.velterio.skynav.Application;
import com.velterio.skynav.Utility;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Route;
import com.velterio.skynav.entities.Waypoint;
import com.velterio.skynav.ui.map.MapView2;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class OverlayHelper
{
	/**
	 * Solves |p1 + t·(p2 − p1) − p|² = radius² for t and returns true only when the larger root
	 * lies in [0, 1]. Example: centre (0,0), radius 25, p1 (−50,0), p2 (50,0) give a 10000, b
	 * −10000, c 1875, root 0.75, so true. A segment lying wholly inside the circle has that root
	 * above 1 and gives false, and a zero-length segment yields NaN, which also fails.
	 */
	public static boolean circleTest(PointD p, double radius, PointD p1, PointD p2)
	{
		PointD diff = p2.sub(p1);
		PointD f = p1.sub(p); // segment start relative to the circle center
	    double a = diff.dot(diff);
	    double b = 2*f.dot(diff);
	    double c = f.dot(f) - radius*radius;
	    double discriminant = b*b-4*a*c;
	    if (discriminant < 0)
	    {
	      // no intersection
	    	return false;
	    }
	    else
	    {
	      // the line crosses the circle, so there is a solution to
	      // the equation.

	      discriminant = Math.sqrt(discriminant);

	      // only the larger root (where the segment leaves the circle) is tested
	      double t2 = (-b + discriminant)/(2*a);

	      if( (t2 >= 0) && (t2 <= 1) )
	      {
	    	  return true;
	      }

	      return false;
       }
	}
	
	/**
	 * Returns the first waypoint in route order whose projected pixel lies within 25 px of (x, y),
	 * or null.
	 */
	public static Waypoint isPointNearWaypoint(MapView2 map, float x, float y)
	{
		Route route = Application.getInstance().getActiveRoute();
		
		MapView.Projection projection = map.getProjection();	
        GeoPoint mapOrigin = (GeoPoint)projection.fromPixels(0, 0);
        Point mapPoint = new Point();
        projection.toPixels(mapOrigin, mapPoint);
        Point originPoint = mapPoint;
        
        for (int i = 0; i < route.getWaypointCount(); ++i)
        {
        	Waypoint wp = route.getWaypoints()[i];
    		// Coordinate y goes in as latitude and x as longitude, the argument order of GeoPoint.
    		Point pt = projection.toPixels(new GeoPoint(wp.getCoordinates().y, wp.getCoordinates().x), null);
    		pt.x -= originPoint.x;
    		pt.y -= originPoint.y;
    		if (Math.sqrt((x - pt.x)*(float)(x - pt.x) + (y - pt.y)*(float)(y - pt.y)) <= 25)
    			return wp;
        }
        
        return null;
	}
	
	/**
	 * A hit only stops the scan of that leg, so when several legs are hit the start waypoint of
	 * the last one in route order is returned; fewer than two waypoints give null.
	 */
	public static Waypoint isPointOnLeg(MapView2 map, float x, float y)
	{
		Route route = Application.getInstance().getActiveRoute();
		PointD p = new PointD(x, y);
		PointD p1 = new PointD();
		PointD p2 = new PointD();
		
		MapView.Projection projection = map.getProjection();	
        GeoPoint mapOrigin = (GeoPoint)projection.fromPixels(0, 0);
        Point mapPoint = new Point();
        projection.toPixels(mapOrigin, mapPoint);
        Point originPoint = mapPoint;
        
        Waypoint result = null;
        for (int i = 0; i < route.getWaypointCount()-1; ++i)
        {
        	Waypoint prevWaypoint = route.getWaypoints()[i];
        	Waypoint nextWaypoint = route.getWaypoints()[i+1];
        	
        	// One segment per 50 × 1852 units of distanceFrom, at least one; e.g. 200000 gives 2
        	// segments, ending at fractions 0.5 and 1.
        	int numPoints = (int) (prevWaypoint.distanceFrom(nextWaypoint) / (50 * 1852.0));
			if (numPoints < 1)
				numPoints = 1;
			Coordinate prevPt = Utility.getGreatCirclePoint(prevWaypoint, nextWaypoint, 0);
			Point prevPixel = projection.toPixels(new GeoPoint(prevPt.y, prevPt.x), null);
			prevPixel.x -= originPoint.x;
			prevPixel.y -= originPoint.y;
			
			Point nextPixel = new Point();
			for (int j = 1; j <= numPoints; ++j)
			{
				Coordinate pt = Utility.getGreatCirclePoint(prevWaypoint, nextWaypoint, j/(float)numPoints);
	
				nextPixel = projection.toPixels(new GeoPoint(pt.y, pt.x), nextPixel);
				nextPixel.x -= originPoint.x;
				nextPixel.y -= originPoint.y;
				
		        p1.x = prevPixel.x;
		        p1.y = prevPixel.y;
		        p2.x = nextPixel.x;
		        p2.y = nextPixel.y;
		        
		        if (OverlayHelper.circleTest(p, 25, p1, p2))
		        {
		        	result = prevWaypoint;
		        	break;
		        }
		        
		        // Fields are copied rather than the object shared, because nextPixel is refilled
		        // in place by toPixels on the next pass.
		        prevPixel.x = nextPixel.x;
		        prevPixel.y = nextPixel.y;
			}
        }
        
        return result;
	}
}
