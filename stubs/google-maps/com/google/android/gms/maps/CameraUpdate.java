// Stand-in for Google Maps' CameraUpdate (the real renderer can't run here): a target and a zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final LatLng target;
    private final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        // Printed by this stub's moveCamera; the library's CameraUpdate exposes neither value.
        return target + " zoom " + zoom;
    }
}
