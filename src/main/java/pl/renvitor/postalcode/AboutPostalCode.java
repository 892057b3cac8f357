/*
 * Shows the installed app's version name and code, opens the home-page text in a browser chooser
 * when it is tapped, and hosts a smart banner ad added in code. onCreate fills the views, wires
 * the click and then calls onBody to build the banner. The lifecycle methods forward pause, resume
 * and destroy to that banner, so onBody must have run before any of them. Any touch the activity
 * itself receives closes the screen.
 */
package pl.renvitor.postalcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AboutPostalCode extends AppCompatActivity {

    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";
    private TextView tvVersion;
    private TextView homePage;
    private PostalApps postalApps;
    private AdView adView;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);
        tvVersion = findViewById(R.id.tvVersionName);

        postalApps = (PostalApps) getApplication();

        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int sVersionCode = pinfo.versionCode;
            String sVersionName = pinfo.versionName;

            // Shown as name, "-c", then code, so versionName "1.2" with versionCode 5 reads
            // "1.2-c5". If the package lookup fails, the view keeps its layout text.
            tvVersion.setText(sVersionName + "-c" + sVersionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(this.getClass().getSimpleName(), " Version canot be found!");
        }

        homePage = findViewById(R.id.textView4);

        homePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target is whatever text the view currently shows, not a stored address.
                openBrowser(AboutPostalCode.this, homePage.getText().toString());
            }
        });

        onBody();
    }

    private void openBrowser(Context context, String url) {

        if (!url.startsWith(HTTP) && !url.startsWith(HTTPS)) {
            url = HTTP + url;
        }

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // The chooser makes the user pick an app each time instead of going to a default one.
        context.startActivity(Intent.createChooser(browserIntent, "Chose browser"));
    }

    private void onBody() {
        RelativeLayout lv = findViewById(R.id.rlView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        // The banner is appended to rlView, so its placement follows that RelativeLayout's rules.
        lv.addView(adView);

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // hide the banner if there is no available ad
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                // show the banner if an ad is available
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the initial press closes the screen, and returning true consumes the whole gesture.
        // Touches handled by child views, such as the home-page text, do not reach here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            finish();
        }
        return true;
    }

    @Override
    public void onPause() {
        // The banner is paused before the superclass and resumed after it, so it is active only
        // while the activity is in the foreground.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity is torn down.
        adView.destroy();
        super.onDestroy();
    }

}
