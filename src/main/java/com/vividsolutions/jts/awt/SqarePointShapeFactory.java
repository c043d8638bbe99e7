/*
 * Creates axis-aligned square shapes of side size, centred on each point.
 */
package com.vividsolutions.jts.awt;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Creates square shapes representing points
 *
 */
public class SqarePointShapeFactory implements PointShapeFactory {
    /**
     * Read when each instance is created, so changing it affects only factories built afterwards.
     */
    public static double DEFAULT_SIZE = 3.0;

    private double size = DEFAULT_SIZE;

    public SqarePointShapeFactory() {
    }

    public SqarePointShapeFactory(double size) {
        this.size = size;
    }

    @Override
    public Shape createPoint(Point2D p) {
        Rectangle2D.Double rect = new Rectangle2D.Double(0, 0, size, size);
        // Shifting by half the side centres the square: size 3 at (10,10) gives corner (8.5,8.5).
        rect.x = p.getX() - (size / 2);
        rect.y = p.getY() - (size / 2);
        return rect;
    }
}
