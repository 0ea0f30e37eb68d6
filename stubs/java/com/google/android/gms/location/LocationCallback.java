// Stand-in for Google Play services' fused location LocationCallback: the real library needs the
// Play services app, which Robolectric doesn't have.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
