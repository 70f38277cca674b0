// Stand-in for a circle drawn on the stand-in GoogleMap; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public class Circle {
    private final List<Circle> mapCircles;
    private final CircleOptions options;
    private double radius;

    public Circle(CircleOptions options, List<Circle> mapCircles) {
        this.options = options;
        this.mapCircles = mapCircles;
        radius = options.getRadius();
    }

    public void remove() {
        mapCircles.remove(this);
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    /**
     * Center, stroke and fill follow later changes to the options, unlike a Google Maps circle.
     */
    public LatLng getCenter() {
        return options.getCenter();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getStrokeColor() {
        return options.getStrokeColor();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}
