// Stand-in for Google Maps' BitmapDescriptor: the Maps SDK needs the Play services app and its
// renderer, which Robolectric doesn't have. Only remembers which drawable it names; nothing is
// drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in only: the drawable given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
