/*
 * Exercises WelsaNoSetActivity, which computes rise, transit and set times of a chosen body for an
 * observer and shows them as an HTML table, through its own widgets under Robolectric. start
 * builds the activity from observer and selected-planet extras. run types a start date, clicks
 * start, joins the worker thread and idles the main looper, then decompresses the stored result
 * for the regex helper minutes. The Documents provider serves the save and show pickers from files
 * in the cache directory, and answer feeds its URIs back as activity results. The cases cover
 * computed times, altitude choice, input checks, file round trips across recreation and stopping a
 * running calculation.
 */
package app.welsano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.R;

import data.DataUtils;

@RunWith(RobolectricTestRunner.class)
public class WelsaNoSetActivityTest {

	/**
	 * The intent carries the observer index and the list of selected planet indices; setup runs
	 * create, start and resume.
	 */
	static WelsaNoSetActivity start(int observer, Integer... planets) {
		Intent intent = new Intent();
		intent.putExtra("keyIndexObserver", observer);
		intent.putIntegerArrayListExtra("keyIndicesSelectedPlanets", new ArrayList<>(Arrays.asList(planets)));
		return Robolectric.buildActivity(WelsaNoSetActivity.class, intent).setup().get();
	}

	static String run(WelsaNoSetActivity activity, String startDate) throws Exception {
		activity.startDateInput.setText(startDate);
		activity.findViewById(R.id.btn_start_rise_set).performClick();
		// The worker is joined and then the main looper idled, so compressedResults is read only
		// after both the thread and any queued main-thread work have finished.
		activity.workerThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		return DataUtils.decompress(activity.compressedResults);
	}

	/* minutes after midnight of the n-th time of the given row label in the table */
	static int minutes(String html, String label, int n) {
		// Matches a row whose label cell equals label and whose next cell ends its date part with
		// a comma and an hh:mm time; the loop calls find n+1 times, so n counts from zero.
		// Example: a cell ending ", 05:13" gives 5*60+13 = 313.
		Matcher m = Pattern.compile("<td>" + label + "</td><td>[^<]*, (\\d\\d):(\\d\\d)").matcher(html);
		for (int i = 0; i <= n; i++) {
			// A failed find means the table has fewer than n+1 such rows; the message names the
			// label and n.
			assertTrue(label + n, m.find());
		}
		return Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
	}

	@Test
	public void sunOverMunich() throws Exception {
		// The header assertions below show that this observer and the first selected body give the
		// Sun seen from Earth.
		WelsaNoSetActivity activity = start(3, 0, 5);
		String html = run(activity, "06/21/2026, 00:00");
		// Splitting yields one more piece than there are Transit cells, hence the minus one; five
		// rows agree with the count field's default of 5 seen in inputFieldsRefuseBadValues.
		assertEquals(5, html.split("<td>Transit</td>").length - 1);
		// Times are compared with a five-minute tolerance.
		assertEquals(5 * 60 + 13, minutes(html, "Rise", 0), 5);
		assertEquals(21 * 60 + 17, minutes(html, "Set", 0), 5);
		assertTrue(html.contains("Observer: Earth<br/>"));
		assertTrue(html.contains("Planet: Sun</p>"));
		html = run(activity, "12/21/2026, 00:00");
		assertEquals(8 * 60 + 1, minutes(html, "Rise", 0), 5);
		assertEquals(16 * 60 + 22, minutes(html, "Set", 0), 5);
		// near the March equinox the Sun's hour angle east of Munich still lies in [0, 2 pi)
		WelsaNoCalculator calculator = new WelsaNoCalculator(activity, activity.timeZone,
				activity.riseSetCalculator, activity.planetInfos[0]);
		// 271 days of 86400000 ms before the start date.
		long march = activity.startDateMillis - 271 * 86400000L;
		// Steps of 300000 ms, five minutes, give 288 samples over one day, so the bound is checked
		// at every hour of the day.
		for (long t = march; t < march + 86400000L; t += 300000L) {
			double angle = calculator.computeAngles(t)[0];
			assertTrue(angle + "", angle >= 0.0 && angle < 2 * Math.PI);
		}
	}

	@Test
	public void jupiterAndTheHorizonAltitude() throws Exception {
		WelsaNoSetActivity activity = start(3, 0, 5);
		// Position 1 picks the second selected body, which the header check confirms is Jupiter;
		// altitude position 0 is the first horizon choice.
		activity.planetSpinner.setSelection(1);
		activity.altitudeSpinner.setSelection(0);
		String html = run(activity, "06/21/2026, 00:00");
		assertTrue(html.contains("Planet: Jupiter</p>"));
		// Jupiter stands near declination +22 in mid 2026: transit altitude near 64 degrees
		Matcher altitude = Pattern.compile("Altitude</td><td class=\"nowrap\"> ([\\d.]+)&deg;").matcher(html);
		assertTrue(altitude.find());
		assertEquals(64.0, Double.parseDouble(altitude.group(1)), 4.0);
		// The second Rise and Set rows are compared in both runs, so each pair refers to the same
		// row of the table.
		int rise = minutes(html, "Rise", 1), set = minutes(html, "Set", 1);
		activity.altitudeSpinner.setSelection(3);
		html = run(activity, "06/21/2026, 00:00");
		// a lower horizon: rises earlier and sets later
		assertTrue(minutes(html, "Rise", 1) < rise);
		assertTrue(minutes(html, "Set", 1) > set);
	}

	@Test
	public void inputFieldsRefuseBadValues() {
		WelsaNoSetActivity activity = start(3, 0);
		// Each bad count must reset the field to 5 and show the named message, whose id is looked
		// up by name at run time; 4 and 367 both fall outside the accepted range.
		String[][] cases = {{"", "msg_no_transits_empty"}, {"abc", "msg_no_transits_no_number"},
				{"4", "msg_no_transits_intervall"}, {"367", "msg_no_transits_intervall"}};
		for (String[] c : cases) {
			activity.transitCountInput.setText(c[0]);
			activity.transitCountInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
			assertEquals("5", activity.transitCountInput.getText().toString());
			assertEquals(activity.getString(activity.getResources().getIdentifier(c[1], "string", "com.cyvatix")),
					ShadowToast.getTextOfLatestToast());
		}
		activity.transitCountInput.setText("7");
		activity.transitCountInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A valid count is stored in transitCount when Done is pressed.
		assertEquals(7, activity.transitCount);
		String date = activity.startDateInput.getText().toString();
		activity.startDateInput.setText("");
		activity.startDateInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.msg_start_date_empty), ShadowToast.getTextOfLatestToast());
		activity.startDateInput.setText("no date");
		activity.startDateInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(activity.getString(R.string.msg_start_date_not_valid), ShadowToast.getTextOfLatestToast());
		// Neither rejected date replaced the text that was there before.
		assertEquals(date, activity.startDateInput.getText().toString());
	}

	/* a document provider standing in for the system's document picker target */
	public static class Documents extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row whose _display_name is the URI's last path segment, whatever projection or
			// selection is asked.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name"});
			cursor.addRow(new Object[] {uri.getLastPathSegment()});
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment is resolved against the cache directory, and the caller's mode
			// string becomes the open flags, so the same file backs both saving and showing.
			File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
		}

		@Override
		public String getType(Uri uri) {
			return "text/html";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Clicks a button that starts a document picker, takes the intent it started for result and
	 * answers it: a null document answers RESULT_CANCELED with no data, otherwise RESULT_OK
	 * carries the URI.
	 */
	static void answer(WelsaNoSetActivity activity, int button, Uri document) {
		activity.findViewById(button).performClick();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				document == null ? null : new Intent().setData(document));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void saveShowRecreateAndClose() throws Exception {
		// Registers Documents under the docs.test authority used by the content URIs below.
		Robolectric.setupContentProvider(Documents.class, "docs.test");
		ActivityController<WelsaNoSetActivity> controller = Robolectric.buildActivity(WelsaNoSetActivity.class,
				new Intent().putExtra("keyIndexObserver", 3).putIntegerArrayListExtra("keyIndicesSelectedPlanets",
						new ArrayList<>(Arrays.asList(0)))).setup();
		WelsaNoSetActivity activity = controller.get();
		String html = run(activity, "06/21/2026, 00:00");
		// The saved file must hold exactly the HTML that run returned, and the toast names the
		// file.
		answer(activity, R.id.btn_save, Uri.parse("content://docs.test/rise-set.html"));
		assertEquals(activity.getString(R.string.msg_data_saved) + "rise-set.html", ShadowToast.getTextOfLatestToast());
		assertEquals(html, new String(Files.readAllBytes(
				new File(activity.getCacheDir(), "rise-set.html").toPath()), StandardCharsets.UTF_8));
		// A cancelled picker gives the not-saved toast.
		answer(activity, R.id.btn_save, null);
		assertEquals(activity.getString(R.string.msg_data_not_saved), ShadowToast.getTextOfLatestToast());

		// The show action loads this file, so its raw text replaces the computed table as the
		// result.
		Files.write(new File(activity.getCacheDir(), "other.html").toPath(), "<p>saved</p>".getBytes(StandardCharsets.UTF_8));
		answer(activity, R.id.btn_show_file, Uri.parse("content://docs.test/other.html"));
		assertEquals("<p>saved</p>", DataUtils.decompress(activity.compressedResults));

		// recreate destroys the activity and builds a new instance from its saved state; the
		// loaded text, the enabled results button and the results page of the switcher must all
		// carry over.
		activity = controller.recreate().get();
		assertEquals("<p>saved</p>", DataUtils.decompress(activity.compressedResults));
		assertTrue(activity.resultsButton.isEnabled());
		assertSame(activity.resultsLayout, activity.viewSwitcher.getCurrentView());

		// The parameters button switches back to the parameter page; the close button finishes the
		// activity.
		activity.findViewById(R.id.btn_parameters).performClick();
		assertSame(activity.paramsLayout, activity.viewSwitcher.getCurrentView());
		activity.findViewById(R.id.btn_close_rise_set).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void stopInterruptsTheCalculation() throws Exception {
		ActivityController<WelsaNoSetActivity> controller = Robolectric.buildActivity(WelsaNoSetActivity.class,
				new Intent().putExtra("keyIndexObserver", 3).putIntegerArrayListExtra("keyIndicesSelectedPlanets",
						new ArrayList<>(Arrays.asList(0)))).setup();
		WelsaNoSetActivity activity = controller.get();
		// A large count makes it likely the worker is still running when the activity is stopped.
		activity.transitCountInput.setText("366");
		activity.findViewById(R.id.btn_start_rise_set).performClick();
		// Kept in a local so the same thread can be joined after the lifecycle calls.
		Thread worker = activity.workerThread;
		controller.pause().stop();
		// Stopping while the worker runs must show the interrupted toast and, once the thread
		// ends, leave no result stored.
		assertEquals(activity.getString(R.string.msg_thread_rise_set_interrupted), ShadowToast.getTextOfLatestToast());
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, activity.compressedResults);
		// The home item is handled, returning true, and finishes the activity.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}
}
