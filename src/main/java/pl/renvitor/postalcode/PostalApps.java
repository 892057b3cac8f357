/*
 * Keeps one analytics Tracker for the whole process, made on first use. constructEvent turns a
 * category, action, label and value into a single event hit and sends it through that tracker.
 */
package pl.renvitor.postalcode;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: holds the one analytics tracker that every screen reports its usage events to.
 */
public class PostalApps extends Application {

    private static final String TRACKING_ID = "UA-00000000-0";
    private Tracker tracker;

    /**
     * synchronized so that threads calling constructEvent at the same moment still make just one
     * tracker; every later call reuses it.
     */
    private synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    /**
     * Sends one analytics event. Called from the main thread and from background tasks.
     */
    public void constructEvent(String category, String action, String label, Long value) {
        // Each call builds a fresh event, and the four arguments are passed through as given.
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
