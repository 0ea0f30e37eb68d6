// Stand-in for Google Maps' CameraUpdateFactory: the Maps SDK needs the Play services app and its
// renderer, which Robolectric doesn't have. The camera moves are computed on a Web Mercator map of
// 256 dp tiles, as Google Maps draws it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float ZOOM_MINIMO = 2;
    private static final float ZOOM_MAXIMO = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition posicion) {
        return new CameraUpdate((actual, ancho, alto, densidad) -> posicion);
    }

    public static CameraUpdate newLatLngZoom(final LatLng punto, final float zoom) {
        return new CameraUpdate((actual, ancho, alto, densidad) ->
                new CameraPosition(punto, limitar(zoom), actual.tilt, actual.bearing));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate((actual, ancho, alto, densidad) ->
                new CameraPosition(actual.target, limitar(zoom), actual.tilt, actual.bearing));
    }

    /**
     * Centres the box and takes the greatest zoom that fits it, less padding (px) on every side,
     * into the map. Like the real one, applying it before the map has a size throws
     * IllegalStateException.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((actual, ancho, alto, densidad) -> {
            if (ancho == 0 || alto == 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.");
            }
            double norte = mercatorY(bounds.northeast.latitude);
            double sur = mercatorY(bounds.southwest.latitude);
            double fraccionX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
            double fraccionY = (norte - sur) / (2 * Math.PI);
            double anchoDp = (ancho - 2 * padding) / densidad;
            double altoDp = (alto - 2 * padding) / densidad;
            double zoom = Math.min(zoomQueEntra(anchoDp, fraccionX), zoomQueEntra(altoDp, fraccionY));
            double centroY = (norte + sur) / 2;
            LatLng centro = new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(centroY)) - Math.PI / 2),
                    (bounds.northeast.longitude + bounds.southwest.longitude) / 2);
            return new CameraPosition(centro, limitar((float) zoom), actual.tilt, actual.bearing);
        });
    }

    private static double mercatorY(double latitud) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitud) / 2));
    }

    /** Zoom at which a span of this fraction of the world fills dp density-independent pixels. */
    private static double zoomQueEntra(double dp, double fraccion) {
        if (fraccion <= 0) {
            return ZOOM_MAXIMO;
        }
        return Math.log(dp / (256 * fraccion)) / Math.log(2);
    }

    private static float limitar(float zoom) {
        return Math.max(ZOOM_MINIMO, Math.min(ZOOM_MAXIMO, zoom));
    }
}
