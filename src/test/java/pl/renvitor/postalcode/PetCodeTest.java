/*
 * Robolectric tests that search on the search screen against the local postal site and long-press
 * a result row to save it. They then open the saved-codes screen from the intent its menu item
 * started and check its rows, its deletes and the map intent. Each test clears the DBManager
 * singleton first, so the manager opens the database of that test's fresh application.
 * PlacedGeocoder decides where MapsActivity puts its marker.
 */
package pl.renvitor.postalcode;

import android.content.Intent;
import android.location.Address;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.renvitor.postalcode.db.DBManager;
import pl.renvitor.postalcode.db.domain.PetCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.renvitor.postalcode.Screens.cell;
import static pl.renvitor.postalcode.Screens.info;
import static pl.renvitor.postalcode.Screens.menu;
import static pl.renvitor.postalcode.Screens.rows;
import static pl.renvitor.postalcode.Screens.search;

/** Saving favourites from the search rows, the saved-codes screen, and the map screen both open. */
@RunWith(RobolectricTestRunner.class)
public class PetCodeTest {

    private PostalActivity postal;

    @Before
    public void start() throws Exception {
        // Each test has a new application and database; the manager is made again for it.
        Field instance = DBManager.class.getDeclaredField("instance");
        // The field is private, so it has to be made accessible before it can be written.
        instance.setAccessible(true);
        // The field is static, so the target object is null.
        instance.set(null, null);
        // Only the first call starts the server; later tests reuse it.
        Screens.startSite();
        postal = Robolectric.buildActivity(PostalActivity.class).setup().get();
    }

    private void save(String code) {
        search(postal, code, "");
        // Long-pressing the first result row below the header saves it.
        rows(postal).get(0).performLongClick();
    }

    private PetCodeActivity openSaved() {
        PetCodeActivity saved = Robolectric.buildActivity(PetCodeActivity.class, menu(postal, R.id.menu_pet_code)).setup().get();
        // The saved-codes screen loads its rows in the background, so the rows are read only after
        // its progress bar hides.
        Screens.await(saved);
        return saved;
    }

    @Test
    public void longPressSavesACodeOnce() {
        save("00-950");
        assertEquals(postal.getString(R.string.addPetCode), ShadowToast.getTextOfLatestToast());
        // Pressing the same row again finds the code already stored, so the toast changes and the
        // stored count stays at 1.
        rows(postal).get(0).performLongClick();
        assertEquals(postal.getString(R.string.arleadyExists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DBManager.getInstance().getPetCodeForAll().size());
    }

    @Test
    public void savedCodesAreListedNumbered() {
        PetCodeActivity saved = openSaved();
        // With an empty database the screen shows the no-records text.
        assertEquals(saved.getString(R.string.petNoRecords), info(saved));
        assertTrue(saved.getTitle().toString().endsWith(" - zapisane kody"));

        save("00-950");
        save("31-019");
        saved = openSaved();
        List<TableRow> rows = rows(saved);
        assertEquals(2, rows.size());
        assertEquals("1", cell(rows.get(0), 0, 0));
        assertEquals("2", cell(rows.get(1), 0, 0));
        assertEquals("31-019", cell(rows.get(1), 0, 1));
        assertEquals("Floriańska 1-55", cell(rows.get(1), 1, 0));
        // Once rows exist the info text is hidden, which info reads as "".
        assertEquals("", info(saved));
    }

    @Test
    public void longPressDeletesASavedCode() {
        save("00-950");
        save("31-019");
        PetCodeActivity saved = openSaved();
        // Deleting row 0 (00-950) takes it off the open screen at once, and a freshly opened
        // screen confirms it is gone from the database too.
        rows(saved).get(0).performLongClick();
        assertEquals(saved.getString(R.string.delPetCode), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(saved).size());

        List<TableRow> rows = rows(openSaved());
        assertEquals(1, rows.size());
        assertEquals("31-019", cell(rows.get(0), 0, 1));
    }

    @Test
    public void managerFindsSavedCodesById() {
        DBManager db = DBManager.getInstance();
        assertFalse(db.checkIfAlreadyExists("31-043"));
        // Stored through the manager directly, without the screens.
        PetCode saved = db.createPetCode(new PetCode(new SearchResult(
                "1", "31-043", "", "Kraków", "Grodzka 1-29", "małopolskie", "Kraków", "Kraków")));
        assertTrue(saved.getId() > 0);
        assertTrue(db.checkIfAlreadyExists("31-043"));
        assertEquals("Grodzka 1-29", db.getPetCodeWithId(saved.getId()).getAdres());
        // An id with no row gives null rather than an exception.
        assertNull(db.getPetCodeWithId(saved.getId() + 1));
        assertEquals(1, db.deletePetCode(saved));
        // A second delete of the same row affects 0 rows.
        assertEquals(0, db.deletePetCode(saved));
        assertFalse(db.checkIfAlreadyExists("31-043"));
    }

    @Test
    @Config(shadows = PlacedGeocoder.class)
    public void tappedRowsOpenTheMap() {
        Address place = new Address(Locale.getDefault());
        // The marker and the camera in the map text must report exactly these coordinates.
        place.setLatitude(54.35);
        place.setLongitude(18.65);
        PlacedGeocoder.places = Collections.singletonList(place);

        search(postal, "31-043", "");
        rows(postal).get(0).performClick();
        // The toast puts the code before the address; the map's "kodpocztowy" extra holds the
        // address without the code, and "kod" holds the code alone.
        assertEquals("31-043, Grodzka 1-29 , Kraków, Kraków, małopolskie", ShadowToast.getTextOfLatestToast());
        Intent map = shadowOf(postal).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Grodzka 1-29 , Kraków, Kraków, małopolskie", map.getStringExtra("kodpocztowy"));
        assertEquals("31-043", map.getStringExtra("kod"));

        // Saves the row, so the saved-codes screen must open the map with the same address.
        rows(postal).get(0).performLongClick();
        PetCodeActivity saved = openSaved();
        rows(saved).get(0).performClick();
        map = shadowOf(saved).getNextStartedActivity();
        assertEquals("Grodzka 1-29 , Kraków, Kraków, małopolskie", map.getStringExtra("kodpocztowy"));

        // One line for the marker, titled with the code, then one for the camera at zoom 15.
        assertEquals("31-043 (54.35, 18.65)\ncamera (54.35, 18.65) zoom 15.0\n", mapText(map));

        // An address the Geocoder can't place shows the map without a marker.
        PlacedGeocoder.places = Collections.emptyList();
        // With no places the text is empty: no marker and no camera move.
        assertEquals("", mapText(map));
    }

    /**
     * Builds a new MapsActivity on every call, so it sees the current PlacedGeocoder.places; the
     * text is read from the first child of the content view.
     */
    private static String mapText(Intent intent) {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
        return ((TextView) ((ViewGroup) maps.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }
}
