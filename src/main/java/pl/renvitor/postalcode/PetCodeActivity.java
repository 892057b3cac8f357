/*
 * Lists the saved postal codes from the database in a table. onCreate builds an ad banner and a
 * fixed header, then starts LoadPetCodesTask, which reads every record off the main thread and
 * appends one two-line row per record when it finishes. Header and data rows share a five-column
 * grid through matching spans, so both must change together. Tapping a row opens MapsActivity with
 * an address built from that record, and a long press deletes the record and hides its row. The
 * options menu opens the about, main and location screens, or an email chooser for reporting an
 * issue.
 */
package pl.renvitor.postalcode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import pl.renvitor.postalcode.db.DBManager;
import pl.renvitor.postalcode.db.domain.PetCode;

public class PetCodeActivity extends AppCompatActivity {

    String title;
    private List<String> cells = new ArrayList<String>();
    private ArrayAdapter<String> adapter;
    private PostalApps postalApps;
    private DBManager db;
    private ProgressBar progressBar;
    private TextView tvResultInfo;
    /**
     * Application context, used to create every table view and toast, including those made in the
     * task's callbacks.
     */
    private Context context;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pet_code_activity);
        setTitle(getTitle() + getString(R.string.titlePetCode));

        postalApps = (PostalApps) getApplication();
        db = DBManager.getInstance();

        final RelativeLayout lv = findViewById(R.id.rlView);
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);

        lv.addView(adView);

        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        // This listener toggles rlView, the container holding the banner, not the banner itself. A
        // failed load therefore hides that whole container.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // hide the banner if there is no available ad
                lv.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                // show the banner if an ad is available
                lv.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });

        // Makes the banner visible when any network is connected. When offline, its visibility is
        // left as it is and the listener decides later.
        if (checkNetworkStatus()) {
            adView.setVisibility(View.VISIBLE);
        }

        context = getApplicationContext();

        tvResultInfo = findViewById(R.id.tvResultInfo);
        progressBar = findViewById(R.id.progressBar);

        // Stretching and shrinking together let the columns share the full width and wrap long
        // text instead of overflowing.
        TableLayout tl = findViewById(R.id.myTableLayout);
        tl.setStretchAllColumns(true);
        tl.setShrinkAllColumns(true);

        createHeader(tl, context);

        progressBar.setVisibility(View.VISIBLE);
        // The progress bar stays visible until onPostExecute hides it.
        new LoadPetCodesTask().execute();
    }

    /**
     * Builds the header as an outer row holding a nested TableLayout with two rows. The first row
     * holds "lp.", "kod", tmiejscowosc and twojewodztwo with spans 1+1+1+2. The second holds
     * "adres", "powiat" and "gmina" with spans 3+1+1. Both rows therefore fill five columns,
     * matching the data rows built in onPostExecute.
     */
    private void createHeader(TableLayout tl, Context context) {
        TableRow tr = new TableRow(context);
        tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tr.setBackgroundResource(R.drawable.dialog_background);
        tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TableLayout tl1 = new TableLayout(context);
        tl1.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tl1.setBackgroundResource(R.drawable.dialog_background);
        tr.addView(tl1, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TableRow tr1 = new TableRow(context);
        tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tl1.addView(tr1, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.createTextViewCellHeader(tr1, context, "lp.", 1, 2);

        this.createTextViewCellHeader(tr1, context, "kod", 1, 2);
        this.createTextViewCellHeader(tr1, context, getString(R.string.tmiejscowosc), 1, 2);
        this.createTextViewCellHeader(tr1, context, getString(R.string.twojewodztwo), 2, 2);


        TableRow tr2 = new TableRow(context);
        // Only this second header row gets padding; the data rows do not.
        tr2.setPadding(10, 10, 10, 10);
        tr2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tl1.addView(tr2, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The address header is centred and bold, unlike the other header cells.
        TextView tv = this.createTextViewCellHeader(tr2, context, "adres", 3, 8);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        this.createTextViewCellHeader(tr2, context, "powiat", 1, 8);
        this.createTextViewCellHeader(tr2, context, "gmina", 1, 8);
    }

    /**
     * Creates a data cell with padding 10 left, 1 top, 16 right and the given bottom, 11 sp blue
     * text, spanning cols columns of the row. Callers pass bottom 2 for a record's first line and
     * 8 for its second, which opens a gap below each record. The view is returned so callers can
     * adjust it, as is done for the code cell.
     */
    private TextView createTextViewCell(TableRow tr, Context context, String text, int cols, int bottom) {
        TextView tv1 = new TextView(context);
        tv1.setText(text);
        tv1.setPadding(10, 1, 16, bottom);
        tv1.setTextSize(11);
        tv1.setTextColor(Color.parseColor("#3067d6"));

        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = cols;
        params.width = TableLayout.LayoutParams.MATCH_PARENT;
        params.height = TableLayout.LayoutParams.WRAP_CONTENT;
        tr.addView(tv1, params);

        return tv1;
    }

    /**
     * Same as createTextViewCell except for the text size of 13, so header cells read larger than
     * data cells.
     */
    private TextView createTextViewCellHeader(TableRow tr, Context context, String text, int cols, int bottom) {
        TextView tv1 = new TextView(context);
        tv1.setText(text);
        tv1.setPadding(10, 1, 16, bottom);
        tv1.setTextSize(13);
        tv1.setTextColor(Color.parseColor("#3067d6"));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = cols;
        params.width = TableLayout.LayoutParams.MATCH_PARENT;
        params.height = TableLayout.LayoutParams.WRAP_CONTENT;
        tr.addView(tv1, params);

        return tv1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.postal_code, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The three navigation items return true to mark the selection handled. The issue item
        // breaks out instead and returns the superclass result. Each item first passes a
        // "PostalMenu" event, labelled with the choice, to postalApps.constructEvent.
        switch (item.getItemId()) {
            case R.id.menu_about:
                postalApps.constructEvent("PostalMenu", "Menu PC", "About", 1L);
                Intent intent = new Intent(this, AboutPostalCode.class);
                this.startActivity(intent);
                return true;

            case R.id.menu_main:
                postalApps.constructEvent("PostalMenu", "Menu PC", "Main", 1L);
                Intent gintent = new Intent(this, PostalActivity.class);
                this.startActivity(gintent);
                return true;

            case R.id.menu_my_location:
                postalApps.constructEvent("PostalMenu", "Menu PC", "My Position", 1L);
                Intent position = new Intent(this, PostalActivity.class);
                // Same target as the main item, but with the boolean extra "gps" set and started
                // with FLAG_ACTIVITY_NEW_TASK.
                position.putExtra("gps", true);
                position.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(position);
                return true;

            case R.id.menu_issue:
                postalApps.constructEvent("PostalMenu", "Menu PC", "Issue", 1L);
                // Stays empty if the package lookup fails, so the subject then ends with " - ".
                String version = "";
                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    int sVersionCode = pinfo.versionCode;
                    String sVersionName = pinfo.versionName;

                    // app_name is joined to the version name with no separator. With name "1.2"
                    // and code 5, the subject becomes the menu_issue text, " - ", then app_name
                    // followed by "1.2-c5".
                    version = getString(R.string.app_name) + sVersionName + "-c" + sVersionCode;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(this.getClass().getSimpleName(), " Version canot be found!");
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects an array of addresses; here it holds only the appContact
                // string.
                String[] aEmailList = {getString(R.string.appContact)};
                emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_issue) + " - " + version);
                emailIntent.setType("plain/text");
                startActivity(Intent.createChooser(emailIntent, getString(R.string.sendBy)));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true if any known network is connected. From Lollipop on, all networks are checked.
     * Older versions check only wifi and mobile.
     */
    private boolean checkNetworkStatus() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A network with no NetworkInfo is skipped rather than counted as connected.
            for (Network n : connMgr.getAllNetworks()) {
                NetworkInfo ni = connMgr.getNetworkInfo(n);
                if (ni != null && ni.isConnected()) {
                    return true;
                }
            }
        } else {
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if ((wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {

        // Re-checked on every resume so the banner reappears once a connection is back. It is
        // never hidden here when offline.
        if (checkNetworkStatus()) {
            adView.setVisibility(View.VISIBLE);
        }

        super.onResume();
        adView.resume();
    }

    @Override
    protected void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * doInBackground runs the query on a worker thread. onPostExecute runs on the main thread and
     * makes every view change, including the row click handlers.
     */
    private class LoadPetCodesTask extends AsyncTask<Integer, Void, List<PetCode>> {

        @Override
        protected List<PetCode> doInBackground(Integer... params) {

            List<PetCode> petCodeForAll;
            // Any exception from the query becomes an empty list, so the screen shows the
            // no-records message instead of failing.
            try {
                petCodeForAll = db.getPetCodeForAll();
            } catch (Exception e) {
                petCodeForAll = new ArrayList<PetCode>(0);
                e.printStackTrace();
            }
            return petCodeForAll;
        }

        @Override
        protected void onPostExecute(List<PetCode> results) {
            progressBar.setVisibility(View.GONE);

            // An empty result only adds the message; the header stays and the loop adds no rows.
            if (results.size() == 0) {
                tvResultInfo.setVisibility(View.VISIBLE);
                tvResultInfo.setText(R.string.petNoRecords);
            }

            TableLayout tl = findViewById(R.id.myTableLayout);
            tl.setStretchAllColumns(true);
            tl.setShrinkAllColumns(true);
            // Row numbers start at 1 and follow the order of the list returned by the query.
            int nextNr = 1;
            for (final PetCode sr : results) {
                final TableRow tr = new TableRow(context);

                // A 5-pixel dark grey separator is added to the table before each record's row.
                View line = new View(context);
                line.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 5));
                line.setBackgroundColor(Color.rgb(51, 51, 51));
                tl.addView(line);

                tr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String address = null;

                        Integer index = -1;
                        // The address is cut before the first "(" when that is not its first
                        // character, otherwise before "numer". For example, "Polna 5 (parzyste)"
                        // has "(" at index 8, giving "Polna 5 ". If the chosen index is not above
                        // zero, address stays null and is left out of the message.
                        if (sr.getAdres().indexOf("(") > 0) {

                            index = sr.getAdres().indexOf("(");
                        } else {
                            index = sr.getAdres().indexOf("numer");
                        }

                        if (index > 0) {
                            address = sr.getAdres().substring(0, index);
                        }

                        String miejsc = "";

                        // The town name is likewise cut before a "(" that is not its first
                        // character, and is otherwise used whole.
                        if (sr.getMiejscowosc().indexOf("(") > 0) {
                            miejsc = sr.getMiejscowosc().substring(0, sr.getMiejscowosc().indexOf("("));
                        } else {
                            miejsc = sr.getMiejscowosc();
                        }

                        // Builds "address, town, gmina, wojewodztwo", dropping the address part
                        // when it is null or empty. The same string is shown in the toast after
                        // the code and passed to MapsActivity as "kodpocztowy", with the code as
                        // "kod".
                        String m = (address != null && address.length() > 0 ? address + ", " : "") + miejsc + ", " + sr.getGmina() + ", " + sr.getWojewodztwo();
                        Toast.makeText(context, sr.getKodPNA() + ", " + m, Toast.LENGTH_LONG).show();

                        Intent gintent;

                        gintent = new Intent(context, MapsActivity.class);
                        gintent.putExtra("kodpocztowy", m);
                        gintent.putExtra("kod", sr.getKodPNA());
                        startActivity(gintent);
                    }
                });

                tr.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // A result above -1 counts as a successful delete. The row is then hidden
                        // rather than removed, so the numbers on the remaining rows stay as they
                        // were.
                        if (DBManager.getInstance().deletePetCode(sr) > -1) {
                            if (context != null) {
                                Toast.makeText(context, R.string.delPetCode, Toast.LENGTH_SHORT).show();
                            }

                            tr.setVisibility(View.GONE);
                        } else {
                            if (context != null) {
                                Toast.makeText(context, R.string.delPetCodeError, Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }
                });
                // Each record repeats the header's structure: an outer row holding a nested table
                // of two rows with spans 1+1+1+2 and 3+1+1.
                tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                tr.setBackgroundResource(R.drawable.dialog_background);
                tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                TableLayout tl1 = new TableLayout(context);
                tl1.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                tl1.setBackgroundResource(R.drawable.dialog_background);
                tr.addView(tl1, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                TableRow tr1 = new TableRow(context);
                tr1.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                tl1.addView(tr1, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                createTextViewCell(tr1, context, String.valueOf(nextNr++), 1, 2);

                TextView tvKod = createTextViewCell(tr1, context, sr.getKodPNA(), 1, 2);
                // The code cell is raised to 14 so it stands out from the 11 sp text around it.
                tvKod.setTextSize(14);
                createTextViewCell(tr1, context, sr.getMiejscowosc(), 1, 2);
                createTextViewCell(tr1, context, sr.getWojewodztwo(), 2, 2);

                TableRow tr2 = new TableRow(context);
                tr2.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                tl1.addView(tr2, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // The second line uses bottom padding 8, which leaves the gap below each record.
                createTextViewCell(tr2, context, sr.getAdres(), 3, 8);
                createTextViewCell(tr2, context, sr.getPowiat(), 1, 8);
                createTextViewCell(tr2, context, sr.getGmina(), 1, 8);
            }
        }
    }

}
