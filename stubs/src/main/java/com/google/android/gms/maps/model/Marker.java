// Stand-in for Google Maps' Marker (Play services, not served here): keeps what the code sets; nothing
// is drawn.
package com.google.android.gms.maps.model;

/**
 * Only stores values: the constructor takes just the position from the options, and the alpha it
 * stores is never read.
 */
public final class Marker {

    private LatLng position;
    private String title;
    private float alpha = 1f;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
