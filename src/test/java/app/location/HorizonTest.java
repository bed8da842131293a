/*
 * Drives the location features of PlanetsView's horizon view and the site choice of
 * WelsaNoSetActivity under Robolectric, checking the resulting coordinates, time zone, date text
 * and toasts. Before each test a local GeoServer answering from a CSV of places is started, and
 * the geocoder loader's static base URL is pointed at its port, so address lookups go to that
 * server. Address cases open the dialog, then answer types the text, clicks a button and polls
 * until the lookup settles. Location cases swap the fused location client for a proxy returning a
 * fixed fix.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cyvatix.R;
import com.cyvatix.lib.gui.PlanetsView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.geo.GeoCoderLoader;
import app.welsano.WelsaNoSetActivity;
import calculations.Ephemeris;
import geocoder.GeoServer;

@RunWith(RobolectricTestRunner.class)
public class HorizonTest {
	/**
	 * Rebuilt before every test and stopped after it; its port is only known once it has been
	 * constructed.
	 */
	GeoServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take any free port, which port() then reports.
		server = new GeoServer(Path.of("stubs/geocoder/places.csv"), 0);
		// The field is static and so outlives the test; it must be set before any dialog sends a
		// request.
		GeoCoderLoader.baseUrl = "http://127.0.0.1:" + server.port() + "/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Starts PlanetsView with the plus-version extra set to true and made visible; idling the main
	 * looper runs work posted during setup before the caller inspects views or menus.
	 */
	static PlanetsView startPlus() {
		Intent intent = new Intent().putExtra("keyBopPlusVersion", true);
		PlanetsView view = Robolectric.buildActivity(PlanetsView.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/**
	 * Yields null once no fragment carries the address_dialog tag, which the tests read as the
	 * dialog having closed.
	 */
	static DialogFragment dialog(FragmentActivity activity) {
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("address_dialog");
	}

	/* types the address into the open dialog, presses the button and waits for the dialog's answer */
	static void answer(FragmentActivity activity, String address, int button) throws Exception {
		// The instance is fetched once, so the loop below tests both that some dialog is still
		// attached and that this instance has no request pending.
		DialogFragment dialog = dialog(activity);
		((EditText) dialog.requireDialog().findViewById(R.id.dialog_edittext)).setText(address);
		dialog.requireDialog().findViewById(button).performClick();
		// At most 250 rounds of 20 ms, about five seconds, with the main looper idled each round
		// so results posted back from the lookup are delivered; the loop ends early when the
		// dialog is gone or geocodeRequest is null.
		for (int i = 0; i < 250 && dialog(activity) != null && ((LocationAddressDialog) dialog).geocodeRequest != null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// A final idle runs what was posted after the request cleared, such as the toast or the
		// dismissal.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void horizonByAddress() throws Exception {
		PlanetsView view = startPlus();
		// Calls the menu handler directly; the idle lets the dialog's fragment transaction commit
		// so dialog() can find it.
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_address));
		shadowOf(Looper.getMainLooper()).idle();
		EditText field = dialog(view).requireDialog().findViewById(R.id.dialog_edittext);
		assertEquals(view.getString(R.string.default_horizon_address), field.getText().toString());
		// an IME action other than Done comes without a key event
		field.onEditorAction(EditorInfo.IME_ACTION_NEXT);

		// A place the server knows: the dialog must close, an Ephemeris calculator must be in use,
		// and the coordinates and zone of that row must be applied.
		answer(view, "Pariser Platz 1, Berlin", R.id.btn_ok);
		assertNull(dialog(view));
		assertTrue(view.calculator instanceof Ephemeris);
		assertEquals(52.516275, view.latitude, 1e-6);
		assertEquals(13.377704, view.longitude, 1e-6);
		assertEquals("Europe/Berlin", view.mTimeZone.getID());
		// Equal to a fresh format of actualDateMillis, so the date text was redrawn after the
		// change.
		assertEquals(view.mDateFormat.format(view.actualDateMillis), view.dateTimeText.getText().toString());
		// The toast carries the address as the server formatted it, which differs from the typed
		// text.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(
				view.getString(R.string.msg_detected_address) + "Pariser Platz 1, 10117 Berlin, DE"));

		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_address));
		shadowOf(Looper.getMainLooper()).idle();
		// a second OK before the first answer searches the new address
		((EditText) dialog(view).requireDialog().findViewById(R.id.dialog_edittext)).setText("Marienplatz");
		// This first lookup is overtaken by the click inside answer; only the address typed second
		// may end up applied, as the latitude and zone asserted below show.
		dialog(view).requireDialog().findViewById(R.id.btn_ok).performClick();
		answer(view, "Trafalgar Square London", R.id.btn_ok);
		assertEquals(51.508039, view.latitude, 1e-6);
		assertEquals("Europe/London", view.mTimeZone.getID());
		// GMT in the date text shows the formatter now uses the new zone.
		assertTrue(view.dateTimeText.getText().toString().contains("GMT"));

		// blank, unknown and cancelled answers change nothing; a blank one closes the dialog
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_address));
		shadowOf(Looper.getMainLooper()).idle();
		// A blank answer is refused with the not-empty toast and, unlike an unknown place, also
		// closes the dialog.
		answer(view, "   ", R.id.btn_ok);
		assertEquals(view.getString(R.string.msg_location_address_not_empty), ShadowToast.getTextOfLatestToast());
		assertNull(dialog(view));
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_address));
		shadowOf(Looper.getMainLooper()).idle();
		// An address with no row on the server leaves the dialog open for another try.
		answer(view, "Atlantis 7", R.id.btn_ok);
		assertTrue(dialog(view) != null);
		// The close button drops the typed text; the latitude kept from the earlier lookup shows
		// no search ran.
		answer(view, "Marienplatz", R.id.btn_close);
		assertNull(dialog(view));
		assertEquals(51.508039, view.latitude, 1e-6);
	}

	@Test
	public void horizonByLocation() {
		PlanetsView view = startPlus();
		// The permission is granted first, so the menu path is not held up by a permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location("fused");
		here.setLatitude(-33.8568);
		here.setLongitude(151.2153);
		// The dynamic proxy implements the client interface: getLastLocation returns an already
		// completed task holding the fixed fix, and every other method returns null.
		view.locationProvider = (FusedLocationProviderClient) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
				(proxy, method, args) -> method.getName().equals("getLastLocation") ? Tasks.forResult(here) : null);
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_location));
		// Before the activity result below, selecting the item only shows the no-location-service
		// toast.
		assertEquals(view.getString(R.string.msg_no_location_service), ShadowToast.getTextOfLatestToast());
		// the host answers the location settings resolution with OK
		view.onActivityResult(1, Activity.RESULT_OK, null);
		// After that result the same item reaches the proxy, and the idle delivers the completed
		// task's result.
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(R.id.menu_item_horizon_location));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-33.8568, view.latitude, 1e-9);
		assertEquals(151.2153, view.longitude, 1e-9);
		assertTrue(view.calculator instanceof Ephemeris);
		// A denial (-1 is PackageManager.PERMISSION_DENIED) for request code 0 must show the
		// cannot-use message joined with the denial reason.
		view.onRequestPermissionsResult(0, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
		assertEquals(view.getString(R.string.CANNOT_USE_HORIZONT_LOCATION) + view.getString(R.string.ACCESS_FINE_LOCATION_DENIED),
				ShadowToast.getTextOfLatestToast());
		// A null location is reported with a toast rather than applied.
		view.onLocationReceived(null);
		assertEquals(view.getString(R.string.msg_location_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void riseSetSiteByAddressAndLocation() throws Exception {
		// The address radio opens the same address dialog, so answer drives it here as well.
		Intent intent = new Intent().putExtra("keyIndexObserver", 3)
				.putIntegerArrayListExtra("keyIndicesSelectedPlanets", new java.util.ArrayList<>(java.util.List.of(0)));
		WelsaNoSetActivity activity = Robolectric.buildActivity(WelsaNoSetActivity.class, intent).setup().get();
		activity.byAddressRadio.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		answer(activity, "350 Fifth Avenue New York", R.id.btn_ok);
		assertEquals(40.748817, activity.latitude, 1e-6);
		// The longitude field shows four decimals with its sign.
		assertEquals("-73.9854", activity.longitudeView.getText().toString());
		assertEquals("America/New_York", activity.timeZone.getID());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location("fused");
		here.setLatitude(10.5);
		here.setLongitude(20.25);
		// This activity keeps its client in geoLocator, stubbed the same way as in PlanetsView.
		activity.geoLocator = (FusedLocationProviderClient) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {FusedLocationProviderClient.class},
				(proxy, method, args) -> method.getName().equals("getLastLocation") ? Tasks.forResult(here) : null);
		activity.byLocationRadio.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10.5000", activity.latitudeView.getText().toString());
		// The location path leaves the JVM default zone, unlike the address path, which takes the
		// zone of the place.
		assertEquals(java.util.TimeZone.getDefault(), activity.timeZone);
	}
}
