/*
 * Places the address from the starting intent's "kodpocztowy" extra on a Google map. onCreate adds
 * a map fragment and asks for the map, and onMapReady geocodes the address and hands the matches
 * to mark. On Android 13 and later the Geocoder answers through a listener, and the answer is
 * moved back to the UI thread before the map is touched; on older versions the lookup that returns
 * a list is called directly. mark reads the "kod" extra for the marker title, so both extras must
 * come with the same intent.
 */
package pl.renvitor.postalcode;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;

/**
 * Shows the address passed in "kodpocztowy" on a map, with a marker titled with the code passed in
 * "kod". An address the Geocoder can't place leaves the map without a marker.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The fragment goes straight into android.R.id.content with no layout of its own, so the
        // map fills the whole screen.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
        // onMapReady runs later, once the map exists; nothing touches the map before that.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        String address = getIntent().getStringExtra("kodpocztowy");
        Geocoder geocoder = new Geocoder(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks for one result only, so mark only ever sees the best match.
            geocoder.getFromLocationName(address, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(final List<Address> found) {
                    // GoogleMap must be used on the main thread, and the listener can be called
                    // from another one, so mark is posted back.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mark(map, found);
                        }
                    });
                }
            });
        } else {
            try {
                mark(map, geocoder.getFromLocationName(address, 1));
            } catch (IOException e) {
                // A failed lookup draws nothing; the map keeps its default camera.
                Log.e(getClass().getSimpleName(), "Address not found: " + e.getMessage());
            }
        }
    }

    private void mark(GoogleMap map, List<Address> found) {
        // A null or empty answer adds no marker and leaves the camera where it was.
        if (found != null && found.size() > 0) {
            LatLng place = new LatLng(found.get(0).getLatitude(), found.get(0).getLongitude());
            map.addMarker(new MarkerOptions().position(place).title(getIntent().getStringExtra("kod")));
            // Centres on the first match at zoom 15; for a match at (54.35, 18.65) the camera ends
            // at (54.35, 18.65), zoom 15.0.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(place, 15));
        }
    }
}
