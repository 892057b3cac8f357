/*
 * Robolectric shadow for Geocoder: in tests that name it in @Config(shadows = ...), every lookup
 * by coordinates or by name is answered from the static places list. A test sets that list before
 * it starts the screen. The listener version calls back at once on the calling thread, so nothing
 * has to be waited for.
 */
package pl.renvitor.postalcode;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The host's Geocoder, answering every lookup with the places a test gives it. */
@Implements(Geocoder.class)
public class PlacedGeocoder {

    /**
     * Static and shared by all tests in the JVM, so each test that uses the shadow sets it first;
     * maxResults is ignored.
     */
    static List<Address> places = new ArrayList<Address>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return places;
    }

    @Implementation
    protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
        listener.onGeocode(places);
    }
}
