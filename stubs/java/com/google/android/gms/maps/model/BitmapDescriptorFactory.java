// Stand-in for Google Maps' BitmapDescriptorFactory: the Maps SDK needs the Play services app and
// its renderer, which Robolectric doesn't have.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
