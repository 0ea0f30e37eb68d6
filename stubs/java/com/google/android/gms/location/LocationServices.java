// Stand-in for Google Play services' LocationServices: the fused location provider needs the Play
// services app, which Robolectric doesn't have. The client it hands out is fed by Android's
// LocationManager instead.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
