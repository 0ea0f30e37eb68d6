// Stand-in for Google Maps' Circle: the Maps SDK needs the Play services app and its renderer,
// which Robolectric doesn't have. A circle kept in its GoogleMap's list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mapa;
    private final LatLng center;
    private final int strokeColor;
    private volatile double radius;

    /** Stand-in only: GoogleMap.addCircle builds it and adds it to the map's list. */
    public Circle(CircleOptions options, List<Circle> mapa) {
        this.mapa = mapa;
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
    }

    public void remove() {
        synchronized (mapa) {
            mapa.remove(this);
        }
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getStrokeColor() {
        return strokeColor;
    }
}
