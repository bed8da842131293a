/*
 * Lets the user pick one of the planets passed in the launching intent, a horizon altitude, a
 * start date and a count, then computes that many successive event blocks for the chosen planet as
 * seen from the observer and shows them as an HTML page. onCreate binds the views, fills the
 * spinners from the intent extras and resources, and on a fresh start sets a default place, time
 * zone and count before asking the fused location provider for the last known location. Edits are
 * validated in onEditFinished, which clears older results whenever a value is accepted. run
 * executes on a background thread, builds the HTML from a WelsaNoCalculator, keeps a compressed
 * copy in compressedResults and posts the text to uiHandler, which loads it into the WebView and
 * switches to the results page. Place, time zone, address and compressed results survive
 * recreation through the instance-state bundle, and onStop interrupts a running worker.
 */
package app.welsano;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.cyvatix.R;
import com.cyvatix.lib.guihelper.IEditListener;
import com.cyvatix.lib.guihelper.MyEditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import calculations.Ephemeris;
import data.DataUtils;
import gui.GuiUtils;
import kinematics.Planet;
import kinematics.PlanetCatalog;

import planets.util.DateUtils;
import planets.util.LocationCallback;
import planets.util.LocationHelper;
import planets.util.HtmlContentContract;
import planets.util.PermissionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * The activity is itself the Runnable given to the worker, receives the last location through
 * LocationCallback, and handles the two input fields through IEditListener and the focus listener.
 */
public class WelsaNoSetActivity extends AppCompatActivity implements Runnable, LocationCallback, IEditListener, View.OnFocusChangeListener {

    /**
     * Horizon altitudes in radians, indexed by the altitude spinner position in run and
     * onRestoreInstanceState, so the spinner's resource array must not list more than these six
     * entries.
     */
    public static final double[] ALTITUDES_RAD = {
            0.0, Math.toRadians(-0.56), Math.toRadians(-0.833), Math.toRadians(-6.),
            Math.toRadians(-12.), Math.toRadians(-18.)};
    public TextView timeZoneView;
    public LinearLayout resultsLayout, paramsLayout;
    public TextView latitudeView, longitudeView;
    public RadioGroup locationRadioGroup;
    public RadioButton byLocationRadio, byAddressRadio;
    public Spinner planetSpinner;
    public MyEditText startDateInput, transitCountInput;
    public Spinner altitudeSpinner;
    public Button startButton, resultsButton, saveButton;
    public WebView resultsWebView;
    public Handler uiHandler;
    /**
     * Non-null while a calculation is running; uiHandler and onStop reset it to null.
     */
    public Thread workerThread;
    public ActivityResultLauncher<String> saveFileLauncher;
    public ActivityResultLauncher<String[]> openFileLauncher;
    public FusedLocationProviderClient geoLocator;
    public ViewSwitcher viewSwitcher;
    /**
     * Start instant in epoch milliseconds, always shown formatted in timeZone.
     */
    public long startDateMillis;
    /**
     * Horizon position in degrees; run converts both to radians for the calculator.
     */
    public double latitude, longitude;
    /**
     * Altitude in radians, refreshed from the spinner at the start of every run.
     */
    public double horizonAltitude;
    public TimeZone timeZone;
    public String addressHorizon;
    public int selectedRadioId;
    /**
     * Created on the first run and reused afterwards with only its position replaced.
     */
    public Ephemeris riseSetCalculator;
    public Planet[] planetInfos;
    /**
     * Number of result blocks; onEditFinished only accepts values from 5 to 366.
     */
    public int transitCount;
    /**
     * Non-null means a finished result exists; it drives resultsButton, clearResults and the saved
     * state.
     */
    public byte[] compressedResults = null;

    public final void clearResults() {
        // Does nothing when no result exists, so repeated calls are harmless.
        if (compressedResults != null) {
            // Loading about:blank empties the page the WebView still shows.
            resultsWebView.loadUrl("about:blank");
            compressedResults = null;
            resultsButton.setEnabled(false);
        }
    }

    public final void showResultsPage() {
        // The guard keeps a second call from advancing away from the results page.
        if (viewSwitcher.getCurrentView() != resultsLayout) {
            viewSwitcher.showNext();
            saveButton.requestFocus();
        }
    }

    @Override
    public void onLocationReceived(Location location) {
        // A null location falls back to the address mode and keeps the default place.
        if (location != null) {

            String value;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            value = GuiUtils.format(latitude, 4);
            latitudeView.setText(value);
            value = GuiUtils.format(longitude, 4);
            longitudeView.setText(value);

            // The position is now the device's own, so the device's zone replaces the zone of the
            // default address.
            timeZone = TimeZone.getDefault();

            // The same instant is re-formatted in the new zone, so the wall-clock text can change
            // while startDateMillis does not.
            startDateInput.setText(
                    DateUtils.getDateTimeFormat(timeZone).format(startDateMillis));
            timeZoneView.setText(DateUtils.getTimeZoneDisplayName(timeZone, new Date(startDateMillis)));

            byLocationRadio.setChecked(true);
            selectedRadioId = R.id.radio_by_location;

            startButton.requestFocus();
        } else {
            Toast.makeText(this, getString(R.string.msg_location_not_available),
                    Toast.LENGTH_LONG).show();
            byAddressRadio.setChecked(true);
            selectedRadioId = R.id.radio_by_address;
        }
    }

    @Override
    public void onEditFinished(EditText target, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Objects.requireNonNull(imm);

        // Hide the soft keyboard
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }

        // Values are parsed only when hasFocus is true; otherwise only the keyboard is hidden and
        // focus moves on.
        if (hasFocus) {
            final int viewId = target.getId();
            final String text = target.getText().toString().trim();

            try {
                if (viewId == R.id.val_start_date_rise_set) {
                    startDateMillis = DateUtils.parseStartDate(this, timeZone, text);
                    String dateString = DateUtils.getDateTimeFormat(timeZone).format(startDateMillis);
                    startDateInput.setText(dateString);
                    Date date = new Date(startDateMillis);
                    String timeZoneName = DateUtils.getTimeZoneDisplayName(timeZone, date);
                    timeZoneView.setText(timeZoneName);
                } else if (viewId == R.id.val_no_transitions) {
                    if (text.length() >= 1) {
                        try {
                            // Integer.decode also accepts hex with 0x or # and octal with a
                            // leading zero, so "010" decodes to 8 and is accepted, while "04"
                            // gives 4 and is rejected as below 5.
                            int i = Integer.decode(text);
                            if (i >= 5 && i <= 366) {
                                transitCount = i;
                            } else {
                                // Each invalid case throws with its own message, which the catch
                                // below shows as a toast.
                                throw new Exception(getString(R.string.msg_no_transits_intervall));
                            }
                        } catch (NumberFormatException nfe) {
                            throw new Exception(getString(R.string.msg_no_transits_no_number));
                        }
                    } else {
                        throw new Exception(getString(R.string.msg_no_transits_empty));
                    }
                } else {
                    // Any other view returns here without clearing results and without moving
                    // focus to the start button.
                    return;
                }
                // remove earlier results
                clearResults();

            } catch (Exception e) {
                // On failure the field shows the last accepted value again, e.g. entering "400"
                // while the count is 5 puts "5" back.
                String value = (viewId == R.id.val_start_date_rise_set) ?
                        DateUtils.getDateTimeFormat(timeZone).format(startDateMillis)
                        : String.valueOf(transitCount);
                target.setText(value);
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // Focus moves to the start button after an accepted value, an error, or a call with
        // hasFocus false.
        startButton.requestFocus();
    }

    /**
     * Reads the start date and the transit count fields as if each had been confirmed.
     */
    public final void readInput() {
        // Each accepted field also clears existing results, so calling this re-validates both
        // inputs before a calculation.
        onEditFinished(startDateInput, true);
        onEditFinished(transitCountInput, true);
    }

    /**
     * Returns the child view with the given id; a missing view ends with an exception.
     */
    private static View requireView(View parent, int id) {
        View view = GuiUtils.findChildViewById(parent, id);
        if (view == null) {
            // The resource name of the id makes the exception message point at the absent layout
            // entry.
            String resourceName = parent.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.small_activity);

        // Inflated without a parent; setContentView attaches it below.
        View rootLayout = getLayoutInflater()
                .inflate(R.layout.rise_transit_set_view, null, false);

        // bind the views of the layout
        final Button closeButton = (Button) requireView(rootLayout, R.id.btn_close_rise_set);
        final Button btnGotoTop = (Button) requireView(rootLayout, R.id.btn_goto_top);
        final Button btnParameters = (Button) requireView(rootLayout, R.id.btn_parameters);
        final Button btnResults = (Button) requireView(rootLayout, R.id.btn_results);
        final Button btnSave = (Button) requireView(rootLayout, R.id.btn_save);
        final Button btnShowFile = (Button) requireView(rootLayout, R.id.btn_show_file);
        final Button btnStart = (Button) requireView(rootLayout, R.id.btn_start_rise_set);
        // These three views are only checked for existence; the returned views are not kept.
        requireView(rootLayout, R.id.lbl_lat_lng);
        requireView(rootLayout, R.id.lbl_observer_name);
        View toolbarView = requireView(rootLayout, R.id.mytoolbar);
        requireView(toolbarView, R.id.img_rise_set);
        final Toolbar toolbar = (Toolbar) toolbarView;
        LinearLayout parRiseSetParams = (LinearLayout) requireView(rootLayout, R.id.par_rise_set_params);
        LinearLayout parRiseSetResults = (LinearLayout) requireView(rootLayout, R.id.par_rise_set_results);
        RadioButton radioByAddress = (RadioButton) requireView(rootLayout, R.id.radio_by_address);
        RadioButton radioByLocation = (RadioButton) requireView(rootLayout, R.id.radio_by_location);
        RadioGroup radiogroupLocation = (RadioGroup) requireView(rootLayout, R.id.radiogroup_location);
        Spinner selectPlanet = (Spinner) requireView(rootLayout, R.id.select_planet);
        Spinner selectRiseSetAltitude = (Spinner) requireView(rootLayout, R.id.select_rise_set_altitude);
        TextView timeZoneText = (TextView) requireView(rootLayout, R.id.time_zone);
        final TextView observerName = (TextView) requireView(rootLayout, R.id.txt_observer_name);
        MyEditText valNoTransitions = (MyEditText) requireView(rootLayout, R.id.val_no_transitions);
        MyEditText valStartDateRiseSet = (MyEditText) requireView(rootLayout, R.id.val_start_date_rise_set);
        TextView valueLatitude = (TextView) requireView(rootLayout, R.id.value_latitude);
        TextView valueLongitude = (TextView) requireView(rootLayout, R.id.value_longitude);
        ViewSwitcher switcher = (ViewSwitcher) requireView(rootLayout, R.id.viewSwitcher);
        WebView webRiseSetResults = (WebView) requireView(rootLayout, R.id.web_rise_set_results);

        setContentView(rootLayout);

        viewSwitcher = switcher;
        paramsLayout = parRiseSetParams;
        resultsLayout = parRiseSetResults;

        locationRadioGroup = radiogroupLocation;
        byLocationRadio = radioByLocation;
        byAddressRadio = radioByAddress;

        latitudeView = valueLatitude;
        longitudeView = valueLongitude;
        startDateInput = valStartDateRiseSet;
        transitCountInput = valNoTransitions;

        startButton = btnStart;
        resultsButton = btnResults;
        saveButton = btnSave;

        resultsWebView = webRiseSetResults;
        WebSettings settings = resultsWebView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // JavaScript stays off for the generated pages, while file access lets a restored file:
        // URL load in onRestoreInstanceState.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(true);
        resultsWebView.setVerticalScrollBarEnabled(true);

        // Get extra arguments: the observer index and the indices of the selected planets
        Bundle extras = getIntent().getExtras();
        // The activity cannot run without extras; a missing bundle throws here.
        Objects.requireNonNull(extras);
        int observerPosition = extras.getInt("keyIndexObserver");
        ArrayList<Integer> selectedPlanets = extras.getIntegerArrayList("keyIndicesSelectedPlanets");

        // Set the toolbar of the layout as action bar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);

        // Enable the Up button
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        planetSpinner = selectPlanet;
        // A missing planet list throws here, before the spinner is filled.
        Objects.requireNonNull(selectedPlanets);
        Resources res = getResources();
        String[] planetNames = res.getStringArray(R.array.planet_names);
        int size = selectedPlanets.size();
        String[] arr = new String[size];
        for (int i = 0; i < size; i++) {
            // Each entry of selectedPlanets is an index into planet_names; the spinner lists them in
            // the order of the extra.
            arr[i] = planetNames[selectedPlanets.get(i)];
        }
        // Create a list for the spinner
        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<>(this, R.layout.spinner_item, arr);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        planetSpinner.setAdapter(adapter);

        altitudeSpinner = selectRiseSetAltitude;
        adapter = ArrayAdapter.createFromResource(this,
                R.array.rise_set_altitudes, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        altitudeSpinner.setAdapter(adapter);

        // run picks planetInfos at the planet spinner position, so this array and the spinner are
        // used as if both followed the order of selectedPlanets.
        planetInfos = PlanetCatalog.buildSystem(
                this, observerPosition, selectedPlanets);
        // The observer index is read from the same planet_names array as the spinner entries.
        observerName.setText(getResources().getStringArray(R.array.planet_names)[observerPosition]);

        geoLocator = LocationServices.getFusedLocationProviderClient(this);
        timeZoneView = timeZoneText;

        if (savedInstanceState == null) {
            // Initialize the Java fields because the restore is not called
            transitCount = 5;
            transitCountInput.setText(String.valueOf(transitCount));
            planetSpinner.setSelection(0); // first item selected

            // for observer 3 the altitude depends on the first selected planet
            int sel = 0;
            // For observer 3 the default altitude is index 2 when the first selected planet is
            // index 0, otherwise index 1. selectedPlanets.get(0) throws if the list is empty.
            if (observerPosition == 3) {
                int first = selectedPlanets.get(0);
                sel = first == 0 ? 2 : 1;
            }
            horizonAltitude = ALTITUDES_RAD[sel];
            altitudeSpinner.setSelection(sel);

            // default address of the horizon
            res = getResources();
            addressHorizon = res.getString(R.string.default_horizon_address);
            // The integer resources hold millionths of a degree, e.g. 48123456 becomes 48.123456.
            latitude = res.getInteger(R.integer.latitude_def_address) / 1E6;
            longitude = res.getInteger(R.integer.longitude_def_address) / 1E6;
            String timeZoneId = res.getString(R.string.time_zone_id_def_address);

            byAddressRadio.setChecked(true);
            selectedRadioId = R.id.radio_by_address;

            // default time zone
            timeZone = TimeZone.getTimeZone(timeZoneId);

            Date now = new Date();
            // The start defaults to the current moment, formatted in the default address's zone.
            startDateMillis = new Date().getTime();
            startDateInput.setText(
                    DateUtils.getDateTimeFormat(timeZone).format(startDateMillis));
            String timeZoneName = DateUtils.getTimeZoneDisplayName(timeZone, now);
            timeZoneView.setText(timeZoneName);

            // display latitude/longitude
            String value;
            value = GuiUtils.format(latitude, 4);
            latitudeView.setText(value);
            value = GuiUtils.format(longitude, 4);
            longitudeView.setText(value);

            // Request code 0 matches the location case in onRequestPermissionsResult, which
            // handles a grant or denial that arrives later.
            if (PermissionUtils.checkOrRequestPermission(this, 0)) {
                // Location permission is granted
                LocationHelper.requestLastLocation(geoLocator, this, this);
            }
        }
        // add a callback handler for address update
        getSupportFragmentManager().setFragmentResultListener("REQUEST_ADDRESS_DIALOG", this, new RiseSetResultHandler(this, 0));

        // Launchers are registered on every creation because AndroidX requires registration before
        // the activity is started; modes 1 and 2 select the handling for the save and open
        // results.
        saveFileLauncher =
                registerForActivityResult(new HtmlContentContract("text/html"),
                        new RiseSetResultHandler(this, 1));
        openFileLauncher =
                registerForActivityResult(new ActivityResultContracts.OpenDocument(),
                        new RiseSetResultHandler(this, 2));

        // Activate the buttons
        startButton.setEnabled(true);
        startButton.requestFocus();

        // Mode 0 serves the two radio buttons, mode 1 below serves all buttons.
        ViewClickListener radioListener = new ViewClickListener(this, 0);

        // Bound to the main looper, so the WebView and buttons are touched only on the UI thread;
        // arg1 1 carries finished HTML, while any other value only releases the worker.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (msg.arg1 == 1) {
                    // run puts the StringBuilder itself into msg.obj.
                    String text = ((StringBuilder) msg.obj).toString();
                    resultsWebView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
                    resultsButton.setEnabled(true);
                    // a new calculation has been done. Show the results automatically
                    showResultsPage();
                }
                // release the background thread
                workerThread = null;
            }
        };

        byLocationRadio.setOnClickListener(radioListener);
        byAddressRadio.setOnClickListener(radioListener);

        ViewClickListener listener = new ViewClickListener(this, 1);
        startButton.setOnClickListener(listener);
        closeButton.setOnClickListener(listener);
        resultsButton.setOnClickListener(listener);
        btnGotoTop.setOnClickListener(listener);
        saveButton.setOnClickListener(listener);
        btnParameters.setOnClickListener(listener);
        btnShowFile.setOnClickListener(listener);

        // check format and change the UI
        startDateInput.setOnEditListener(this);
        startDateInput.setOnFocusChangeListener(this);
        transitCountInput.setOnEditListener(this);
        transitCountInput.setOnFocusChangeListener(this);

        // Places the window at the top centre of the screen.
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        Log.i("BoP-WelsaNoSet", "onCreate; observer= " + observerPosition + ", no planets= " + selectedPlanets.size());
    }


    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only losing focus hides the keyboard; gaining focus leaves it as it is.
        if (!hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            Objects.requireNonNull(imm);

            // Hide the soft keyboard when losing focus from any input fields
            if (imm.isActive()) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // The Up button closes the activity instead of navigating to a parent.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        String[] reqPermissions = PermissionUtils.REQUIRED_PERMISSIONS;
        // Only the first result is checked, so an empty result array counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String message = "";

        if (granted) {
            switch (requestCode) {
                // A grant for request code 0 starts the same location lookup as onCreate does when
                // permission is already present.
                case 0: // location
                    // Location permission is granted
                    LocationHelper.requestLastLocation(geoLocator, this, this);
                    message = getString(R.string.ACCESS_FINE_LOCATION_GRANTED);
                    break;
                default:
                    break;
            }
        } else {
            switch (requestCode) {
                case 0: // location
                    // A denial switches to the address mode, whose default place is already set.
                    byAddressRadio.setChecked(true);
                    selectedRadioId = R.id.radio_by_address;
                    message = getString(R.string.ACCESS_FINE_LOCATION_DENIED);
                    break;
                case 1: // storage
                    message = getString(R.string.ACCESS_STORAGE_PERMISSION_DENIED);
                    break;
                default:
                    break;
            }
        }
        // The toast is shown for every request code, with empty text when no case matched.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle inState) {
        // The super call restores the view hierarchy first, so the text fields, radio group and
        // spinner read below already hold their restored values.
        super.onRestoreInstanceState(inState);

        String timeZoneId = inState.getString("key_timezone_id");
        // A bundle without a zone id falls back to the device's default zone.
        if (timeZoneId != null) {
            timeZone = TimeZone.getTimeZone(timeZoneId);
        } else {
            timeZone = TimeZone.getDefault();
        }
        try {
            // Can throw a null pointer exception, use try/catch
            Editable editable = transitCountInput.getText();
            Objects.requireNonNull(editable);
            // parseInt accepts only decimal text; on any failure the exception is printed and the
            // current values stay.
            transitCount = Integer.parseInt(editable.toString());
            editable = startDateInput.getText();
            Objects.requireNonNull(editable);
            String textDate = editable.toString();
            startDateMillis = DateUtils.parseStartDate(this, timeZone, textDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        latitude = inState.getDouble("key_latitude_horizon");
        longitude = inState.getDouble("key_longitude_horizon");
        addressHorizon = inState.getString("key_address_horizon");
        // The radio selection comes from the restored view, not from the bundle.
        selectedRadioId = locationRadioGroup.getCheckedRadioButtonId();
        int pos = altitudeSpinner.getSelectedItemPosition();
        // A spinner position of 6 or more would fall outside ALTITUDES_RAD.
        horizonAltitude = ALTITUDES_RAD[pos];

        compressedResults = inState.getByteArray("key_compressed_results");
        resultsWebView.restoreState(inState);
        // After restoreState the WebView reports its last URL; a file: page is preferred over the
        // compressed copy.
        String fileResults = resultsWebView.getUrl();
        if (fileResults != null && fileResults.startsWith("file:")) {
            resultsWebView.loadUrl(fileResults);
            resultsButton.setEnabled(true);
            // show the results automatically
            showResultsPage();
        } else if (compressedResults !=  null) {
            // Decompressing the stored bytes gives back the HTML text that run built.
            try {
                String txt = DataUtils.decompress(compressedResults);
                resultsWebView.loadDataWithBaseURL(null, txt, "text/html",
                        "utf-8", null);
                resultsButton.setEnabled(true);
                // show the results automatically
                showResultsPage();
            } catch (IOException e) {
                Log.e("BoP-WelsaNoSet", "OnRestore;Error decompressing rise&set results.");
                // A failed decompression leaves the page empty and skips the log line below.
                return;
            }
        }
        Log.i("BoP-WelsaNoSet", "OnRestore; results rise/set restored.");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("BoP-WelsaNoSet", "OnResume.");
        // The results page is not forced while the user is editing one of the two fields.
        if (!(startDateInput.hasFocus() || transitCountInput.hasFocus()) && compressedResults != null) {
            // if there is a saved results, automatically show the results
            showResultsPage();
        }
        // The button state follows whether a result exists, also after a result was cleared.
        resultsButton.setEnabled(compressedResults != null);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Save the state of the WebView
        resultsWebView.saveState(outState);
        outState.putDouble("key_latitude_horizon", latitude);
        outState.putDouble("key_longitude_horizon", longitude);
        outState.putString("key_address_horizon", addressHorizon);

        String timeZoneId = this.timeZone.getID();
        outState.putString("key_timezone_id", timeZoneId);
        // A null array is stored when no result exists, and restores as null.
        outState.putByteArray("key_compressed_results", compressedResults);

        // Custom keys are written before the super call, which stores the view state in the same
        // bundle.
        super.onSaveInstanceState(outState);
        Log.i("BoP-WelsaNoSet", "OnSave;");
    }

    @Override
    public void onStop() {
        // The field is copied first so the thread interrupted is the one read here.
        Thread t = workerThread;
        String message = "";

        if (t != null) {
            // run polls Thread.interrupted once per block and stops building the page when it sees
            // the flag.
            t.interrupt();
            workerThread = null;
            message = getString(R.string.msg_thread_rise_set_interrupted);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        Log.i("BoP-WelsaNoSet", "onStop; " + message);
        super.onStop();
    }

    /**
     * Main calculation task (Runnable).
     * This Method is called by a background thread.
     * All calculations will be started and executed within this method.
     */
    @Override
    public void run() {
        // get which planets to use
        int selectedPlanetIndex = planetSpinner.getSelectedItemPosition();
        Planet planetInfo = planetInfos[selectedPlanetIndex];

        // allocate algorithm wrapper the first time
        if (riseSetCalculator == null) {
            // The constructor receives degrees, while the else branch writes radians straight into
            // the fields.
            riseSetCalculator = new Ephemeris(planetInfos, longitude, latitude);
        } else {
            // change the geographic position of the horizon
            riseSetCalculator.longitudeRad = Math.toRadians(longitude);
            riseSetCalculator.latitudeRad = Math.toRadians(latitude);
            // The calculator's own time is applied again after its position changes.
            riseSetCalculator.setTime(riseSetCalculator.time);
        }

        int pos = altitudeSpinner.getSelectedItemPosition();
        horizonAltitude = ALTITUDES_RAD[pos];


        WelsaNoCalculator transitCalculator = new WelsaNoCalculator(this,
                timeZone, riseSetCalculator, planetInfo);

        // Locals fix the altitude, start and count for the whole loop.
        double altitude = horizonAltitude;
        long start = startDateMillis;
        int n = transitCount;

        // Inline styles give a black page with white text and bordered table rows.
        StringBuilder sb=new StringBuilder("<!DOCTYPE html><head>" +
                " <title>Rise&amp;Transit&amp;Set times</title> " +
                "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\"></meta>" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\"></meta>" +
                "<style type=\"text/css\">" +
                "A:link{color: #00a0ff} A:hover{color: cyan} A:visited{color: #ff90ff}" +
                "body{background-color:black; color:#FFFFFF;font-size:1.0em;text-align: left;}" +
                "table {border:1px solid white; border-collapse: collapse; overflow:auto; margin-left: 0em;}" +
                "td { padding:4px; border-top:1px solid white; } " +
                ".border{border-bottom: 2px solid #00a0ff;} " +
                ".nowrap{white-space:nowrap;}</style>" +
                "</head><body>");

        // head line with observer, position and planet
        Resources res = transitCalculator.contextRef.get().getResources();
        String headLine = res.getString(R.string.lbl_result_head_line);
        sb.append("<p style=\"text-align: left;font-size:medium\"><b>");
        sb.append(headLine);
        sb.append("</b><br/>");
        String observerLabel = res.getString(R.string.lbl_observer);
        String[] planetNames = res.getStringArray(R.array.planet_names);
        // The head line names the observer from the calculator's planet and the target from its
        // target index, both looked up in planet_names.
        int observerIndex = transitCalculator.planet.index;
        sb.append(observerLabel);
        sb.append(planetNames[observerIndex]);
        double latitudeDeg = Math.toDegrees(transitCalculator.ephemeris.latitudeRad);
        String latitudeLabel = res.getString(R.string.lbl_latitude);
        sb.append("<br/>");
        sb.append(latitudeLabel);
        sb.append(GuiUtils.format(latitudeDeg, 5));
        double longitudeDeg = Math.toDegrees(transitCalculator.ephemeris.longitudeRad);
        String longitudeLabel = res.getString(R.string.lbl_longitude);
        sb.append(", ");
        sb.append(longitudeLabel);
        sb.append(GuiUtils.format(longitudeDeg, 5));
        String planetLabel = res.getString(R.string.lbl_planet);
        int planetIndex = transitCalculator.target.index;
        sb.append("<br/>");
        sb.append(planetLabel);
        sb.append(planetNames[planetIndex]);
        sb.append("</p>");
        sb.append("<table>");

        // session loop
        long[] range = transitCalculator.getTransitTime(start);
        long first = range[0];
        long second;
        if (range[1] == 1L) {
            // With the flag set and range = {900, 1} for start 1000, first moves to the next event
            // after 900, say 1200, and second to the one after that, say 1500.
            if (first < start) {
                first = transitCalculator.findEventTime(first, true)[0];
                second = transitCalculator.findEventTime(first, true)[0];
            } else {
                // With the flag set and range = {1100, 1} for start 1000, the event before 1100,
                // say 800, becomes first and 1100 becomes second.
                long previous = transitCalculator.findEventTime(first, false)[0];
                second = first;
                first = previous;
            }
        } else {
            // Without the flag the event after first becomes second.
            second = transitCalculator.findEventTime(first, true)[0];
        }
        long rise = first;
        long set = second;
        // The third event closes the first block and starts the chain for the loop.
        long nextRise = transitCalculator.findEventTime(set, true)[0];

        // build the output text block
        CharSequence sessionInfo = transitCalculator.buildWelsaNoSetHtml(
                altitude, rise, set, nextRise);
        sb.append(sessionInfo);

        int i;
        // The first block is already built, so with n = 5 the loop adds four more and the page
        // holds five blocks.
        for (i = 1; i < n; i++) {

            // Thread.interrupted also clears the flag; a null builder marks the run as aborted for
            // the code after the loop.
            if (Thread.interrupted()) {
                Log.e("BoP-WelsaNo", "WelsaNoSet Thread interrupted; i=" + i);
                sb = null;
                break;
            }
            // search the next two events
            rise = transitCalculator.findEventTime(nextRise, true)[0];
            set = transitCalculator.findEventTime(rise, true)[0];

            // build the output text block (append to previous)
            sessionInfo = transitCalculator.buildWelsaNoSetHtml(
                    altitude, nextRise, rise, set);
            sb.append(sessionInfo);

            // The newest event becomes the starting point of the next round, so the blocks form
            // one unbroken chain.
            nextRise = set;
        }
        if (sb != null) {
            sb.append("</table></body></html>");
            sb.trimToSize();
        }

        Message msg = new Message();
        if (sb != null) {
            sb.trimToSize();

            try {
                String text = sb.toString();
                // keep the compressed results for the saved state
                this.compressedResults = DataUtils.compress(text);
                msg.arg1 = 1;
                // The builder itself travels to uiHandler, which turns it into a string.
                msg.obj = sb;
                // update the user interface
                uiHandler.sendMessage(msg);
           } catch (IOException e) {
                Log.e("BoP-WelsaNoSet", "run RiseSetThread; Error compressing rise&transit&set results.");
            }
        } else {
            // arg1 2 makes the handler skip loading a page and only release workerThread.
            msg.arg1 = 2;
            // update the user interface => clear and close
            uiHandler.sendMessage(msg);
        }
    }
}
