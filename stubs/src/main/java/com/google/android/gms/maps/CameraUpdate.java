// Stand-in for Google Maps' CameraUpdate (Play services, not served here): a camera move for
// GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private final LatLngBounds bounds;
    private final int padding;
    private final float zoom;

    CameraUpdate(LatLngBounds bounds, int padding, float zoom) {
        this.bounds = bounds;
        this.padding = padding;
        this.zoom = zoom;
    }

    /**
     * A zoom update keeps the target. A bounds update centres the bounds and, once the map has a
     * size, picks the Web Mercator zoom (256 px tiles) that fits them inside the padding.
     */
    CameraPosition applyTo(CameraPosition camera, int widthPx, int heightPx) {
        if (bounds == null) {
            return new CameraPosition(camera.target, clampZoom(zoom));
        }
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng center = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        int width = widthPx - 2 * padding;
        int height = heightPx - 2 * padding;
        if (width <= 0 || height <= 0) {
            return new CameraPosition(center, camera.zoom);
        }
        double lngFraction = (ne.longitude - sw.longitude) / 360.0;
        double latFraction = (mercatorY(ne.latitude) - mercatorY(sw.latitude)) / (2 * Math.PI);
        double zoomX = Math.log(width / 256.0 / lngFraction) / Math.log(2);
        double zoomY = Math.log(height / 256.0 / latFraction) / Math.log(2);
        return new CameraPosition(center, clampZoom((float) Math.min(zoomX, zoomY)));
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static float clampZoom(float zoom) {
        return Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
    }
}
