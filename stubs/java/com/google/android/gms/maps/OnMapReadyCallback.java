// Stand-in for Google Maps' OnMapReadyCallback: the Maps SDK needs the Play services app and its
// renderer, which Robolectric doesn't have.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
