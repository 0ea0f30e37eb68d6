// Stand-in for Google Maps' Marker: the Maps SDK needs the Play services app and its renderer,
// which Robolectric doesn't have. A marker kept in its GoogleMap's list until remove().
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapa;
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final String snippet;
    private final boolean draggable;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean infoWindowShown;

    /** Stand-in only: GoogleMap.addMarker builds it and adds it to the map's list. */
    public Marker(MarkerOptions options, List<Marker> mapa) {
        this.mapa = mapa;
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.draggable = options.isDraggable();
    }

    public void remove() {
        synchronized (mapa) {
            mapa.remove(this);
        }
        infoWindowShown = false;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isDraggable() {
        return draggable;
    }

    /** Stand-in only: the icon it was given. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only: the anchor, as fractions of the icon's width and height. */
    public float getAnchorU() {
        return anchorU;
    }

    /** Stand-in only: see getAnchorU. */
    public float getAnchorV() {
        return anchorV;
    }
}
