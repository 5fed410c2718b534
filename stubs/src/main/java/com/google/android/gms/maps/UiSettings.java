// Stand-in for Google Maps' UiSettings (Play services, not served here).
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    /** Nothing to switch: the stand-in map has no toolbar. */
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
