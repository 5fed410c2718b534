/*
 * Builds the whole info-window view for a map marker from its position and title. Latitude and
 * longitude become degree strings labelled with their hemisphere, and a non-empty title is shown
 * as a UTC line. Because getInfoWindow always returns an inflated view, the maps library uses it
 * for the entire window and does not consult getInfoContents.
 */
package com.syvolin.library360.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.syvolin.library360.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    static final String TAG = MarkerInfoWindowAdapter.class.getSimpleName();
    Context context;


    public MarkerInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        View v = LayoutInflater.from(context).inflate(R.layout.gps_infowindow_layout, null);
        TextView latText = (TextView) v.findViewById(R.id.latText);
        TextView lngText = (TextView) v.findViewById(R.id.longText);
        TextView dateText = (TextView) v.findViewById(R.id.dateText);

        String latStr;
        String lngStr;
        double lat = marker.getPosition().latitude;
        double lng = marker.getPosition().longitude;

        // Zero counts as north or east. For example, a latitude of -33.8688 takes the else branch,
        // is negated and formatted to five decimals as "Lat: 33.86880° S". String.format uses the
        // default locale, so the decimal separator can differ.
        if (lat >= 0) {
            latStr = "Lat: " + String.format("%.05f", Math.abs(lat)) + "\u00B0 ";
            latStr += "N";
        } else {
            latStr = "Lat: " + String.format("%.05f", lat * -1) + "\u00B0 ";
            latStr += "S";
        }
        if (lng >= 0) {
            lngStr = "Lng: " + String.format("%.05f", Math.abs(lng)) + "\u00B0 ";
            lngStr += "E";
        } else {
            lngStr = "Lng: " + String.format("%.05f", lng * -1) + "\u00B0 ";
            lngStr += "W";
        }

        latText.setText(latStr);
        lngText.setText(lngStr);

        // An absent or empty title hides the date row with GONE, so the row takes no space in the
        // window.
        if (marker.getTitle() != null && !marker.getTitle().isEmpty()) {
            dateText.setText("UTC: " + marker.getTitle());
            dateText.setVisibility(View.VISIBLE);
        } else {
            dateText.setVisibility(View.GONE);
        }
        Log.d(TAG, latStr + " " + lngStr);
        return v;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
