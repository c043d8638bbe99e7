package com.velterio.skynav;

import android.graphics.RectF;

import com.velterio.skynav.entities.Coordinate;
import com.vividsolutions.jts.geom.Point;

public class MercatorProjection {
	 
	  private static double semiMajorAxis = 6378137;
	  /**
	   * The minor axis equals the major axis, so eccentricity is zero and the formulas reduce to
	   * spherical Mercator.
	   */
	  private static double semiMinorAxis = 6378137;
	  private static double axisRatio = semiMinorAxis / semiMajorAxis;
	  private static double eccentricity = Math.sqrt(1 - axisRatio * axisRatio);
	  private static double halfEccentricity = eccentricity * 0.5;
	  private static double degToRad = Math.PI / 180;
	  private static double radToDeg = 180 / Math.PI;
	  private static double halfPi = Math.PI * 0.5;
	  
	  private static double toRadians(double degrees) {
		  return degrees * degToRad;
	  }
	  
	  private static double toDegrees(double radians) {
		  return radians * radToDeg;
	  }
	  
		public static double Gudermannian(double x) { return Math.atan(Math.sinh(x)) * radToDeg; }
		/**
		 * Takes degrees. The sign is factored out so the sine stays non-negative inside the log.
		 */
		public static double GudermannianInv(double lat) { double sgn = Math.signum(lat); double sin = Math.sin(lat * degToRad * sgn); return sgn * (Math.log((sin + 1) / (1 - sin)) / 2); }
	  
	  public static double latToY(double latitude) {
		    // At ±90 degrees the log below is infinite. Clamping to ±85.05112878 makes y about
		    // ±20037508 m, the same extent as x at ±180.
		    if (latitude > 85.05112878) {
		      latitude = 85.05112878;
		    }

		    if (latitude < -85.05112878) {
		      latitude = -85.05112878;
		    }
		    
		    double lat = toRadians(latitude);
		    double sinLat = Math.sin(lat);

		    double y = (Math.PI * 0.5) - lat;
		    y *= 0.5;
		    
		    double t = eccentricity * sinLat;
		    // With zero eccentricity the pow term is 1, so y = tan(π/4 − lat/2).
		    y = Math.tan(y) / Math.pow((1 - t) / (1 + t), halfEccentricity);
		    
		    y = Math.log(y);
		    // Negated so north is positive. Example: latitude 0 gives 0.
		    y = 0 - semiMajorAxis * y;
		    
		    return y;
	  }

	  /**
	   * Return the longitudinal coordinate in meters from a given longitude. 
	   * This assumes spherical coordinates
	   * @param longitude The longitude in degrees
	   * @return The x value in meters
	   */
	  public static double lonToX(double longitude) {
	    // Example: longitude 180 gives about 20037508 m.
	    return semiMajorAxis * toRadians(longitude);
	  }

	  public static double[] toGeoCoord(double x, double y) {
	    return new double[] { xToLon(x), yToLat(y) };
	  }
	  
	  public static double[] toMeters(double longitude, double latitude) {
	    return new double[] { lonToX(longitude), latToY(latitude) };
	  }
	  
	  public static RectF transform(RectF rectf) {
		  RectF result = new RectF();
		  
		  // Top and bottom are treated as latitudes and left and right as longitudes; no
		  // reordering is done.
		  result.top = (float) MercatorProjection.latToY(rectf.top);
		  result.bottom = (float) MercatorProjection.latToY(rectf.bottom);
		  result.left = (float) MercatorProjection.lonToX(rectf.left);
		  result.right = (float) MercatorProjection.lonToX(rectf.right);
		  
		  return result;
	  }

	  public static Coordinate transform(Coordinate coordinate) {
		  Coordinate result = new Coordinate();
		  result.x = MercatorProjection.lonToX(coordinate.x);
		  result.y = MercatorProjection.latToY(coordinate.y);
		  return result;
	  }

	  public static Coordinate transform(Point point) {
		  Coordinate coordinate = new Coordinate();
		  // The point is read with getY as longitude and getX as latitude.
		  coordinate.x = MercatorProjection.lonToX(point.getY());
		  coordinate.y = MercatorProjection.latToY(point.getX());
		  return coordinate;
	  }
	  
	  /** Return the longitude from a value in meters. This assumes spherical coordinates
	   * @param x The x value in meters
	   * @return The longitudinal coordinate in degrees
	   */
	  public static double xToLon(double x) {
	    // Equal to x divided by semiMajorAxis, then converted to degrees.
	    return toDegrees(x) / semiMajorAxis;
	  }

	  /** Return the latitude from a value in meters. This assumes spherical coordinates
	   * @param y The y value in meters
	   * @return The latitudinal coordinate in degrees
	   */
	  public static double yToLat(double y) {
	    double eps = 1e-9;
	    int maxIter = 15;

	    // Starts from the spherical inverse. The loop refines for eccentricity and stops after 15
	    // passes or a change under 1e-9 radians.
	    double ts = Math.exp(0 - y / semiMajorAxis);
	    double phi = halfPi - 2 * Math.atan(ts);
	    double dphi = 1;
	    int i = 0;

	    // Iterate until the latitude converges
	    while ((Math.abs(dphi) > eps) && i < maxIter) {
	      // With zero eccentricity, the first pass gives a change of about zero, so the loop ends
	      // after one pass.
	      double sinphi = eccentricity * Math.sin(phi);
	      dphi = (halfPi - 2 * Math.atan(ts * Math.pow((1 - sinphi) / (1.0 + sinphi), halfEccentricity))) - phi;
	      phi += dphi;
	      i++;
	    }
	    
	    return toDegrees(phi);
	  }
}
