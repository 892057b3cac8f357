/*
 * Robolectric tests of the search screen against the local postal site: the form at start,
 * searches by code, by prefix and by town and street, the input checks, the site's notices, paging
 * with load more and the state kept through a recreate. Each test builds the screen through a
 * controller, so that rotationKeepsRowsAndPaging can recreate the same activity.
 */
package pl.renvitor.postalcode;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TableRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.renvitor.postalcode.Screens.cell;
import static pl.renvitor.postalcode.Screens.info;
import static pl.renvitor.postalcode.Screens.loadMore;
import static pl.renvitor.postalcode.Screens.rows;
import static pl.renvitor.postalcode.Screens.search;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private ActivityController<PostalActivity> controller;
    private PostalActivity activity;

    @Before
    public void start() throws Exception {
        Screens.startSite();
        // The controller is kept so the same activity can be recreated later.
        controller = Robolectric.buildActivity(PostalActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTheSearchForm() {
        // The manifest's application class is PostalApps.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PostalApps);
        assertEquals("Kody pocztowe - wyszukiwanie", activity.getTitle().toString());
        assertEquals("Miejscowość lub kod", ((EditText) activity.findViewById(R.id.miejscowosc)).getHint().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSearch).getVisibility());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void searchesByFullCodeAndByPrefix() {
        // An array, so the anonymous watcher can store the thread it ran on.
        final Thread[] clearedOn = new Thread[1];
        ((EditText) activity.findViewById(R.id.ulica)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            public void afterTextChanged(Editable s) {
                // Records the thread of the last change to the street field.
                clearedOn[0] = Thread.currentThread();
            }
        });
        search(activity, "00-950", "Długa");
        // The code search clears the street field on the main thread, not the task's.
        assertEquals(Looper.getMainLooper().getThread(), clearedOn[0]);
        List<TableRow> rows = rows(activity);
        assertEquals(1, rows.size());
        assertEquals("1", cell(rows.get(0), 0, 0));
        assertEquals("00-950", cell(rows.get(0), 0, 1));
        assertEquals("Warszawa", cell(rows.get(0), 0, 2));
        assertEquals("mazowieckie", cell(rows.get(0), 0, 3));
        assertEquals("Plac Powstańców Warszawy 1", cell(rows.get(0), 1, 0));
        // A search by code clears the street field, so "Długa" is gone.
        assertEquals("", text(R.id.ulica));

        // The prefix "80" finds 2 rows, less than a page, so load more stays hidden.
        search(activity, "80", "");
        rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("80-002", cell(rows.get(1), 0, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.btnLoadMore).getVisibility());
    }

    @Test
    public void searchesByTownAndStreet() {
        // Lower-case input still matches.
        search(activity, "kraków", "grodzka");
        List<TableRow> rows = rows(activity);
        assertEquals(2, rows.size());
        assertEquals("31-043", cell(rows.get(0), 0, 1));
        assertEquals("Grodzka 2-30 (parzyste)", cell(rows.get(1), 1, 0));
    }

    @Test
    public void fiveTypedDigitsBecomeAPostalCode() {
        ((EditText) activity.findViewById(R.id.miejscowosc)).setText("00950");
        // Exactly five digits get a dash after the second; four digits stay as typed.
        assertEquals("00-950", text(R.id.miejscowosc));
        ((EditText) activity.findViewById(R.id.miejscowosc)).setText("0095");
        assertEquals("0095", text(R.id.miejscowosc));
    }

    @Test
    public void shortInputAsksForTheFieldAndSendsNothing() {
        // " a " trimmed is a single letter, too short: the message shows, no request is sent and
        // the progress bar never shows.
        search(activity, " a ", "Długa");
        assertEquals(activity.getString(R.string.poleWymaganeMiejsc), info(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void siteNoticesShowTheirMessages() {
        // An empty answer and an over-long answer each have their own message, and neither leaves
        // rows.
        search(activity, "Atlantyda", "");
        assertEquals(activity.getString(R.string.brakWynikow), info(activity));
        search(activity, "Warszawa", "");
        assertEquals(activity.getString(R.string.zbytDuzoWynikow), info(activity));
        assertEquals(0, rows(activity).size());
    }

    @Test
    public void loadMoreAppendsEachPageThenHides() {
        // The prefix "00" comes in pages of 3: 3 rows, then 6 and 9 with the button still shown,
        // then 10, when a last page of one row hides it.
        search(activity, "00", "");
        assertEquals(3, rows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoadMore).getVisibility());
        loadMore(activity);
        loadMore(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoadMore).getVisibility());
        loadMore(activity);
        List<TableRow> rows = rows(activity);
        assertEquals(10, rows.size());
        assertEquals("10", cell(rows.get(9), 0, 0));
        assertEquals("00-950", cell(rows.get(9), 0, 1));
        assertEquals(View.GONE, activity.findViewById(R.id.btnLoadMore).getVisibility());

        // A new search pages from its own first page again.
        search(activity, "00", "");
        // A new search starts again at 3 rows, so one load gives 6, numbered up to 6.
        loadMore(activity);
        rows = rows(activity);
        assertEquals(6, rows.size());
        assertEquals("6", cell(rows.get(5), 0, 0));
    }

    @Test
    public void rotationKeepsRowsAndPaging() {
        search(activity, "00", "");
        loadMore(activity);
        // recreate destroys and rebuilds the activity; the 6 rows and the next page survive, so
        // the next load gives row 9.
        activity = controller.recreate().get();
        List<TableRow> rows = rows(activity);
        assertEquals(6, rows.size());
        assertEquals("00-006", cell(rows.get(5), 0, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoadMore).getVisibility());
        loadMore(activity);
        assertEquals("9", cell(rows(activity).get(8), 0, 0));
    }
}
