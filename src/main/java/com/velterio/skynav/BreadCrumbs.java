package com.velterio.skynav;

import android.util.Log;

import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.RectD;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread-safe collection that stores coordinates and handles
 * logic around adding new coordinates, and determining bounding lines
 * and line segments.
 *
 */
public class BreadCrumbs {
 
	/**
	 * Limits: at most 3000 points, accepted at least 5000 ms apart and at least 100 coordinate
	 * units from the previous point.
	 */
	public final int maxSize = 3000;
	public final int minIntervalMillis = 5000;
	public final int minDistance = 100;
	
	private LinkedList<Coordinate> crumbs = new LinkedList<Coordinate>();
	private Object lock = new Object();
	private long lastAddedTime = 0;
	private Coordinate lastCoordinate = null;
	
	private void addCrumb(Coordinate c, boolean filter, boolean timeFilter, boolean allowOverLimit) {
		// A point arriving within 5000 ms of the last accepted one is dropped before the lock is
		// taken.
		if(timeFilter && System.currentTimeMillis() - lastAddedTime < minIntervalMillis) {
			return;
		}
			
		synchronized(lock) {
			if(filter && lastCoordinate != null && c.distance(lastCoordinate) < minDistance)
				return;
			crumbs.add(c);
			// Once the list passes 3000, the oldest point is dropped, unless the caller allows
			// overflow.
			if(allowOverLimit == false && crumbs.size() > maxSize) {
				crumbs.removeFirst();
			}
			
			lastCoordinate = c;
			lastAddedTime = System.currentTimeMillis();
		}
	}
	
	private boolean isInBounds(RectD bounds, Coordinate coord) {
		// Here top is the larger y and bottom the smaller, so y grows upward.
		return bounds.left <= coord.x && bounds.right >= coord.x &&
				bounds.top >= coord.y && bounds.bottom <= coord.y;
	}
	
	/**
	 * Adds a new coordinate to the collection, if certain conditions
	 * are met. The coordinate is checked against the 'minimum time interval'
	 * condition and the 'minimum distance' condition.
	 * 
	 * @param c Coordinate to add
	 */
	public void addCoordinate(Coordinate c) {
		addCrumb(c, true, true, false);
	}
	
	/**
	 * Clears current list of breadcrumbs.
	 */
	public void clear() {
		// lastCoordinate is kept, so the next point is still distance-checked against it.
		synchronized(lock) {
			crumbs.clear();
		}
	}
	
	/**
	 * Retrieves all breadcrumbs in the list.
	 * 
	 * @return Breadcrumbs in a Coordinate array
	 */
	public Coordinate[] getBreadcrumbs() {
		synchronized(lock) {
			return crumbs.toArray(new Coordinate[] {});
		}
	}
	

	public List<List<Coordinate>> getLinesInBounds(RectD bounds) {
		int index;
		List<List<Coordinate>> result =
				new ArrayList<List<Coordinate>>(100);
		synchronized(lock) {
			int size = crumbs.size();
			
			for(index = 0; index < size; index++) {
				Coordinate coord = crumbs.get(index);
				if(isInBounds(bounds, coord)) {
					List<Coordinate> line = new ArrayList<Coordinate>(100);
					// Each run inside the bounds gains one outside neighbour at each end, so
					// segments crossing the edge are kept.
					if(index > 0)
						line.add(crumbs.get(index - 1));
					
					do {
						line.add(coord);
						index++;
						if(index < size)
							coord = crumbs.get(index);
					} while(index < size && isInBounds(bounds, coord));
					// The outer loop's index++ then steps past this outside point, which cannot
					// start a new run.
					if(index < size)
						line.add(crumbs.get(index));
					
					result.add(line);
				}
			}
		}
		
		return result;
	}
	
	public void initialize(List<Coordinate> coords, boolean allowOverLimit) {
		synchronized(lock) {
			for(Coordinate c : coords) {
				// Input is longitude/latitude and is converted in place to projected x/y, changing
				// the caller's objects.
				c.x = MercatorProjection.lonToX(c.x);
				c.y = MercatorProjection.latToY(c.y);
				// Loaded points skip the time filter but still pass the distance filter.
				addCrumb(c, true, false, allowOverLimit);
			}
		}
	}
	
	public void printContents() {
		Log.i("SkyNav", "Printing breadcrumbs:");
		for(Coordinate c : crumbs) {
			Log.i("SkyNav", c.x + ", " + c.y);
		}
	}
	
}
