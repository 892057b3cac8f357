/*
 * Helpers the Robolectric tests share to act on the activities through their views. search types
 * into the town and street fields and presses search, loadMore presses the load-more button, and
 * both end in await, which runs the main looper until the progress bar leaves VISIBLE. rows and
 * cell then read the result table by position, and info reads the result message. startSite has to
 * run before any search so that the app reaches the local HTTP server.
 */
package pl.renvitor.postalcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import postalsite.PostalSite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests do on the screens as a person would: search, wait for the answer, read the rows. */
final class Screens {

    /**
     * Static, so one server serves every test in the JVM.
     */
    private static HttpServer site;

    private Screens() {
    }

    /** Starts the postal-site stand-in once and points the app's site setting at it. */
    static void startSite() throws IOException {
        if (site == null) {
            // Port 0 lets the system pick a free port; the port in use is read back for the URL.
            site = PostalSite.start(0);
            System.setProperty("postal.url", "http://127.0.0.1:" + site.getAddress().getPort() + "/index.php");
        }
    }

    /** Picks a menu item and gives the intent of the screen it started. */
    static Intent menu(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Robolectric only records the started intent, so the test builds the next screen from it;
        // taking it also removes it from the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    static void search(Activity activity, String town, String street) {
        ((EditText) activity.findViewById(R.id.miejscowosc)).setText(town);
        ((EditText) activity.findViewById(R.id.ulica)).setText(street);
        activity.findViewById(R.id.btnSearch).performClick();
        await(activity);
    }

    static void loadMore(Activity activity) {
        activity.findViewById(R.id.btnLoadMore).performClick();
        await(activity);
    }

    /** Waits until the screen's background task has answered (its progress bar hides). */
    static void await(Activity activity) {
        View progress = activity.findViewById(R.id.progressBar);
        // Ten-second limit; past it the final check fails with "still loading".
        long end = System.currentTimeMillis() + 10000;
        // Idles once first, so a task that has already answered gets its result applied before the
        // first check.
        shadowOf(Looper.getMainLooper()).idle();
        // The task runs on its own thread, so the loop sleeps and then runs the main-looper
        // messages its result has posted.
        while (progress.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Requires GONE exactly; INVISIBLE would fail too.
        assertEquals("still loading", View.GONE, progress.getVisibility());
    }

    /** The shown result rows, header left out. */
    static List<TableRow> rows(Activity activity) {
        TableLayout table = activity.findViewById(R.id.myTableLayout);
        List<TableRow> rows = new ArrayList<TableRow>();
        // Starts at 1 to skip the header at index 0, and passes over hidden rows and children that
        // aren't TableRows.
        for (int i = 1; i < table.getChildCount(); i++) {
            View child = table.getChildAt(i);
            if (child instanceof TableRow && child.getVisibility() == View.VISIBLE) {
                rows.add((TableRow) child);
            }
        }
        return rows;
    }

    /** A cell of a row: line 0 holds lp, kod, town, voivodeship; line 1 address, powiat, gmina. */
    static String cell(TableRow row, int line, int column) {
        // Each row wraps a TableLayout whose child rows are its two lines; cell(row, 1, 0), for
        // example, is the address.
        TableRow cells = (TableRow) ((TableLayout) row.getChildAt(0)).getChildAt(line);
        return ((TextView) cells.getChildAt(column)).getText().toString();
    }

    static String info(Activity activity) {
        TextView info = activity.findViewById(R.id.tvResultInfo);
        // A hidden message reads as "", so tests check "no message" the same way as an empty one.
        return info.getVisibility() == View.VISIBLE ? info.getText().toString() : "";
    }
}
