// Stand-in for Google Maps' UiSettings: the Maps SDK needs the Play services app and its renderer,
// which Robolectric doesn't have. Keeps the settings; there are no controls to show.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControlsEnabled;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
