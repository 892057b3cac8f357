package pl.renvitor.postalcode;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here: the postal-site stand-in on a free port, the
 * launcher activity from the manifest, and what its first screen shows. Not part of the test run:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Screens.startSite();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next statement then fails with a NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible, so its
        // views exist before the lookups below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Title:  " + activity.getTitle());
        System.out.println("Field:  " + ((EditText) activity.findViewById(R.id.miejscowosc)).getHint());
        System.out.println("Field:  " + ((EditText) activity.findViewById(R.id.ulica)).getHint());
        System.out.println("Button: " + ((Button) activity.findViewById(R.id.btnSearch)).getText());
    }
}
