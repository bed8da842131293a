package com.cyvatix.lib.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvatix.R;
import com.cyvatix.lib.guihelper.IEditListener;
import com.cyvatix.lib.guihelper.MyEditText;

import adapters.PlanetListAdapter;

import app.location.AddressDialogCallback;
import app.location.SettingsItemClickListener;

import gui.GuiUtils;

import planets.util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Class for Settings.
 */
public class FragmSettings extends Fragment implements
		AdapterView.OnItemSelectedListener,  IEditListener, View.OnFocusChangeListener {

	/**
	 * Default selection on a first start, as list positions. In the planetIcons order these are
	 * sun, venus, mars, jupiter and saturn.
	 */
	public final static List<Integer> defaultPlanets = Arrays.asList(0, 2, 4, 5, 6);

	/**
	 * Ten entries; the list rows use the same positions. Position 3, earth, is the default
	 * observer.
	 */
	public static final int[] planetIcons = new int[] {
			R.drawable.sun,
			R.drawable.mercury,
			R.drawable.venus,
			R.drawable.earth,
			R.drawable.mars,
			R.drawable.jupiter,
			R.drawable.saturn,
			R.drawable.uranus,
			R.drawable.neptune,
			R.drawable.pluto
	};

	public MyEditText startDateField;
	public TextView timeZoneView;

	public ArrayList<Integer> selectedPlanets;
	public long startTime;
	public Context context;
	/** position of selected observer */
	public int observerIndex = 3;
	public ListView planetsList;
	public PlanetListAdapter planetsAdapter;
	public Button readyButton;
	public Spinner observerSpinner;
	public AddressDialogCallback listener;
	public boolean changed;

	/**
	 * Listens to event when Select planets changed and Ready was clicked.
	 */
	public class ReadyClickListener implements View.OnClickListener {
		@Override
		public void onClick(final View v) {
			if (v.getId() == R.id.btn_settings_ready) {
				// changed is set only by a parsed date edit or a new observer. Without a change,
				// Ready just dismisses.
				if (changed) {
					changed = false;
					// collect the checked planets
					selectedPlanets = getCheckedPlanets(planetsList);

					listener.onAddressResult(false, startTime, observerIndex, selectedPlanets);
				} else {
					listener.onDismissed();
				}
			}
		}
	}


	/**
	 * Required views are looked up in turn, and i keeps the id of the first one missing, which
	 * names it in the exception below.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		listener = (AddressDialogCallback) getActivity();
		final View rootView = inflater.inflate(R.layout.fragm_settings, container, false);

		ListView listPlanets = null;
		MyEditText startDate = null;
		Spinner selectObserver = null;
		TextView timeZone = null;

		int i = R.id.planets_list;
		listPlanets = (ListView) GuiUtils.findChildViewById(rootView, i);
		if (listPlanets != null) {
			i = R.id.planets_start_date;
			startDate = (MyEditText) GuiUtils.findChildViewById(rootView, i);
			if (startDate != null) {
				i = R.id.select_observer;
				selectObserver = (Spinner) GuiUtils.findChildViewById(rootView, i);
				if (selectObserver != null) {
					i = R.id.time_zone;
					timeZone = (TextView) GuiUtils.findChildViewById(rootView, i);
					if (timeZone != null) {
						final LinearLayout layout = (LinearLayout) rootView;
						context = requireContext();
						observerSpinner = selectObserver;
						Context context = Objects.requireNonNull(this.context);
						ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
							context, R.array.planet_names,  R.layout.spinner_item);
						// Specify the layout to use when the list of choices appears
						// Apply the adapter to the spinner
						adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
						observerSpinner.setAdapter(adapter);

						// select bitmap-option for preferred ARGB_8888 color mode
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						// A sample size of 4 decodes each icon at a quarter of its width and
						// height, which is 1/16 of the pixels.
						options.inSampleSize = 4;
						// create array of Bitmaps
						Bitmap[] resBitmap = new Bitmap[planetIcons.length];
						// Bitmap are heavy memory consumers
						// Handle OutOfMemoryError
						try {
							// instantiating planetIcons.length bitmap objects
							for (int j = 0; j < resBitmap.length; j++) {
								resBitmap[j] = BitmapFactory.decodeResource(getResources(), planetIcons[j], options);
							}
						} catch (OutOfMemoryError error) {
							// After an OutOfMemoryError the remaining entries stay null, and the
							// adapter gets a partly filled array.
							Log.e("Planets-Settings", "Creating bitmaps: " + error.getMessage());
						}
						planetsList = listPlanets;
						String[] planetNames = getResources().getStringArray(R.array.planet_names);
						planetsAdapter = new PlanetListAdapter(this.context, R.layout.list_item,
							R.id.item_checkedTextView, planetNames, R.id.planet_icon,
							resBitmap);

						planetsList.setItemsCanFocus(true);
						planetsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
						planetsList.setAdapter(planetsAdapter);
						// set all items of the passed ListView
						// to unchecked
						ListView listView = planetsList;
						// All rows start unchecked, so only the restored or default selection ends
						// up checked.
						final int listSize = listView.getCount();
						for(int idx = 0; idx < listSize; idx++) {
							listView.setItemChecked(idx, false);
						}

						startDateField = startDate;
						timeZoneView = timeZone;

						observerSpinner.setOnItemSelectedListener(this);
						planetsList.setOnItemClickListener(
								new SettingsItemClickListener(this));

						startDateField.setOnEditListener(this);
						startDateField.setOnFocusChangeListener(this);

						// This value is replaced by the defaults below on a first start and by the
						// saved list in onViewStateRestored when restoring.
						selectedPlanets = getCheckedPlanets(planetsList);

						// set state of views when the first time started
						if (savedInstanceState == null) {
							observerSpinner.setSelected(false);
							observerIndex = 3;
							// false disables the selection animation. Index 3 must match the
							// initial observerIndex so onItemSelected sees no change.
							observerSpinner.setSelection(observerIndex, false);

							selectedPlanets = new ArrayList<>();
							selectedPlanets.addAll(defaultPlanets);
							restoreSelection(planetsList, selectedPlanets);

							Date date = new Date();
							// startTime is in epoch milliseconds and is shown in the device's
							// default time zone.
							startTime = new Date().getTime();
							// get time zone of device settings
							TimeZone tz = TimeZone.getDefault();
							// displays the time zone
							String timeZoneText = DateUtils.getTimeZoneDisplayName(tz, date);
							timeZoneView.setText(timeZoneText);
							// displays the start date/time
							DateFormat df = DateUtils.getDateTimeFormat(tz);
							String startDateText = df.format(startTime);
							startDateField.setText(startDateText);
							// register the listener again after setting the default selection
							observerSpinner.setOnItemSelectedListener(this);
						}

						return layout;
					}
				}
			}
		}
		String resourceName = rootView.getResources().getResourceName(i);

		throw new NullPointerException("Missing required view with ID: "
				+ resourceName);
	}

	/**
	 * Only the observer and the planet list are saved. The start date is read back from the text
	 * field in onViewStateRestored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("key_index_observer", observerIndex);
		outState.putIntegerArrayList("key_selected_planets", selectedPlanets);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LayoutInflater inflater = getLayoutInflater();
		// The Ready button lives in the list footer, so the list must already be set up in
		// onCreateView before this runs.
		final View footer = inflater.inflate(R.layout.selector_list_footer, null, false);
		int i = R.id.btn_settings_ready;
		Button btnReady = (Button) GuiUtils.findChildViewById(footer, i);
		if (btnReady != null) {
			planetsList.addFooterView((LinearLayout) footer);
			readyButton = btnReady;
			readyButton.setOnClickListener(new ReadyClickListener());

			// get focus on readyButton to remove focus from other views
			readyButton.requestFocus();

			// post initial settings on first launch
			if (savedInstanceState == null) {
				// The default settings are reported once, with true, on a first start only. A
				// restored fragment reports nothing here.
				listener.onAddressResult(true, startTime, observerIndex, selectedPlanets);
			}
			// if saveInstance != null => resume from caught state
		} else {
			String resourceName = footer.getResources().getResourceName(i);
			throw new NullPointerException("Missing required view with ID: "
					+ resourceName);
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// restore saved instance
		if (savedInstanceState != null) {
			// restore previous state
			observerIndex = savedInstanceState.getInt("key_index_observer");
			selectedPlanets = savedInstanceState.getIntegerArrayList("key_selected_planets");

			restoreSelection(planetsList, Objects.requireNonNull(selectedPlanets));
			observerSpinner.setSelection(observerIndex);
			// Observer is always selected
			planetsList.setItemChecked(observerIndex, false);
			planetsAdapter.observerPosition = observerIndex;

			changed = false;
			// parse the start date string from the restored text field
			Editable date = startDateField.getText();

			String dateStr = Objects.requireNonNull(date).toString();
			try {
				// If parsing fails, startTime falls back to the current time, the field is
				// rewritten and the exception message is shown.
				startTime = DateUtils.parseStartDate(context, TimeZone.getDefault(), dateStr);
			} catch (Exception e) {
				/* restore date from current time */
				startTime = new Date().getTime();
				DateFormat df = DateUtils.getDateTimeFormat(TimeZone.getDefault());
				String startDateText = df.format(startTime);
				startDateField.setText(startDateText);

				Context context = FragmSettings.this.context;
				String msg = e.getMessage();
				int duration = Toast.LENGTH_LONG;
				Toast.makeText(context, msg, duration).show();
			}
		}
	}

	@Override
	public void onEditFinished(final EditText editText, boolean hasFocus) {
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		Objects.requireNonNull(imm);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}

		// check if user changes date and time
		if (hasFocus) {
			// The hasFocus flag gates parsing, and the text is trimmed before it is parsed.
			String dateStr = editText.getText().toString().trim();
			try {
				TimeZone tz = TimeZone.getDefault();
				// parse and format the start date the user gave as input
				startTime = DateUtils.parseStartDate(context, TimeZone.getDefault(), dateStr);
				DateFormat df = DateUtils.getDateTimeFormat(tz);
				String startDateText = df.format(startTime);
				startDateField.setText(startDateText);
				// format text display of time zone
				Date date = new Date(startTime);
				String timeZoneText =
						DateUtils.getTimeZoneDisplayName(TimeZone.getDefault(), date);
				timeZoneView.setText(timeZoneText);
				// Only a date that parses marks the settings as changed.
				changed = true;
			} catch (Exception e) {
				// reset data field to last saved startTime
				DateFormat df = DateUtils.getDateTimeFormat(TimeZone.getDefault());
				String defStartDateText = df.format(startTime);
				// If parsing fails, the field reverts to the last accepted startTime, which stays
				// as it was.
				editText.setText(defStartDateText);

				Context context = FragmSettings.this.context;
				String msg = e.getMessage();
				int duration = Toast.LENGTH_LONG;
				Toast.makeText(context, msg, duration).show();
			}
		}
		// move focus away from the text field
		readyButton.requestFocus();
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			Objects.requireNonNull(imm);
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Choosing the current observer again changes nothing. Otherwise the old observer row is
		// checked back into the selection and the new one is unchecked.
		if (observerIndex != position) {
			// check newly selected observer ...
			planetsList.setItemChecked(observerIndex, true);
			// ... store the new position ...
			observerIndex = position;
			// ... and uncheck Observer
			planetsList.setItemChecked(observerIndex, false);
			planetsAdapter.observerPosition = observerIndex;

			changed = true;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Restores the previous selected state of planets
	 * @param listView
	 * view to control settings
	 * @param selected
	 * original planets selection
	 */
	public final void restoreSelection(ListView listView, ArrayList<Integer> selected) {
		// Every entry must be a valid row index of the list.
		final int length = selected.size();
		for (int i = 0; i < length; i++) {
			int planet = selected.get(i);
			listView.setItemChecked(planet, true);
		}
		// Observer is always selected
		listView.setItemChecked(observerIndex, false);
		planetsAdapter.observerPosition = observerIndex;
	}

	/**
	 * returns the checked positions of the ListViews items
	 * @return positions of checked items, stored as ArrayList
	 */
	public final ArrayList<Integer> getCheckedPlanets(ListView listView) {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		int counter = checked.size();
		ArrayList<Integer> selectedPlanets = new ArrayList<>();
		for (int i = 0; i < counter; i++) {
			if (checked.valueAt(i)) {
				selectedPlanets.add(checked.keyAt(i));
			}
		}
		selectedPlanets.trimToSize();
		return selectedPlanets;
	}
}
