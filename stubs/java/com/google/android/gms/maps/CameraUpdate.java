// Stand-in for Google Maps' CameraUpdate: the Maps SDK needs the Play services app and its
// renderer, which Robolectric doesn't have. A change of camera, worked out from the current
// camera and the map's size in pixels when GoogleMap applies it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Cambio {
        CameraPosition aplicar(CameraPosition actual, int ancho, int alto, float densidad);
    }

    final Cambio cambio;

    CameraUpdate(Cambio cambio) {
        this.cambio = cambio;
    }
}
