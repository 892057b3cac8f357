/*
 * Robolectric tests of the behaviour around the search. Menu items on the search and saved screens
 * start the right screens and send analytics events, About opens the home page and closes on a
 * touch, and my location fills the form from a location fix through PlacedGeocoder. The network
 * alert, the double back press and the ad banners are covered too. Analytics hits are seen through
 * log lines under the GAv4 tag, and menu clicks only record intents that the tests build screens
 * from when they need them.
 */
package pl.renvitor.postalcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renvitor.postalcode.Screens.menu;

/** The menus, About, my location, the network alert, back, the banners and the usage events. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private PostalActivity postal;

    @Before
    public void start() {
        // Set before the activity is built, so hits sent while it starts are logged too.
        ShadowLog.setLoggable("GAv4", android.util.Log.VERBOSE);
        postal = Robolectric.buildActivity(PostalActivity.class).setup().get();
    }

    /** Waits for the analytics tracker to take a hit holding all the given parameters. */
    private static void assertHit(String... parameters) {
        // Hits are delivered on another thread, so the log is polled for up to ten seconds, with
        // the main looper run between polls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
                // Only delivery lines count, and a line matches when it contains every parameter;
                // the comma in "ea=Menu," stops "ea=Menu PC," from matching.
                boolean all = item.msg.startsWith("Hit delivery requested");
                for (String parameter : parameters) {
                    all &= item.msg.contains(parameter);
                }
                if (all) {
                    return;
                }
            }
            SystemClock.sleep(10);
        }
        // The failure lists the parameters that no hit held together.
        throw new AssertionError("no hit with " + String.join(", ", parameters));
    }

    private static void assertIssueMail(Intent chooser, Context context) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{context.getString(R.string.appContact)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject ends with the version name, the same one About shows.
        assertEquals("Zgłoś problem - Kody pocztowe1.0-c1", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void searchScreenMenusOpenTheirScreensAndReportEvents() {
        assertEquals(AboutPostalCode.class.getName(), menu(postal, R.id.menu_about).getComponent().getClassName());
        Intent main = menu(postal, R.id.menu_main);
        assertEquals(PostalActivity.class.getName(), main.getComponent().getClassName());
        // The default here is true, so a missing extra fails and only an explicit false passes.
        assertFalse(main.getBooleanExtra("gps", true));
        assertEquals(PetCodeActivity.class.getName(), menu(postal, R.id.menu_pet_code).getComponent().getClassName());
        assertIssueMail(menu(postal, R.id.menu_issue), postal);

        // The search screen reports its menu under the "Menu" action, with one label per item.
        assertHit("ec=PostalMenu", "ea=Menu,", "el=About");
        assertHit("ea=Menu,", "el=Main");
        assertHit("ea=Menu,", "el=Pet Code");
        assertHit("ea=Menu,", "el=Issue");
        // The ad-block check reports the hosts file it read.
        assertHit("ec=Postal", "ea=AdBlocker", "el=/etc/hosts");
    }

    @Test
    public void savedScreenMenusOpenTheirScreens() {
        PetCodeActivity saved = Robolectric.buildActivity(PetCodeActivity.class).setup().get();
        assertEquals(AboutPostalCode.class.getName(), menu(saved, R.id.menu_about).getComponent().getClassName());
        assertEquals(PostalActivity.class.getName(), menu(saved, R.id.menu_main).getComponent().getClassName());
        Intent here = menu(saved, R.id.menu_my_location);
        // The default is false, so only an explicit true passes.
        assertTrue(here.getBooleanExtra("gps", false));
        assertIssueMail(menu(saved, R.id.menu_issue), saved);
        // The saved-codes screen reports under its own action, "Menu PC".
        assertHit("ea=Menu PC", "el=My Position");
    }

    @Test
    public void aboutShowsVersionOpensHomePageAndClosesOnTouch() {
        AboutPostalCode about = Robolectric.buildActivity(AboutPostalCode.class, menu(postal, R.id.menu_about)).setup().get();
        assertEquals("1.0-c1", ((TextView) about.findViewById(R.id.tvVersionName)).getText().toString());

        // The home-page link goes through a chooser and leaves About open.
        about.findViewById(R.id.textView4).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent browser = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.renvitor.pl", browser.getDataString());
        assertFalse(about.isFinishing());

        // A touch-down anywhere, here at (10, 300), closes About.
        about.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(about.isFinishing());
    }

    @Test
    @Config(shadows = PlacedGeocoder.class)
    public void myLocationFromTheSavedScreenFillsTownAndStreet() {
        // Granted before the screen starts, so it can ask for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(java.util.Locale.getDefault());
        address.setLocality("Kraków");
        address.setAddressLine(0, "Floriańska 12, 31-019 Kraków");
        PlacedGeocoder.places = Collections.singletonList(address);

        PetCodeActivity saved = Robolectric.buildActivity(PetCodeActivity.class).setup().get();
        // The intent from the saved screen's my-location item carries gps true, which makes the
        // search screen look for a position.
        PostalActivity here = Robolectric.buildActivity(PostalActivity.class, menu(saved, R.id.menu_my_location)).setup().get();
        LocationManager locations = (LocationManager) here.getSystemService(Context.LOCATION_SERVICE);
        // Starting and resuming both ask for locations, through one listener.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.06);
        fix.setLongitude(19.94);
        // A single fix is enough: afterwards the listener has been removed, so updates stop after
        // the first fix.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        assertEquals("Kraków", ((EditText) here.findViewById(R.id.miejscowosc)).getText().toString());
        assertEquals("Floriańska", ((EditText) here.findViewById(R.id.ulica)).getText().toString());
    }

    @Test
    public void myLocationWithNoProviderShowsTheAttentionDialog() {
        LocationManager locations = (LocationManager) postal.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, the screen shows the "Attention!" dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(postal).clickMenuItem(R.id.menu_my_location);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Attention!", shadowOf(dialog).getTitle().toString());
    }

    private AlertDialog wifiChanged(int state) {
        // Reset, so a dialog from an earlier call doesn't count as the answer to this broadcast.
        ShadowAlertDialog.reset();
        postal.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void wifiOffWithNoNetworkShowsTheNetworkAlert() {
        // Wifi off while a network is still up gives no alert, and wifi on after every network is
        // cleared gives none either; only wifi off with no network shows it.
        assertNull(wifiChanged(WifiManager.WIFI_STATE_DISABLED));
        shadowOf((ConnectivityManager) postal.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertNull(wifiChanged(WifiManager.WIFI_STATE_ENABLED));

        AlertDialog alert = wifiChanged(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(postal.getString(R.string.networkDialogTitle), shadowOf(alert).getTitle().toString());
        // The negative button finishes the search screen.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(postal.isFinishing());
    }

    @Test
    public void backTwiceWithinTheHintLeaves() {
        postal.onBackPressed();
        assertEquals(postal.getString(R.string.backExit), ShadowToast.getTextOfLatestToast());
        // 2600 ms passes beyond the hint's time, so the next press only shows the hint again, and
        // a press right after that leaves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        postal.onBackPressed();
        assertFalse(postal.isFinishing());
        postal.onBackPressed();
        assertTrue(postal.isFinishing());
    }

    @Test
    public void bannersHideWithoutAnAdAndShowWhenOneLoads() {
        AdView banner = postal.findViewById(R.id.adView);
        // A failed load hides the banner, and a later successful load shows it again.
        banner.getAdListener().onAdFailedToLoad(3);
        assertEquals(View.GONE, banner.getVisibility());
        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());

        // On the saved-codes screen the whole box around the banner hides, while on About only the
        // banner itself does.
        ViewGroup savedBox = Robolectric.buildActivity(PetCodeActivity.class).setup().get().findViewById(R.id.rlView);
        ((AdView) savedBox.getChildAt(0)).getAdListener().onAdFailedToLoad(3);
        assertEquals(View.GONE, savedBox.getVisibility());
        ((AdView) savedBox.getChildAt(0)).getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, savedBox.getVisibility());

        ViewGroup aboutBox = Robolectric.buildActivity(AboutPostalCode.class).setup().get().findViewById(R.id.rlView);
        AdView aboutBanner = (AdView) aboutBox.getChildAt(0);
        aboutBanner.getAdListener().onAdFailedToLoad(3);
        assertEquals(View.GONE, aboutBanner.getVisibility());
        aboutBanner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, aboutBanner.getVisibility());
    }
}
