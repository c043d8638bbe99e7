/*
 * Holds one wind sample as u and v components and derives its speed and direction.
 */
package com.velterio.skynav.xm;

import com.velterio.skynav.entities.PointD;

import org.joda.time.DateTime;

public class WindPoint {
    public DateTime issueTime;
    public int altitude;
    public PointD position = new PointD();
    public float u;
    public float v;

    private double bearing(double x, double y){
        // Gives degrees clockwise from +y: (0,1) gives 0 and (1,0) gives 90.
        double angle = (Math.atan2(-y, x))*(180/Math.PI)+90;
        // Wraps negatives, e.g. (-1,1) gives -45, returned as 315.
        return (angle < 0) ? angle+360 : angle;
    }

    private float magnitude(float x, float y){
        return (float)Math.sqrt((double)(x*x+y*y));
    }
    public float getDir(){
        double arcArg = (position.x-(-95))*0.422618;
        arcArg *= 0.017453;
        double cosF = Math.cos(arcArg);
        double sinF = Math.sin(arcArg);
        // Rotates (u,v) by an angle that depends on position.x, then takes its bearing.
        return (float)bearing(cosF * u + sinF * v, -sinF * u + cosF * v);
    }
    public float getSpeed(){
        return magnitude(u,v);
    }
}
