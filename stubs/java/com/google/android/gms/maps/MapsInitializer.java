// Stand-in for Google Maps' MapsInitializer: the Maps SDK needs the Play services app and its
// renderer, which Robolectric doesn't have. The stand-in needs no setup, so this always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** Returns ConnectionResult.SUCCESS (0). */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
