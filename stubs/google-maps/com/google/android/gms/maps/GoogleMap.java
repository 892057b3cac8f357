// Stand-in for Google Maps' GoogleMap (the real renderer can't run here): writes each marker and the
// camera position as a line of text on the fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    private final TextView view;

    GoogleMap(TextView view) {
        this.view = view;
    }

    /**
     * Returns void here; the library's addMarker returns the added Marker.
     */
    public void addMarker(MarkerOptions options) {
        view.append(options.getTitle() + " " + options.getPosition() + "\n");
    }

    public void moveCamera(CameraUpdate update) {
        view.append("camera " + update + "\n");
    }
}
