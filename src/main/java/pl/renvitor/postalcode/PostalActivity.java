/*
 * Provides a postal-code lookup screen: the text in the two input fields is posted as a form to a
 * remote search page, the returned HTML is parsed with HtmlCleaner XPath queries into SearchResult
 * objects, and these are drawn as rows of a TableLayout. Each search runs in SearchTask, an
 * AsyncTask whose background step calls getSearchResults (which calls postData) and whose
 * UI-thread step calls fillSearchResult. The fields pageCounter and subPageNumber are shared by
 * the button handlers, the parser and the task, and they decide whether a page replaces or extends
 * the shown list and whether the load-more button appears. Tapping a row opens MapsActivity with
 * the address, and a long press stores it through DBManager. A location listener can fill the
 * fields from geocoded coordinates, and the activity also manages an ad view, a background
 * hosts-file scan reported as events, and receivers that raise a network dialog on a wifi state
 * change when nothing is connected.
 */
package pl.renvitor.postalcode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import pl.renvitor.postalcode.db.DBManager;
import pl.renvitor.postalcode.db.domain.PetCode;

/**
 * Postal Code Service for Android.
 *
 */
public class PostalActivity extends AppCompatActivity {

    private Button btnLoadMoreElements;
    private Button btnSearch;
    /**
     * Holds either a place name or a postal code; postData sends the text as "kod" when it matches
     * POSTAL_CODE_PATTERN and as "miejsc" otherwise.
     */
    private EditText edMiejsc;
    private EditText edUlica;
    /**
     * Shows either the required-field message or resultInfoMsg when a search returns no rows.
     */
    private TextView tvResultInfo;
    /**
     * Set to the application context in onCreate; every table view and toast built later uses it.
     */
    private Context context;
    private ProgressBar progressBar;

    /**
     * Every td of any table that has a border attribute, in document order; getSearchResults maps
     * each run of eight of them to one SearchResult.
     */
    private static final String XPATH_TR_TD = "//table[@border]//td";
    private static final String XPATH_TR_TH = "//table[@border]//th";
    /**
     * The result container whose text is checked for the no-results and too-many-results messages
     * before any cell is read.
     */
    private static final String XPATH_RESULT = "//div[@id=\"zawartosc\"]";
    /**
     * Links inside aligned paragraphs; their count on the first page becomes subPageNumber.
     */
    private static final String XPATH_SUB_PAGE = "//div//p[@align]//a";
    /**
     * Two digits, optionally followed by a hyphen and three digits; String.matches needs the whole
     * text to fit, so "00-950" and "00" match but "00950" does not.
     */
    private static final String POSTAL_CODE_PATTERN = "\\d{2}(-\\d{3})?";
    /**
     * The same shape without the hyphen, so "00950" matches; the watcher in onCreate pairs it with
     * a length test of 5 before inserting the hyphen.
     */
    private static final String POSTAL_CODE_PATTERN_2 = "\\d{2}(\\d{3})?";
    /**
     * getSearchResults appends the trimmed text of each header and data cell here on every call.
     */
    private List<String> cells = new ArrayList<String>();
    /**
     * Count of further result pages still offered: set from the sub-page link count on page 0,
     * decremented on each load-more click, and the load-more button shows only while it is above
     * zero.
     */
    private Integer subPageNumber = 0;
    /**
     * Index of the last requested page: 0 for a new search and incremented on each load-more
     * click; SearchTask replaces the shown list when it is 0 or less and appends otherwise.
     */
    private Integer pageCounter = 0;
    String title;
    private NetworkBroadcastReceiver nbr;
    /**
     * Message fillSearchResult shows for an empty list; only setResultInfo changes it.
     */
    private String resultInfoMsg = "";
    /**
     * Taken from the "gps" intent extra; while true, both onCreate and onResume call location().
     */
    private boolean gps = false;
    private LocationListener locationListener;
    private LocationManager locationManager;
    /**
     * All rows currently drawn, kept so onSaveInstanceState can store them; cleared on a new
     * search and extended by each further page.
     */
    private List<SearchResult> searchResults = new LinkedList<SearchResult>();
    private AdView adView;
    /**
     * The last network dialog, kept so the wifi receiver can dismiss it before showing another.
     */
    private AlertDialog alertDialog;
    private PostalApps postalApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        postalApps = (PostalApps) getApplication();

        // The hosts-file task reports its findings only through postalApps, so postalApps must be
        // assigned before this call.
        adBlockCheck();
        setContentView(R.layout.postal_activity);
        setTitle(getTitle() + getString(R.string.titleFind));
        // Both receivers are registered here and unregistered in onDestroy, which is why the first
        // one is kept in nbr.
        registerReceiver(nbr = new NetworkBroadcastReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(networkBrodcast, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();

        adView.loadAd(request);

        // Keeps the ad view hidden after a failed load and shows it once an ad arrives.
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adView.setVisibility(View.GONE);
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
                super.onAdLoaded();

            }

        });

        if(checkNetworkStatus()){
            adView.setVisibility(View.VISIBLE);
        }
        // Context in which this activity is displayed.
        context = getApplicationContext();
        // DBManager is initialised here, before any long press on a result row can call
        // DBManager.getInstance.
        DBManager.init(context);

        edMiejsc = findViewById(R.id.miejscowosc);
        edUlica = findViewById(R.id.ulica);
        btnSearch = findViewById(R.id.btnSearch);
        btnLoadMoreElements = findViewById(R.id.btnLoadMore);

        edMiejsc.setHint(new StringBuilder(getString(R.string.miejscowosc)).append(" lub ").append(getString(R.string.kod)).toString());

        edMiejsc.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Dont care we need to detect end once user finish typing post
                // code.
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // a typed five-digit postal code is reformatted as NN-NNN
                if (s.length() == 5 && s.toString().matches(POSTAL_CODE_PATTERN_2)) {
                    // For "00950" this sets "00-950"; setText fires afterTextChanged again, but
                    // the new six-character text fails the length test, so it does not repeat.
                    edMiejsc.setText(new StringBuilder(s.toString().substring(0, 2)).append("-").append(s.toString().substring(2)).toString());
                }
            }
        });

        edUlica.setHint(R.string.ulica_bez_numeru);
        tvResultInfo = findViewById(R.id.tvResultInfo);
        progressBar = findViewById(R.id.progressBar);
        TableLayout tl = findViewById(R.id.myTableLayout);
        tl.setStretchAllColumns(true);
        tl.setShrinkAllColumns(true);
        // The header row is drawn once at start and again before every new search, since the
        // search click clears the whole table.
        createHeader(tl, context);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            // Clears the table and redraws the header, then searches only when the trimmed first
            // field has at least two characters. Page 0 is requested with pageCounter reset, so
            // the results replace the old list.
            public void onClick(View v) {
                TableLayout tl = findViewById(R.id.myTableLayout);
                tl.removeAllViews();
                createHeader(tl, context);
                btnLoadMoreElements.setVisibility(View.GONE);
                tvResultInfo.setVisibility(View.GONE);
                if (edMiejsc.getText().toString().trim().length() > 1) {
                    progressBar.setVisibility(View.VISIBLE);
                    pageCounter = 0;
                    new SearchTask().execute(0);
                } else {
                    tvResultInfo.setVisibility(View.VISIBLE);
                    tvResultInfo.setText(R.string.poleWymaganeMiejsc);
                }
            }
        });

        btnLoadMoreElements.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Advances to the next page: one fewer sub-page left, and pageCounter becomes the
                // page number sent as the "p" form field. The button stays hidden until SearchTask
                // reports back.
                subPageNumber--;
                pageCounter++;
                btnLoadMoreElements.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                new SearchTask().execute(pageCounter);
            }
        });


        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The assignment stores the extra in gps, so onResume also restarts location updates for
        // an activity opened with gps set.
        if(gps = getIntent().getBooleanExtra("gps",false)) {
            location();
        }

    }

    /**
     * Appends one two-line row per result under whatever the table already holds, then updates
     * searchResults (replacing it when clear is true) and the load-more button. It is called on
     * the UI thread by SearchTask.onPostExecute and by onRestoreInstanceState.
     */
    private void fillSearchResult(List<SearchResult> results, boolean clear) {
        // An empty list shows the message last set by getSearchResults, and no rows are added.
        if(results.size() == 0){
            tvResultInfo.setVisibility(View.VISIBLE);
            tvResultInfo.setText(resultInfoMsg);
        }

        TableLayout tl = findViewById(R.id.myTableLayout);
        tl.setStretchAllColumns(true);
        tl.setShrinkAllColumns(true);
        for (final SearchResult sr : results) {


            TableRow tr = new TableRow(context);
            // A separator 5 pixels high is added before each result row.
            View line = new View(context);
            line.setLayoutParams(new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT,
                    5));
            line.setBackgroundColor(Color.rgb(51, 51, 51));
            tl.addView(line);

            tr.setOnClickListener(new View.OnClickListener() {

                // Builds a readable address for the map screen from the row's result and passes it
                // to MapsActivity together with the code.
                public void onClick(View v) {
                    String address = null;
                    Integer delimeter = -1;
                    // Cuts the street text before the first "(" or, when none is found past index
                    // 0, before "numer". For "Main 1 (odd)" this gives "Main 1 "; if neither
                    // marker is found past index 0, address stays null and the street part is left
                    // out.
                    delimeter = sr.getAdres().indexOf("(") > 0 ? sr.getAdres().indexOf("(") : sr.getAdres().indexOf("numer");
                    if (delimeter > 0) {
                        address = sr.getAdres().substring(0, delimeter);
                    }
                    String miejsc;
                    // The place name is likewise cut before any "(" found past index 0.
                    if (sr.getMiejscowosc().indexOf("(") > 0) {
                        miejsc = sr.getMiejscowosc().substring(0, sr.getMiejscowosc().indexOf("("));
                    } else {
                        miejsc = sr.getMiejscowosc();
                    }

                    // Produces "street, place, gmina, wojewodztwo", or "place, gmina, wojewodztwo"
                    // without a street part; the same string goes to MapsActivity as "kodpocztowy"
                    // and follows the code in the toast.
                    String m = new StringBuilder(address != null && address.length() > 0 ? address + ", " : "").append(miejsc).append(", ").append(sr.getGmina()).append(", ").append(sr.getWojewodztwo()).toString();

                    Toast.makeText(context, new StringBuilder(sr.getKodPNA()).append(", ").append(m).toString(), Toast.LENGTH_LONG).show();
                    Intent gintent = new Intent(context, MapsActivity.class);
                    gintent.putExtra("kodpocztowy", m);
                    gintent.putExtra("kod", sr.getKodPNA());
                    startActivity(gintent);

                }
            });

            // Saves the result as a PetCode unless one with the same code already exists; the
            // saved toast shows only when the returned id is positive. Returning true consumes the
            // long press, so the click listener does not also open the map.
            tr.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!DBManager.getInstance().checkIfAlreadyExists(sr.getKodPNA())) {
                        PetCode petCode = DBManager.getInstance().createPetCode(new PetCode(sr));
                        if (petCode.getId() > 0 && context != null) {
                            Toast.makeText(context, R.string.addPetCode, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (context != null) {
                            Toast.makeText(context, R.string.arleadyExists, Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
                }
            });

            tr.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            tr.setBackgroundResource(R.drawable.dialog_background);


            tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // A nested table inside the outer row lets each result use two inner rows with
            // different column spans.
            TableLayout tl1 = new TableLayout(context);
            tl1.setLayoutParams(new TableLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            tl1.setBackgroundResource(R.drawable.dialog_background);


            tr.addView(tl1, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


            TableRow tr1 = new TableRow(context);
            tr1.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            tl1.addView(tr1, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // First inner row: lp, code, place and wojewodztwo, the last spanning two columns, all
            // with bottom padding 2.
            createTextViewCell(tr1, context, sr.getLp(), 1, 2);
            TextView tv = createTextViewCell(tr1, context, sr.getKodPNA(), 1, 2);
            tv.setTextSize(14);
            createTextViewCell(tr1, context, sr.getMiejscowosc(), 1, 2);
            createTextViewCell(tr1, context, sr.getWojewodztwo(), 2, 2);

            TableRow tr2 = new TableRow(context);
            tr2.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            tl1.addView(tr2, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


            // Second inner row: adres spans three columns, then powiat and gmina, with bottom
            // padding 8, matching the header built by createHeader.
            createTextViewCell(tr2, context, sr.getAdres(), 3, 8);
            createTextViewCell(tr2, context, sr.getPowiat(), 1, 8);
            createTextViewCell(tr2, context, sr.getGmina(), 1, 8);


        }
        // clear is true for page 0 and for restored state, so a new search replaces the saved list
        // while later pages append to it.
        if (clear) {
            searchResults.clear();
        }
        searchResults.addAll(results);

        btnLoadMoreElements.setVisibility(subPageNumber > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds a header laid out like the result rows in fillSearchResult: an outer row holding a
     * nested table with two rows, so the column spans line up with the data below.
     */
    private void createHeader(TableLayout tl, Context context) {
        TableRow tr = new TableRow(context);
        tr.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        tr.setBackgroundResource(R.drawable.dialog_background);
        tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TableLayout tl1 = new TableLayout(context);
        tl1.setLayoutParams(new TableLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        tl1.setBackgroundResource(R.drawable.dialog_background);
        tr.addView(tl1, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));


        TableRow tr1 = new TableRow(context);
        tr1.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        tl1.addView(tr1, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        createTextViewCell(tr1, context, "lp.", 1, 2);
        createTextViewCell(tr1, context, "kod", 1, 2);
        createTextViewCell(tr1, context, getString(R.string.tmiejscowosc), 1, 2);
        createTextViewCell(tr1, context, getString(R.string.twojewodztwo), 2, 2);

        TableRow tr2 = new TableRow(context);
        tr2.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        tl1.addView(tr2, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The adres label alone is centred and bold.
        TextView tv = createTextViewCell(tr2, context, "adres", 3, 8);
        tv.setGravity(Gravity.CENTER);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        createTextViewCell(tr2, context, "powiat", 1, 8);
        createTextViewCell(tr2, context, "gmina", 1, 8);

    }

    /**
     * Adds one styled TextView to the row, spanning cols columns with bottom padding bottom, and
     * returns it so callers can restyle it.
     */
    private TextView createTextViewCell(TableRow tr, Context context, String text, int cols, int bottom) {
        TextView tv1 = new TextView(context);
        tv1.setText(text);
        tv1.setPadding(10, 1, 16, bottom);
        tv1.setTextSize(13);
        tv1.setTextColor(Color.parseColor("#3067d6"));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.span = cols;
        params.width = TableRow.LayoutParams.MATCH_PARENT;
        params.height = TableRow.LayoutParams.WRAP_CONTENT;
        tr.addView(tv1, params);
        return tv1;
    }


    /**
     * Only stores the message; it appears the next time fillSearchResult receives an empty list.
     */
    private void setResultInfo(String info) {
        resultInfoMsg = info;
    }

    /**
     * Runs on SearchTask's background thread: it downloads the page through postData, cleans the
     * HTML into a tree and queries it with XPath. It returns an empty list after setting
     * resultInfoMsg when the result container reports no results or too many; otherwise data cells
     * are grouped by eight into SearchResult objects.
     */
    public List<SearchResult> getSearchResults(Integer page) throws Exception {
        String stats = "";
        HtmlCleaner htmlCleaner = new HtmlCleaner();
        CleanerProperties props = htmlCleaner.getProperties();

        props.setAllowHtmlInsideAttributes(false);
        props.setAllowMultiWordAttributes(true);
        props.setRecognizeUnicodeChars(true);
        props.setOmitComments(true);

        // The reader returned by postData is consumed here; the cleaner builds a tree that the
        // XPath queries below read.
        TagNode root = htmlCleaner.clean(postData(page));

        Object[] resultInfoNode = root.evaluateXPath(XPATH_RESULT);

        for (Object o : resultInfoNode) {
            // Html.fromHtml decodes entities in the container text before it is compared with the
            // string resources.
            String s = Html.fromHtml(((TagNode) o).getText().toString().trim()).toString();
            if (s.contains(getString(R.string.brakWynikowResult))) {
                setResultInfo(getString(R.string.brakWynikow));
                return new ArrayList<SearchResult>(0);
            } else if (s.contains(getString(R.string.zbytDuzoWynikowResult))) {
                setResultInfo(getString(R.string.zbytDuzoWynikow));
                return new ArrayList<SearchResult>(0);
            }
        }
        // The sub-page count is read only for the first page; later pages keep the count that the
        // load-more handler decrements.
        if (page < 1) {
            Object[] subPageNode = root.evaluateXPath(XPATH_SUB_PAGE);
            subPageNumber = subPageNode.length;
        }


        Object[] headerNode = root.evaluateXPath(XPATH_TR_TH);

        // Header texts are joined into title and appended to cells; they do not affect the
        // returned list.
        for (Object o : headerNode) {
            stats +=" ," + ((TagNode) o).getText().toString().trim();
            cells.add(((TagNode) o).getText().toString().trim());
        }
        title = stats;

        stats = "";
        List<SearchResult> results = new ArrayList<SearchResult>();

        Object[] nodes = root.evaluateXPath(XPATH_TR_TD);
        // Runs from 1 to 8 and then restarts, giving each cell's position within its result.
        int column = 0;

        SearchResult sr = new SearchResult();
        // Cells fill fields in order: 1 lp, 2 code, 3 nazwa, 4 place, 5 adres, 6 wojewodztwo, 7
        // powiat, 8 gmina. After the eighth the result is stored and a new one started, so 16
        // cells give two results, and a trailing group of fewer than eight cells is not returned.
        for (Object o : nodes) {
            column++;
            String s = Html.fromHtml(((TagNode) o).getText().toString().trim()).toString();
            stats +=" ," + s;
            switch (column) {
                case 1:
                    sr.setLp(s);
                    break;
                case 2:
                    sr.setKodPNA(s);
                    break;
                case 3:
                    sr.setNazwa(s);
                    break;
                case 4:
                    sr.setMiejscowosc(s);
                    break;
                case 5:
                    sr.setAdres(s);
                    break;
                case 6:
                    sr.setWojewodztwo(s);
                    break;
                case 7:
                    sr.setPowiat(s);
                    break;
                case 8:
                    sr.setGmina(s);
                    break;
            }
            if (column == 8) {
                column = 0;
                stats += "<br>";
                results.add(sr);
                sr = new SearchResult();
            }
            cells.add(((TagNode) o).getText().toString().trim());
        }


        return results;

    }

    List<Cookie> cookies = new ArrayList<Cookie>();

    /**
     * Sends the search form and returns a reader over the response body, or null when the request
     * fails. The first call performs a GET to obtain session cookies, kept in the cookies field
     * and copied into a fresh cookie store on each later call.
     */
    public BufferedReader postData(Integer page) {
        // Create a new HttpClient and Post Header

        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpClient httpclient = HttpClientBuilder.create().setDefaultCookieStore(cookieStore).build();

        // The search address can be overridden through the "postal.url" system property.
        String url = System.getProperty("postal.url", "http://kody.poczta-polska.pl/index.php");

        // The GET runs whenever no cookie has been saved yet, so a failed or cookieless first
        // attempt is repeated on the next call.
        if (cookies.size() == 0) {
            try {
                HttpGet httpget = new HttpGet(url);

                HttpResponse response = httpclient.execute(httpget);
                response.getEntity();

                System.out.println("Initial set of cookies:");
                cookies = cookieStore.getCookies();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        HttpPost httppost = new HttpPost(url);


        // Each call builds a new client, so the saved session cookies are copied into its store
        // before the POST.
        for (Cookie c : cookies) {
            cookieStore.addCookie(c);
        }

        // Add cookies to the post
        HttpContext localContext = new BasicHttpContext();
        localContext.setAttribute("http.cookie-store", cookieStore);

        try {

            // Add your data

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(page > 0 ? 4 : 3);

            // The "p" field is sent only for pages after the first.
            if (page > 0) {
                nameValuePairs.add(new BasicNameValuePair("p", String.valueOf(page)));
            }
            // A code such as "00-950" is sent as "kod" with page "kod", and the street field is
            // cleared through runOnUiThread because this method runs on a background thread; any
            // other text is sent as a place together with the street field.
            if (edMiejsc.getText().toString().matches(POSTAL_CODE_PATTERN)) {
                nameValuePairs.add(new BasicNameValuePair("kod", edMiejsc.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("page", "kod"));
                runOnUiThread(new Runnable() {
                    public void run() {
                        edUlica.getText().clear();
                    }
                });

            } else {

                nameValuePairs.add(new BasicNameValuePair("miejsc", edMiejsc.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("ulica", edUlica.getText().toString()));
                nameValuePairs.add(new BasicNameValuePair("page", "miejsc"));

            }

            // The form body is URL-encoded as UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
            httppost
                    .setHeader("Content-Type", "application/x-www-form-urlencoded");

            httppost.setHeader("Accept", "application/xhtml+xml");


            // Execute the request and transform the response into text
            HttpResponse responsePost = httpclient.execute(httppost,
                    localContext);


            HttpEntity resEntity = responsePost.getEntity();


            InputStream resInputStream = resEntity.getContent();

            // The response bytes are decoded with the platform default charset.
            InputStreamReader inputStreamReader = new InputStreamReader(resInputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);

            if (reader != null) {
                return reader;
            }

        } catch (ClientProtocolException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }

        // This is reached when the request throws. SearchTask turns any exception from
        // getSearchResults into an empty result.
        return null;
    }

    /**
     * Starts the hosts-file scan; its outcome only produces analytics events.
     */
    private void adBlockCheck() {
        new AdBlockCheckTask().execute();
    }

    /**
     * Reads the first hosts file found, trying four fixed paths and then a bounded search from the
     * root. It reports through postalApps.constructEvent which path was used and the first line
     * that contains "admob" in any letter case.
     */
    private class AdBlockCheckTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            BufferedReader in = null;
            String path ="";
            try {
                // Open for reading:
                if(new File("/etc/hosts").exists()){
                    path = "/etc/hosts";
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                }else if(new File("/system/etc/hosts").exists()){
                    path = "/system/etc/hosts";
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                }else if(new File("/ETC/hosts").exists()){
                    path = "/ETC/hosts";
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                }else if(new File("/System/ETC/hosts").exists()){
                    path = "/System/ETC/hosts";
                    in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));
                }else{
                    // The "SP" event marks that none of the fixed paths existed before the search
                    // from the root begins.
                    postalApps.constructEvent("Postal", "AdBlocker", "SP", 1L);
                    File f = findFile(new File("/"),0);
                    if(f != null) {
                        path = f.getAbsolutePath();
                        in = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    }
                }
                // With no file found, a "Not found" event is sent and the result stays true.
                if(in == null){
                    postalApps.constructEvent("Postal", "AdBlocker", "Not found", 1L);
                    return result;
                }
                postalApps.constructEvent("Postal", "AdBlocker", path, 1L);
                String line;
                while ((line = in.readLine()) != null) {
                    // Lower-casing with Locale.US makes the match case-insensitive without
                    // locale-specific rules.
                    if(line.toLowerCase(Locale.US).contains("admob")) {
                        postalApps.constructEvent("Postal", "AdBlocker", line, 1L);
                        result = false;
                        break;
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is closed whether the scan ends normally, breaks on a match or
                // throws.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A matching line leads to one more "B" event on the UI thread.
            if(!result){
                postalApps.constructEvent("Postal", "AdBlocker", "B", 1L);

            }
        }
    }

    /**
     * Depth-first search for a readable file named hosts, in any letter case; a call with level
     * above 2 returns null at once. Starting from "/" at level 0 it reaches entries at levels 1
     * and 2, so /etc/hosts can be found but /system/etc/hosts cannot, and the first match in
     * listFiles order is returned.
     */
    private File findFile(File dir, int level) {
        if(level > 2){
            return null;
        }
        if(dir.exists() && dir.canRead()) {
            if (dir.isFile() && dir.getName().equalsIgnoreCase("hosts")) {
                return dir;
            } else {
                if(dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        f = findFile(f,level+1);
                        if (f != null) {
                            return f;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Registered in onCreate for connectivity changes; it only logs each change.
     */
    public class NetworkBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("app","Network connectivity change");
        }
    }

    /**
     * Runs one search page off the main thread; the single parameter is the page number, and any
     * other parameter count requests page 0. Any exception becomes an empty list, so onPostExecute
     * always receives a list.
     */
    private class SearchTask extends AsyncTask<Integer, Void, List<SearchResult>> {

        @Override
        protected List<SearchResult> doInBackground(Integer... params) {

            List<SearchResult> list = null;
            try {
                list = (params.length == 1) ? getSearchResults(params[0]) : getSearchResults(0);
            } catch (Exception e) {
                e.printStackTrace();
                list = new ArrayList<SearchResult>(0);
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SearchResult> results) {
            // Runs on the UI thread after the download, hiding the progress bar and setting the
            // button from the subPageNumber that the parse may have just updated.
            progressBar.setVisibility(View.GONE);
            btnLoadMoreElements.setVisibility(subPageNumber > 0 ? View.VISIBLE : View.GONE);
            // pageCounter at 0 or below means a new search, so the shown list is replaced instead
            // of extended.
            fillSearchResult(results, pageCounter <= 0);

        }
    }

    /**
     * The positive button opens the wireless settings screen and cancel closes this activity. The
     * dialog is stored so the wifi receiver can dismiss it before showing another.
     */
    private void networkAlert(){
        AlertDialog.Builder ab = new AlertDialog.Builder(this)
                .setTitle(R.string.networkDialogTitle)
                .setMessage(R.string.networkRequired)

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        alertDialog = ab.create();
        alertDialog.show();

    }

    /**
     * Set by the first back press and reset 2500 ms later by a posted runnable; a second press
     * within that time leaves through the default handler.
     */
    private boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        }
        else{
            this.doubleBackToExitPressedOnce = true;

            Toast.makeText(this, R.string.backExit, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce=false;
                }
            }, 2500);
        }

    }

    /**
     * Returns true when any network reports connected: from Lollipop on, every network from
     * getAllNetworks is checked, and before that only the wifi and mobile types.
     */
    private boolean checkNetworkStatus() {

        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(Network n : connMgr.getAllNetworks()){
                NetworkInfo ni = connMgr.getNetworkInfo(n);
                if(ni != null && ni.isConnected()){
                    return true;
                }
            }
        }else{
            NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (((wifi != null) && (wifi.isConnected())) || (mobile != null) && (mobile.isConnected())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.postal_code, menu);
        return true;
    }

    /**
     * Each handled item first sends a menu event through postalApps, then returns true; unknown
     * items go to the default handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                postalApps.constructEvent("PostalMenu", "Menu", "About", 1L);
                Intent intent = new Intent(this, AboutPostalCode.class);
                startActivity(intent);
                break;
            case R.id.menu_issue:
                postalApps.constructEvent("PostalMenu", "Menu", "Issue", 1L);
                int sVersionCode = 0;
                String sVersionName = "";
                String version = "";

                try {
                    PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    sVersionCode = pinfo.versionCode;
                    sVersionName = pinfo.versionName;
                    // With versionName "1.2" and versionCode 12 this gives the app name followed
                    // by "1.2-c12"; if the lookup fails, version stays empty and the subject ends
                    // with " - ".
                    version = new StringBuilder(getString(R.string.app_name)).append(sVersionName).append("-c").append(sVersionCode).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(getClass().getSimpleName(), " Version canot be found!");
                }

                // compose it as email
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                String[] aEmailList = { getString(R.string.appContact) };
                emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, new StringBuilder(getString(R.string.menu_issue)).append(" - ").append(version).toString());
                emailIntent.setType("text/plain");
                // send mail
                startActivity(Intent.createChooser(emailIntent, getString(R.string.sendBy)));
                break;
            case R.id.menu_main:
                postalApps.constructEvent("PostalMenu", "Menu", "Main", 1L);
                // Opens a fresh search screen with gps false, so it does not start location
                // updates on its own.
                Intent gintent = new Intent(this, PostalActivity.class);
                gintent.putExtra("gps",false);
                startActivity(gintent);
                break;
            case R.id.menu_pet_code:
                postalApps.constructEvent("PostalMenu", "Menu", "Pet Code", 1L);
                Intent pet = new Intent(this, PetCodeActivity.class);
                startActivity(pet);
                break;
            case R.id.menu_my_location:
                postalApps.constructEvent("PostalMenu", "Menu", "My Position", 1L);
                // Starts location updates on demand without setting gps, so onResume will not
                // restart them.
                location();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Replaces any earlier listener, checks which providers are enabled (an exception counts as
     * disabled), shows a dialog when none is, and requests updates from each enabled provider with
     * the same listener.
     */
    private void location() {
        // Define a listener that responds to location updates
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = new MyLocationListener();

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {}

        if (!gps_enabled && !network_enabled) {
            // notify user
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Attention!");
            builder.setMessage("Niestety, lokalizacja nie jest okre\ufffdlona. Prosz\ufffd o w\ufffd\ufffdcznie dostawc\ufffdw lokalizacji.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            // Both buttons have empty handlers, so either one only closes the dialog.
            builder.create().show();
        }
        if (gps_enabled) {
            // Both providers are polled every 5000 ms with no minimum distance. The listener is
            // removed and replaced on each call, and onResume calls this again while gps is set.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,5000, 0, locationListener);
        }
        if (network_enabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,5000, 0, locationListener);
        }
    }

    /**
     * Reloads the ad when the activity returns from being stopped and a network is connected.
     */
    @Override
    protected void onRestart() {
        if(checkNetworkStatus()){
            adView.setVisibility(View.VISIBLE);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
        super.onRestart();
    }

    /**
     * Resumes the ad view, reloads it when connected, and restarts location updates for an
     * activity opened with gps set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
        if(checkNetworkStatus()){
            adView.setVisibility(View.VISIBLE);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }
        if(gps){
            location();
        }
    }

    @Override
    protected void onPause() {
        // Pauses the ad view before the activity pauses.
        adView.pause();
        super.onPause();
        if(checkNetworkStatus()){
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes location updates, destroys the ad view and unregisters both receivers registered
        // in onCreate.
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        adView.destroy();
        unregisterReceiver(nbr);
        unregisterReceiver(networkBrodcast);
        super.onDestroy();
    }

    /* Class My Location Listener */
    private class MyLocationListener implements LocationListener
    {

        /**
         * Handles a fix: shows and logs the coordinates, asks the Geocoder for up to three
         * addresses, keeps those with a locality as PostalAddress objects and fills the two fields
         * from the first. Updates are removed in finally, so this listener stops after one fix
         * until location() registers a new one.
         */
        @Override
        public void onLocationChanged(Location loc)
        {
            Toast.makeText(
                    getBaseContext(),
                    "Location changed : Lat: " + loc.getLatitude()
                            + " Lng: " + loc.getLongitude(), Toast.LENGTH_SHORT)
                    .show();
            String longitude = "Longitude: " + loc.getLongitude();
            Log.v(getClass().getSimpleName(), longitude);
            String latitude = "Latitude: " + loc.getLatitude();
            Log.v(getClass().getSimpleName(), latitude);

            /*------- To get city name from coordinates -------- */
            String streetName = null;
            List<PostalAddress> postalAddresses = new ArrayList<PostalAddress>(3);
            Geocoder gcd = new Geocoder(getBaseContext(),
                    Locale.getDefault());
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(loc.getLatitude(), loc
                        .getLongitude(), 3);
                if (addresses.size() > 0) {
                    for(Address address : addresses) {
                        PostalAddress pa = new PostalAddress();
                        pa.setCityName(address.getLocality());
                        pa.setStreetName("");
                        if (address.getMaxAddressLineIndex() > -1) {
                            pa.setStreetName(address.getAddressLine(address.getMaxAddressLineIndex()));

                            for (int i = address.getMaxAddressLineIndex(); i > -1; i--) {
                                pa.setStreetName(address.getAddressLine(i));
                            }
                        }


                        // Addresses without a locality are dropped and never fill the fields.
                        if(pa.getCityName() != null) {
                            postalAddresses.add(pa);
                        }
                    }
                }
            }
            catch (IOException e) {
                e.printStackTrace();


            } finally {
                locationManager.removeUpdates(locationListener);
            }

            for(PostalAddress pa : postalAddresses) {
                String s = new StringBuilder(longitude).append("\n")
                        .append(latitude).append("\n\nMy Currrent City is: ").append(pa.getCityName()).toString();
                Log.v(getClass().getSimpleName(), s);
                // Keeps the text before the first run of digits: "Main 12, City" splits into "Main
                // " and ", City", giving "Main", while a line that starts with digits gives an
                // empty name.
                String[] streetNames = pa.getStreetName().split("\\d+");
                streetName = streetNames[0].trim();

                pa.setStreetName(streetName);
            }

            // Only the first address fills the fields; any others are just counted in the log.
            if(postalAddresses.size() > 0){
                PostalAddress pa = postalAddresses.get(0);
                edMiejsc.setText(pa.getCityName());
                edUlica.setText(pa.getStreetName());
                if(postalAddresses.size() > 1) {
                    Log.v(getClass().getSimpleName(), "Number of Addresses: "+postalAddresses.size());
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }
        @Override
        public void onProviderEnabled(String provider)
        {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {

        }
    }/* End of Class MyLocationListener */

    /**
     * Stores each shown result under "sr-0", "sr-1" and so on with the count under "number", plus
     * both page counters and the load-more visibility, so onRestoreInstanceState can redraw the
     * table.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int i = 0;

        for (SearchResult sr : searchResults) {
            outState.putSerializable("sr-" + (i++), sr);
        }
        outState.putInt("number", i);
        outState.putInt("pageCounter", pageCounter);
        outState.putInt("subPageNumber", subPageNumber);
        outState.putInt("loadMoreElemenst", btnLoadMoreElements.getVisibility());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        List<SearchResult> sResults = new LinkedList<SearchResult>();
        // Data
        int number = savedInstanceState.getInt("number", -1);

        // Without a "number" key the default -1 skips the loop, and the empty list then shows
        // resultInfoMsg.
        for (int i = 0; i < number; ++i) {
            sResults.add((SearchResult) savedInstanceState.getSerializable("sr-" + i));
        }

        pageCounter = savedInstanceState.getInt("pageCounter");
        subPageNumber = savedInstanceState.getInt("subPageNumber");
        btnLoadMoreElements.setVisibility(savedInstanceState.getInt("loadMoreElemenst",View.GONE));
        // clear is true so the restored list replaces searchResults; fillSearchResult then sets
        // the button again from the restored subPageNumber, after the visibility restored just
        // above.
        fillSearchResult(sResults,true);
    }

    /**
     * Listens for wifi state changes; registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver networkBrodcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,-1);
            // Disabling, disabled and enabling wifi all count. The alert appears only when no other
            // network is connected either.
            if((state >= WifiManager.WIFI_STATE_DISABLING &&  state <= WifiManager.WIFI_STATE_ENABLING) && !checkNetworkStatus()) {
                // An open dialog is dismissed first so that repeated state changes leave only one
                // dialog showing.
                if(alertDialog != null && alertDialog.isShowing()){
                    alertDialog.dismiss();
                }
                networkAlert();
            }
        }
    };

}
