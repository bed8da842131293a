/*
 * Runs an interactive planets view: the planet system built by PlanetCatalog is projected through
 * a SiteInfo calculator chosen from the views menu, and the resulting 2D positions are drawn on a
 * MySurfaceView. In step mode, startPlanets draws the current positions once. In continuous mode,
 * startPlanets starts a background thread that computes and draws one frame per frameDelay. Each
 * drawn frame sends a message to the main-thread handler, which advances the displayed date by the
 * signed step size. The UI thread and the planets thread share stepSize, timeDirection, frameDelay
 * and positions. The thread must be stopped with stopThread before the planet array or calculator
 * is replaced. View, direction, step and location settings survive recreation through the
 * instance-state Bundle.
 */
package com.cyvatix.lib.gui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.cyvatix.R;
import com.cyvatix.lib.fragments.FragmSettings;
import com.cyvatix.lib.guihelper.IEditListener;
import com.cyvatix.lib.guihelper.MyEditText;
import com.cyvatix.lib.guihelper.MySurfaceView;
import com.google.android.gms.location.LocationRequest;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;

import app.location.AddressDialogCallback;

import app.welsano.PlanetsLocationCallback;
import app.welsano.PlanetsLongClickListener;
import app.welsano.WelsaNoSetActivity;
import app.welsano.ViewClickListener;

import orbits.OrbitMath;

import calculations.EclipticCalculator;
import calculations.Ephemeris;
import calculations.EquatorialCalculator;
import calculations.SiteInfo;

import data.DataUtils;

import gui.GuiUtils;

import kinematics.Planet;
import kinematics.PlanetCatalog;

import planets.util.DateUtils;
import planets.util.LocationCallback;
import planets.util.LocationHelper;
import planets.util.PermissionUtils;

import surface.SurfaceHost;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Activity that serves as the surface host for its own MySurfaceView and as the Runnable for the
 * planets thread. It also receives step-size edits, address-dialog results and location results,
 * and each of these callbacks ends by recomputing positions and optionally restarting the drawing.
 */
public class PlanetsView extends AppCompatActivity implements Runnable, IEditListener,
		AddressDialogCallback, SurfaceHost, LocationCallback {

	/**
	 * Lock held by the planets thread in {@link #run()} while the planets are drawn.
	 */
	public static final Object threadLock = new Object();
	
	/**
	 * Read from the "keyBopPlusVersion" intent extra; when false, the location, address and
	 * rise/transit/set menu items only show a toast.
	 */
	public boolean plusVersion;

	/**
	 * Set only by onActivityResult for request code 1, and required before the
	 * horizon-from-location item requests a location.
	 */
	public boolean locationEnabled;
	/* Step size in days of the last view which is not a horizon view */
	public double lastStepSize;
	/* Step size in days per frame */
	public final AtomicReference<Double> stepSize = new AtomicReference<>();
	/**
	 * Index into the views submenu and into createCalculator; values below 3 are the non-horizon
	 * views whose step size is remembered in lastStepSize.
	 */
	public int checkedViewIndex;
	/**
	 * Passed unchanged to every EclipticCalculator that is created.
	 */
	public int zoomMode = 1;
	/**
	 * 0 for forward and 1 for backward; it is also the position of the checked item in the
	 * movement submenu and is kept in step with timeDirection.
	 */
	public int timeDirectionIndex;
	/**
	 * 2 means single steps and 3 means continuous running; the same number is used as the item
	 * position checked in the movement submenu.
	 */
	public int runMode;

	/**
	 * Date shown in dateTimeText; the UI handler advances it by one signed step for every frame
	 * the planets thread draws.
	 */
	public long actualDateMillis;
	
	/**
	 * One projected {x, y} pair per planet except the last, in planet order; the planets thread
	 * replaces the whole list on each frame.
	 */
	public ArrayList<double[]> positions = null;
	
	public CharSequence mainTitle, settingsTitle;
	
	public FusedLocationProviderClient locationProvider;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public LinearLayout leftDrawer;
	public FragmSettings settingsFragment;
	public MySurfaceView surfaceView;
	public MyEditText stepSizeEdit;
	public SeekBar speedBar;
	public TextView dateTimeText;
	public SubMenu viewsMenu;
	/**
	 * Bound to the main looper so the planets thread can update the date text through it.
	 */
	public	Handler uiHandler;
	// Thread code is implemented in {@link #run()}
	public volatile Thread planetsThread;

	public double longitude, latitude;
	public String locationAddress;
	/**
	 * Passed with selectedPlanets to PlanetCatalog.buildSystem and to the rise/transit/set
	 * activity.
	 */
	public int observerIndex;
	// Indices of the selected planets
	public ArrayList<Integer> selectedPlanets;
	/**
	 * The last element is the reference body: its state is subtracted from every other planet's
	 * state in computePositions, and it receives no position of its own.
	 */
	public Planet[] planets;
	public Planet lastPlanet;
	public TimeZone mTimeZone;
	public DateFormat mDateFormat;
	/**
	 * +1 or -1; it is volatile because the planets thread reads it on every frame while menu
	 * clicks change it on the UI thread.
	 */
	public volatile int timeDirection;
	/*
	 * Defines the coordinate system of the visualization.
	 */
	public SiteInfo calculator;
	/*
	 * Defines the length of single frames in continuously running mode.
	 */
	public volatile long frameDelay;
	
	/**
	 * Maps a views-menu index to a projection. Indices 0 and 1 produce ecliptic calculators that
	 * differ only in their last argument. Index 2 produces an equatorial calculator. Indices 3 and
	 * 4 produce an Ephemeris for the current longitude and latitude. Any other index yields null.
	 * Because the calculators are built from the current planets array, the method must be called
	 * again after that array is rebuilt.
	 */
	public final SiteInfo createCalculator(int pos) {
		return switch (pos) {
			case 0 -> new EclipticCalculator(planets, 0, zoomMode, 0);
			case 1 -> new EclipticCalculator(planets, 0, zoomMode, 1);
			case 2 -> new EquatorialCalculator(planets);
			case 3, 4 -> new Ephemeris(planets, longitude, latitude);
			default -> null;
		};
	}

	// Maps the speed bar position to a frame delay between 200 and 5 ms
	public final long progressToDelay(SeekBar sBar) {
		// Progress is scaled linearly between 200 ms at 0 and 5 ms at the maximum. For example,
		// progress 50 of 100 gives 50*195/100 = 97.5, which truncates to 97, so the delay is 200 -
		// 97 = 103 ms.
		double scaledProgress = sBar.getProgress() * 195;
		return 200L - (long) (scaledProgress / sBar.getMax());
	}
	
	/*
	 * Computes the positions of all planets except the last one with the given
	 * calculator for the given time in days.
	 */
	public final ArrayList<double[]> computePositions(SiteInfo calculator, double dayOffset) {
		// How dayOffset is interpreted is left to Planet.updateState. Callers pass days since the
		// 2000 epoch, 0.0, or one signed step from the planets thread.
		double[] centerAtNow = lastPlanet.updateState(dayOffset);
		// The loop stops before this index, so the reference body gets no entry and the list has
		// planets.length - 1 elements.
		int centerIndex = planets.length - 1;
		ArrayList<double[]> pos = new ArrayList<>();
		for (int i = 0; i < centerIndex; i++) {
			// Primary planets keep this {0, 0} placeholder and are not updated, so list indices
			// still match the planets array.
			double[] planetPos = {0.0, 0.0};
			Planet planet = planets[i];
			if (!planet.primary) {
				double[] planetocentricPosition = planet.updateState(dayOffset);
				// Positions are taken relative to the reference body before projection, which
				// places that body at the origin of the chosen coordinate system.
				double[] relativePos = OrbitMath.subtract(planetocentricPosition, centerAtNow);
				planetPos = calculator.project(planet, relativePos);
			}
			pos.add(planetPos);
		}
		// The list is handed to the surface view as is, so its extra capacity is released here.
		pos.trimToSize();
		return pos;
	}

	/**
	 * Switches to a horizon view at the given site; note that latitude comes first in the argument
	 * list. The step size becomes 1/96 of the reference body's synodic period, truncated to four
	 * decimals. For example, a period of 365.0 days gives 3.8020833, which is stored as
	 * floor(38020.833)/10000 = 3.802. lastStepSize is not touched here, so callers save it before
	 * switching. viewsMenu must already exist, which means the options menu has been created.
	 */
	public final void setLocation(double latitude, double longitude, int posIndex) {
		this.longitude = longitude;
		this.latitude = latitude;
		calculator = new Ephemeris(planets, this.longitude, this.latitude);
		// Set step size to 1/96 of the synodic period of the last planet:
		double d = lastPlanet.synodicPeriod/96.0;
		stepSize.set(Math.floor(10_000*d)/10_000);
		stepSizeEdit.setText(Double.toString(stepSize.get()));
		checkedViewIndex = posIndex;
		MenuItem item = viewsMenu.getItem(posIndex);
		item.setChecked(true);
	}

	/**
	 * Interrupts the planets thread and blocks the calling thread until run() has returned, so no
	 * frame is computed or drawn after this method ends. If the join is interrupted, the field is
	 * cleared anyway.
	 */
	public final void stopThread() {
		if (this.planetsThread != null) {
			this.planetsThread.interrupt();
			try {
				planetsThread.join();
			} catch (InterruptedException ie){
				// ignore; set this thread to null afterwards anyway
			}
			planetsThread = null;
			Log.i("BoP-PlanetsView", "+++stopPlanets; PlanetsThread was stopped.");
		}
	}

	/*
	 * Stops the thread, recalculates the planet positions for the selected
	 * coordinate system and for a time difference of 0.0 days and starts the
	 * planets again.
	 */
	public final void recalculate() {
		// The thread is stopped first so that it cannot overwrite positions with values from the
		// old calculator after the recomputation at 0.0 days.
		stopThread();
		positions = computePositions(calculator, 0.0);
		this.startPlanets();
	}

	@Override
	public void onLocationReceived(Location location) {
		// A null location only produces a toast; the current view and planets are left unchanged.
		if (location != null) {
			StringBuilder sb = new StringBuilder(getString(R.string.lbl_current_location))
					.append(getString(R.string.results_lat_lng));
			sb.append(location.getLatitude()).append("/").append(location.getLongitude());
			Toast.makeText(this, sb.toString(), Toast.LENGTH_LONG).show();
			// We take horizon
			setLocation(location.getLatitude(), location.getLongitude(), 3);
			// Horizon views display the date in the device's current default time zone, so the
			// format is rebuilt before the date is shown.
			mTimeZone = TimeZone.getDefault();
			mDateFormat = DateUtils.getDateTimeFormat(mTimeZone);
			dateTimeText.setText(mDateFormat.format(actualDateMillis));
			this.recalculate();
		} else {
			Toast.makeText(this, getString(R.string.msg_location_not_available), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onAddressResult(
			boolean openSettingsDrawer, long chosenStartDate,
			int observerIndex, ArrayList<Integer> selectedPlanetIndices) {
		// The thread must be stopped before planets and calculator are replaced, because run()
		// reads both on every frame.
		stopThread();
		actualDateMillis = chosenStartDate;
		dateTimeText.setText(mDateFormat.format(actualDateMillis));
		this.observerIndex = observerIndex;
		selectedPlanets = selectedPlanetIndices;
		
		planets = PlanetCatalog.buildSystem(this, observerIndex, selectedPlanets);
		this.lastPlanet = planets[planets.length-1];
		// The calculator is rebuilt for the current view because the old one was constructed from
		// the previous planets array.
		calculator = createCalculator(this.checkedViewIndex);
		// Milliseconds since the reference epoch
		double difAtNow = actualDateMillis - DateUtils.EPOCH_2000_MILLIS;
		// Elapsed milliseconds divided by 86,400,000 gives days, so a date exactly 36 hours after
		// the epoch gives 1.5.
		positions = computePositions(calculator, difAtNow / 8.64E07);
		// Only the second branch restarts the planets; with openSettingsDrawer set they stay
		// stopped.
		if (openSettingsDrawer) {
			// With the drawer left open, the planets are not restarted here.
			drawerLayout.openDrawer(Gravity.LEFT);
		} else {
			drawerLayout.closeDrawer(Gravity.LEFT);
			this.startPlanets();
		}
	}

	/*
	 * Is called when editing of the step size has finished.
	 */
	@Override
	public void onEditFinished(EditText numStepsSizeEdit, boolean confirmed) {

		// Hides the soft keyboard first, whether or not the edit was confirmed.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Objects.requireNonNull(imm);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(numStepsSizeEdit.getWindowToken(), 0);
		}
		if (confirmed) {
			String text = numStepsSizeEdit.getText().toString().trim();
			String errMsg = null;
			Resources res = getResources();
			if (!text.isEmpty()) {
				try {
					double aStep = Double.parseDouble(text);
					if (aStep > 0) {
						// Truncates the value to four decimals, so an input of 0.12345 becomes
						// 0.1234.
						stepSize.set(Math.floor(10_000*aStep)/10_000);
						// In horizon (Ephemeris) views, lastStepSize keeps the non-horizon value
						// so it can be restored when the user switches back.
						if (!(calculator instanceof Ephemeris)) {
							lastStepSize = stepSize.get();
						}
						numStepsSizeEdit.clearFocus();
						// A successful edit returns here, so the error handling below only runs
						// for empty, non-numeric or non-positive input; for example, "NaN" fails
						// the > 0 test and reports the empty-input message.
						return;
					} else {
						errMsg = res.getString(R.string.txt_stepsize_empty);
					}
				} catch (NumberFormatException nfe) {
					errMsg = res.getString(R.string.txt_stepsize_not_valid);
				}
			} else {
				errMsg = res.getString(R.string.txt_stepsize_empty);
			}
			if (errMsg != null) {
				// restore the field to the step size in use
				numStepsSizeEdit.post(() -> numStepsSizeEdit.setText(String.valueOf(stepSize.get())));
				Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
			}
		}
		// Reached when the edit was cancelled or when an error was shown.
		numStepsSizeEdit.clearFocus();
	}

	@Override
	public SiteInfo getCalculator() {
		return this.calculator;
	}
	
	@Override
	public void onDismissed() {
		this.drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request code 1, RESULT_OK enables the location item; any other result disables it.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				locationEnabled = true;
			} else {
				locationEnabled = false;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// An open settings drawer is closed first; only a second back press finishes the activity.
		if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			this.drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// The date format is created before anything else, because later callbacks format
		// actualDateMillis with it.
		mTimeZone = TimeZone.getDefault();
		mDateFormat = DateUtils.getDateTimeFormat(mTimeZone);
		
		final LinearLayout placerView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.planets_view, null, false);
		// All these views must be present in the layout
		int[] requiredViewIds = {
				R.id.container_step_size, R.id.gmt_date_time, R.id.id_fragm_settings,
				R.id.lbl_speed_bar, R.id.lbl_step_size, R.id.left_drawer, R.id.main_view,
				R.id.my_drawer_layout, R.id.mytoolbar, R.id.num_step_size, R.id.speed_bar,
				R.id.surface_view};
		// Checks every required view in the inflated tree before it becomes the content view, and
		// fails with the resource name of the first view that is missing.
		for (int viewId : requiredViewIds) {
			if (GuiUtils.findChildViewById(placerView, viewId) == null) {
				String resourceName = placerView.getResources().getResourceName(viewId);
				throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
			}
		}
		setContentView(placerView);
		
		mainTitle = this.getTitle();
		settingsTitle = this.getString(R.string.name_settings_drawer);
		
		drawerLayout = findViewById(R.id.my_drawer_layout);
		drawerLayout.setScrimColor(ContextCompat.getColor(this, R.color.dimm_color));
		leftDrawer = findViewById(R.id.left_drawer);
		Toolbar toolbar = findViewById(R.id.mytoolbar);

		this.setSupportActionBar(toolbar);
		ActionBar actionBar = this.getSupportActionBar();
		Objects.requireNonNull(actionBar);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		surfaceView = findViewById(R.id.surface_view);
		settingsFragment = (FragmSettings) this.getSupportFragmentManager().findFragmentById(R.id.id_fragm_settings);
		// While the settings drawer is open, the speed bar is disabled and the toolbar shows the
		// settings title.
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				R.string.drawer_open_acc_text,
				R.string.drawer_close_acc_text) {
			
			/**
			 * Called when a drawer has been opened
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView.equals(leftDrawer)) {
					toolbar.setTitle(settingsTitle);
					speedBar.setEnabled(false);
					settingsFragment.readyButton.requestFocus();
				}
				PlanetsView.this.invalidateOptionsMenu();
			}
			
			/**
			 * Called when a drawer has been closed
			 */
			@Override
			public void onDrawerClosed(View drawerView) {
				// If the settings were changed while the drawer was open, closing it clicks the
				// ready button so the changes are applied. This happens only once the left drawer
				// is no longer open.
				if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					toolbar.setTitle(mainTitle);
					speedBar.setEnabled(true);
					if (settingsFragment.changed) {
						settingsFragment.readyButton.performClick();
					}
				}
				PlanetsView.this.invalidateOptionsMenu();
			}
		};

		Objects.requireNonNull(this.drawerLayout);
		this.drawerLayout.addDrawerListener(drawerToggle);
		// These views must be assigned before the state == null block below, which reads speedBar
		// and writes stepSizeEdit.
		stepSizeEdit = findViewById(R.id.num_step_size);
		speedBar = findViewById(R.id.speed_bar);
		dateTimeText = findViewById(R.id.gmt_date_time);
		uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public final void handleMessage(Message msg) {
				switch (msg.what) {
					case 1:
						// One frame was drawn: advance the displayed date
						actualDateMillis += (long)(stepSize.get()*timeDirection*8.64E07);
						dateTimeText.setText(mDateFormat.format(actualDateMillis));
						break;
					case 2:
						// Time needed for the last 365 frames; not displayed
						break;
				}
			}
		};

		// Without extras the activity runs as the basic version, with location disabled.
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			plusVersion = extras.getBoolean("keyBopPlusVersion", false);
			if (plusVersion) {
				locationProvider = LocationServices.getFusedLocationProviderClient(this);
				// The location-settings check is asynchronous; both outcomes are handled by
				// PlanetsLocationCallback, with id 1 for success and 2 for failure.
				LocationRequest locationRequest = LocationRequest.create()
						.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
						.setInterval(10000L)
						.setFastestInterval(1000L);
				ArrayList<LocationRequest> locationRequests = new ArrayList<>();
				locationRequests.add(locationRequest);
				// Check the location settings; the results go to PlanetsLocationCallback
				LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
						.addAllLocationRequests(locationRequests).build();
				Task<LocationSettingsResponse> settingsTask =
						LocationServices.getSettingsClient(this).checkLocationSettings(settingsRequest);
				PlanetsLocationCallback successCallback = new PlanetsLocationCallback(this, 1);
				Objects.requireNonNull(settingsTask);
				settingsTask.addOnSuccessListener(this, successCallback);
				PlanetsLocationCallback failureCallback = new PlanetsLocationCallback(this, 2);
				settingsTask.addOnFailureListener(this, failureCallback);
				Log.i("BoP-PlanetsView", "initLocationService: initialized");
			}
		} else {
			plusVersion = false;
		}
		
		// Defaults apply only on a fresh start; after recreation, these fields are set by
		// onRestoreInstanceState instead.
		if (state == null) {
			this.checkedViewIndex = 1;
			this.zoomMode = 1;
			this.timeDirectionIndex = 0;
			this.timeDirection = 1;
			this.runMode = 2;
			this.locationAddress = getString(R.string.default_horizon_address);
			Resources res = getResources();
			// The default site is stored as whole numbers scaled by 1,000,000. For example,
			// 48137154 would become 48.137154 degrees.
			this.latitude = res.getInteger(R.integer.latitude_def_address)/1_000_000.0;
			this.longitude = res.getInteger(R.integer.longitude_def_address)/1_000_000.0;
			// The initial frame delay follows the speed bar's position in the layout.
			this.frameDelay = this.progressToDelay(speedBar);
			this.stepSize.set(2.0);// Stepsize at beginning in days
			this.lastStepSize = this.stepSize.get();
			this.stepSizeEdit.setText(Double.toString(2.0));
			toolbar.setTitle(settingsTitle);
		}

		// see FragmSettings
		PlanetsLocationCallback addressResultListener = new PlanetsLocationCallback(this, 0);
		this.getSupportFragmentManager().setFragmentResultListener("REQUEST_ADDRESS_DIALOG", this, addressResultListener);
		this.stepSizeEdit.setOnEditListener(this);
		this.surfaceView.setOnLongClickListener(new PlanetsLongClickListener(this));
		this.surfaceView.setOnClickListener(new ViewClickListener(this));
		this.speedBar.setOnSeekBarChangeListener(new SpeedBarListener());
	}

	/*
	 * Inflate the menu items to the action bar
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// viewsMenu is assigned here, and setLocation and onOptionsItemSelected depend on it, so
		// they must not run before the menu has been created.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_planets_view, menu);
		MenuItem menuItem = menu.
				findItem(R.id.menu_views);
		viewsMenu = menuItem.getSubMenu();
		MenuItem item = viewsMenu.getItem(checkedViewIndex);
		item.setChecked(true);
		SubMenu moveSubmenu = menu.
				findItem(R.id.menu_item_movement).getSubMenu();
		// direction
		moveSubmenu.getItem(timeDirectionIndex).setChecked(true);
		// run mode
		moveSubmenu.getItem(runMode).setChecked(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int menuItemId = menuItem.getItemId();
		if (menuItem.isCheckable()) {// A checkable item was clicked
			if (menuItemId == R.id.menu_item_horizon_location ) {
				String msg = null;
				if (plusVersion) {
					if (locationEnabled) {
						// When leaving a non-horizon view, its step size is saved so that
						// selecting a normal view later can restore it.
						if (this.checkedViewIndex < 3) {
							this.lastStepSize = this.stepSize.get();
						}
						// If the permission is already held, the last location is requested and
						// arrives in onLocationReceived. Otherwise the request goes out with code
						// 0 and the answer comes back in onRequestPermissionsResult.
						if (PermissionUtils.checkOrRequestPermission(this, 0)) {
							LocationHelper.requestLastLocation(
									locationProvider, this, this);
							return true;
						}
						return super.onOptionsItemSelected(menuItem);
					} else {
						msg = this.getString(R.string.msg_no_location_service);
					}
				} else {
					msg = this.getString(R.string.menu_item_horizon_location)
							+ this.getString(R.string.msg_available_in_plus_version);
				}
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(menuItem);
			} else if (menuItemId == R.id.menu_item_horizon_address ) {
				if (!plusVersion) {
					Toast.makeText(this,
							this.getString(R.string.menu_item_horizon_address)
									+ this.getString(R.string.msg_available_in_plus_version),
							Toast.LENGTH_LONG).show();
					return super.onOptionsItemSelected(menuItem);
				}
				if (this.checkedViewIndex < 3) {
					this.lastStepSize = this.stepSize.get();
				}
				// This branch falls through to return true after showing the dialog.
				DataUtils.showAddressDialog(this, R.string.title_mock_location_dialog,
						this.locationAddress);
			} else {
				// Clicking an item that is already checked changes nothing.
				if (menuItem.isChecked()) {
					return super.onOptionsItemSelected(menuItem);
				}
				menuItem.setChecked(true);
				// A match in viewsMenu means a coordinate view was chosen; any other checkable
				// item here is a movement item.
				MenuItem item = viewsMenu.findItem(menuItemId);
				if (item != null) { // One of this viewsMenu items was clicked
					mTimeZone = TimeZone.getDefault();
					mDateFormat = DateUtils.getDateTimeFormat(mTimeZone);
					dateTimeText.setText(mDateFormat.format(actualDateMillis));
					// Switching to a non-horizon view restores the step size saved before the
					// horizon view was entered.
					stepSize.set(this.lastStepSize); // Set back
					stepSizeEdit.setText(String.valueOf(stepSize.get()));
					if (menuItemId == R.id.menu_item_ecliptic) {
						calculator = new EclipticCalculator(planets, 0,
								this.zoomMode, 0);
						checkedViewIndex = 0;
					} else if (menuItemId == R.id.menu_item_log_ecliptic) {
						calculator = new EclipticCalculator(planets, 0,
								this.zoomMode, 1);
						checkedViewIndex = 1;
					} else if (menuItemId == R.id.menu_item_equatorial) {
						checkedViewIndex = 2;
						calculator = new EquatorialCalculator(planets);
					} 
					// Restarts drawing with the new calculator; in step mode, this draws a single
					// frame.
					this.recalculate();
				} else { // movement item clicked
					// A direction change takes effect on the planets thread's next frame and does
					// not restart anything.
					if (menuItemId == R.id.menu_item_forward) {
						timeDirectionIndex = 0;
						timeDirection = 1;
					} else if (menuItemId == R.id.menu_item_backward) {
						timeDirectionIndex = 1;
						timeDirection = -1;
					} else if (menuItemId == R.id.menu_item_stepwise) {
						runMode = 2;
						// In step mode there is no thread; as the toast tells the user, further
						// steps are triggered from the surface view.
						stopThread();
						Toast.makeText(
							this,
							this.getString(R.string.msg_click_screen),
							Toast.LENGTH_LONG).show();
					} else if (menuItemId == R.id.menu_item_continuously) {
						runMode = 3;
						// startPlanets only creates a thread when none is running.
						this.startPlanets();
					} else {
						return super.onOptionsItemSelected(menuItem);
					}
				}
			}
		} else {
			// If the drawer is open, the click just closes it and returns false; otherwise the
			// toggle handles it.
			if (menuItemId == android.R.id.home) {// Home was clicked
				if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
					drawerLayout.closeDrawer(Gravity.LEFT);
					return false;
				}
				ActionBarDrawerToggle toggle = this.drawerToggle;
				Objects.requireNonNull(toggle);
				toggle.onOptionsItemSelected(menuItem);
				return true;
			}
			if (menuItem.getItemId() == R.id.menu_item_rise_transit_set) {
				if (!plusVersion) {
					Toast.makeText(this,
							this.getString(R.string.name_act_WelsaNoSet)
									+ this.getString(R.string.msg_available_in_plus_version),
							Toast.LENGTH_LONG).show();
					return super.onOptionsItemSelected(menuItem);
				}
				// The rise/transit/set activity receives the same observer and planet selection
				// used to build this view's system.
				Intent intent = new Intent();
				intent.setClass(this, WelsaNoSetActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				Bundle bundle = new Bundle();
				bundle.putInt("keyIndexObserver", this.observerIndex);
				bundle.putIntegerArrayList("keyIndicesSelectedPlanets",
						selectedPlanets);
				intent.putExtras(bundle);
				this.startActivity(intent);
			} else if (menuItem.getItemId() == R.id.menu_item_help ) {
				Intent intent = new Intent();
				intent.setClass(this, HelpView.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				this.startActivity(intent);
			} else {
				return super.onOptionsItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onPause() {
		// The thread is stopped whenever the activity pauses; nothing in this class restarts it
		// when the activity resumes.
		stopThread();
		super.onPause();
	}

	/*
	 * Syncs the toggle state (icon change) after onRestoreInstanceState has
	 * occurred.
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		this.drawerToggle.syncState();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		String msg;
		// An empty result array, which a cancelled request produces, is treated as denied.
		boolean permissionDenied = grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
		if (!permissionDenied) {
			LocationHelper.requestLastLocation(locationProvider, this, this);
			msg = this.getString(R.string.ACCESS_FINE_LOCATION_GRANTED);
		} else {
			msg = this.getString(R.string.CANNOT_USE_HORIZONT_LOCATION) +
					this.getString(R.string.ACCESS_FINE_LOCATION_DENIED);
		}
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The planet system is rebuilt from the settings fragment rather than from the Bundle,
		// because the planets are not saved.
		observerIndex = settingsFragment.observerIndex;
		selectedPlanets = settingsFragment.selectedPlanets;
		planets = PlanetCatalog.buildSystem(this, observerIndex, selectedPlanets);
		this.lastPlanet = planets[planets.length-1];
		checkedViewIndex = savedInstanceState.getInt("key_ind_checked_menu_item");
		timeDirectionIndex = savedInstanceState.getInt("key_ind_checked_time_dir");
		if (timeDirectionIndex == 0) {
			timeDirection = 1;
		} else {
			timeDirection = -1;
		}

		runMode = savedInstanceState.getInt("key_ind_checked_run_mode");
		actualDateMillis = savedInstanceState.getLong("key_actual_date_in_millis");
		mTimeZone = TimeZone.getTimeZone(savedInstanceState.getString("key_timezone_id"));
		mDateFormat = DateUtils.getDateTimeFormat(mTimeZone);
		stepSize.set(savedInstanceState.getDouble("key_step_size"));
		stepSizeEdit.setText(String.valueOf(stepSize.get()));
		lastStepSize = savedInstanceState.getDouble("key_last_step_size_not_horizont");
		latitude = savedInstanceState.getDouble("key_latitude_horizon");
		longitude = savedInstanceState.getDouble("key_longitude_horizont");
		locationAddress = savedInstanceState.getString("key_location_address");
		// The calculator is created only after planets, latitude and longitude have been restored,
		// because an Ephemeris takes all three.
		calculator = this.createCalculator(checkedViewIndex);
		// super.onRestoreInstanceState has already restored the view hierarchy, so this reads the
		// speed bar's restored progress.
		this.frameDelay = this.progressToDelay(speedBar);
		// Milliseconds since the reference epoch
		double difAtNow = actualDateMillis - DateUtils.EPOCH_2000_MILLIS;
		positions = computePositions(calculator, difAtNow / 8.64E07);
	}

	@Override
	public void onSaveInstanceState(Bundle state) { 
		// Every key written here must match the key read back in onRestoreInstanceState.
		state.putDouble("key_step_size", stepSize.get()); 
		state.putLong("key_actual_date_in_millis", actualDateMillis);
		state.putInt("key_ind_checked_menu_item", checkedViewIndex);
		state.putInt("key_ind_checked_time_dir", timeDirectionIndex);
		state.putInt("key_ind_checked_run_mode", runMode);
		state.putDouble("key_last_step_size_not_horizont", lastStepSize);
		state.putDouble("key_latitude_horizon", latitude);
		state.putDouble("key_longitude_horizont", longitude);
		state.putString("key_location_address", locationAddress);
		state.putString("key_timezone_id", mTimeZone.getID());

		super.onSaveInstanceState(state);
	}
	
	/*
	 * Prepares the surface view for the current calculator and starts the planets,
	 * either continuously in the planets thread or as a single step.
	 */
	@Override
	public void startPlanets() {
		// Recomputes the view's frame for the current calculator before drawing anything, so a
		// changed coordinate system starts from a clean view.
		MySurfaceView view = this.surfaceView;
		view.reset();
		view.lastFrame = null;
		SiteInfo viewCalculator = view.host.getCalculator();
		// The returned array holds left, right, top, bottom, x scale and y scale, in that order.
		double[] frame = viewCalculator.computeFrame(view.viewWidth, view.viewHeight);
		view.frameLeft = frame[0];
		view.frameRight = frame[1];
		view.frameTop = frame[2];
		view.frameBottom = frame[3];
		view.frameScaleX = frame[4];
		view.frameScaleY = frame[5];
		int viewType = viewCalculator.viewType;
		// The calculator's viewType selects the axis labels and is also passed to setFrame.
		view.xAxisLabel = SiteInfo.X_AXIS_LABELS[viewType];
		view.yAxisLabel = SiteInfo.Y_AXIS_LABELS[viewType];
		view.viewType = viewType;
		view.setFrame(viewType, view.viewWidth, view.viewHeight, view.frameLeft, view.frameRight,
				view.frameTop, view.frameBottom, view.frameScaleX, view.frameScaleY,
				view.xAxisLabel, view.yAxisLabel);
		String cause;
		// In continuous mode, at most one thread is started. In every other mode, the current
		// positions are drawn once without recomputing them.
		if (runMode == 3) {
			if (this.planetsThread == null) {
				this.planetsThread = new Thread(this, "PlanetsThread");
				planetsThread.start();
				cause = "continous";
			} else {
				cause = "already started";
			}
		} else {
			this.surfaceView.showPlanets(planets, positions);
			cause = "single steps";
		}
		Log.i("BoP-PlanetsView", "startPlanets: " + cause);
	}

    /**
     * Runs the planets continuously in the background.
     */
    @Override
    public void run() {
		Message msg;
		Log.i("BoP-PlanetsView", "run; Planets Thread was started");
        // stopThread clears this field only after join has returned, so in practice the loop ends
        // through the interrupt checks and the break statements below.
        while (this.planetsThread != null) {
        	// Frames are run in batches of 365; the time each batch takes is reported once at the
        	// end.
        	int nFrames = 365;
        	long tStart = System.currentTimeMillis();
        	boolean isRunning = true;
        	for (int i = 0; i < nFrames; i++) {
        		try {
                    // frameDelay is volatile and read before every frame, so a new speed-bar value
                    // applies from the next frame. An interrupt during the sleep ends the loop.
                    Thread.sleep(this.frameDelay);
				} catch (InterruptedException ie) {
        			isRunning = false;
        			break;
				}
				// Also catches an interrupt that arrives while a frame is being computed or drawn,
				// and clears the flag.
				if (Thread.interrupted()) {// interrupt flag for stopping the current thread was set
					isRunning = false;
					break;
				}
				double d = timeDirection*stepSize.get();
				// Each frame advances the positions by one signed step in days, so stepSize and
				// timeDirection can change between frames.
				positions = computePositions(calculator, d);
				// The lock is held while drawing and while queuing the date update, so each date
				// change corresponds to exactly one drawn frame.
				synchronized (threadLock) {
					// If the surface view reports that it could not draw, the thread ends.
					if (!surfaceView.showPlanets(planets, positions)) {
						isRunning = false;
						break;
					}
					// Publish the time progress to the UI Handler:
					msg = new Message();
					msg.what = 1;
					uiHandler.sendMessage(msg);
				}
			}
			if (!isRunning) {
				break;
			}
			long tEnd = System.currentTimeMillis();
			msg = new Message();
			msg.what = 2;
			// Elapsed milliseconds for the batch; at a 103 ms delay, this is at least 365*103 =
			// 37,595 ms.
			msg.obj = (tEnd - tStart);
			uiHandler.sendMessage(msg);
        }
		Log.i("BoP-PlanetsView", "++++run planets thread; PlanetsThread finished.");
    }
	
    /**
     * Updates frameDelay only when the user releases the thumb, so dragging alone does not change
     * the speed.
     */
    public final class SpeedBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// No Operation
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// No Operation
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			frameDelay = progressToDelay(seekBar);
		}
    }
	
}
