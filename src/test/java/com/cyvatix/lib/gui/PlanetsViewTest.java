/*
 * Drives the planets activity under Robolectric through its menu, surface view, step-size field
 * and settings fragment, and checks the outcome by reading the activity's fields. Tests start it,
 * give the surface an 800 by 600 layout so a frame is drawn into drawnPositions, and then act.
 * Both start and select idle the main looper so that posted work has run before any assertion.
 */
package com.cyvatix.lib.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.cyvatix.R;

import calculations.EquatorialCalculator;
import com.cyvatix.lib.fragments.FragmSettings;

@RunWith(RobolectricTestRunner.class)
public class PlanetsViewTest {

	/**
	 * Builds, starts, resumes and shows the activity; only a true plus puts the keyBopPlusVersion
	 * flag in the intent, and each test here passes false.
	 */
	static ActivityController<PlanetsView> start(boolean plus) {
		Intent intent = new Intent();
		intent.putExtra(plus ? "keyBopPlusVersion" : null, true);
		ActivityController<PlanetsView> controller = Robolectric.buildActivity(PlanetsView.class, intent)
				.setup().visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	static void select(PlanetsView view, int itemId) {
		// Calls the menu handler directly with the item the shadow recorded, with no real tap.
		view.onOptionsItemSelected(shadowOf(view).getOptionsMenu().findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void opensWithTheDrawersDefaultsAndDrawsFiveBodies() {
		PlanetsView view = start(false).get();
		// There are six planets for five selected bodies; settingsRebuildTheSystem shows that the
		// extra entry is the observer's, placed last.
		assertEquals(3, view.observerIndex);
		assertEquals(Arrays.asList(0, 2, 4, 5, 6), view.selectedPlanets);
		assertEquals(6, view.planets.length);
		assertEquals(view.mDateFormat.format(view.actualDateMillis), view.dateTimeText.getText().toString());
		view.surfaceView.layout(0, 0, 800, 600);
		assertEquals(5, view.surfaceView.drawnPositions.size());
	}

	@Test
	public void stepwiseTapAdvancesAndBackwardReturns() {
		PlanetsView view = start(false).get();
		view.surfaceView.layout(0, 0, 800, 600);
		long before = view.actualDateMillis;
		float[] firstPosition = view.surfaceView.drawnPositions.get(3);
		view.surfaceView.performClick();
		// One tap adds the default step of two days, 2 × 86,400,000 = 172,800,000 ms, rewrites the
		// date label and moves entry 3.
		assertEquals(before + 2 * 86_400_000L, view.actualDateMillis);
		assertEquals(view.mDateFormat.format(view.actualDateMillis), view.dateTimeText.getText().toString());
		assertNotEquals(firstPosition[0], view.surfaceView.drawnPositions.get(3)[0], 1e-3);
		// In backward mode the same tap subtracts the step, returning exactly to the start.
		select(view, R.id.menu_item_backward);
		view.surfaceView.performClick();
		assertEquals(before, view.actualDateMillis);
	}

	@Test
	public void stepSizeIsTakenOrRefused() {
		PlanetsView view = start(false).get();
		view.stepSizeEdit.setText("0.5");
		view.stepSizeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(0.5, view.stepSize.get(), 0.0);
		// Empty, zero and non-numeric text are each refused: stepSize stays 0.5 and the field
		// shows the last accepted value again.
		for (String bad : new String[] {"", "0", "abc"}) {
			view.stepSizeEdit.setText(bad);
			view.stepSizeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0.5, view.stepSize.get(), 0.0);
			assertEquals("0.5", view.stepSizeEdit.getText().toString());
		}
		assertEquals(view.getString(R.string.txt_stepsize_not_valid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewsChangeTheDrawnPositions() {
		PlanetsView view = start(false).get();
		view.surfaceView.layout(0, 0, 800, 600);
		float logX = view.surfaceView.drawnPositions.get(4)[0];
		// Each view switch replaces or changes the calculator and redraws without a new layout,
		// moving entry 4 by more than 1.0.
		select(view, R.id.menu_item_equatorial);
		assertTrue(view.calculator instanceof EquatorialCalculator);
		float equatorialX = view.surfaceView.drawnPositions.get(4)[0];
		assertNotEquals(logX, equatorialX, 1.0);
		select(view, R.id.menu_item_ecliptic);
		assertEquals(0, view.calculator.viewType);
		assertNotEquals(equatorialX, view.surfaceView.drawnPositions.get(4)[0], 1.0);
	}

	@Test
	public void plusItemsNeedPlus() {
		PlanetsView view = start(false).get();
		// Without the plus flag these items only show a toast, and the rise-transit-set message is
		// exactly the activity name followed by the plus notice; help still starts HelpView.
		select(view, R.id.menu_item_horizon_address);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(view.getString(R.string.msg_available_in_plus_version)));
		select(view, R.id.menu_item_rise_transit_set);
		assertEquals(view.getString(R.string.name_act_WelsaNoSet) + view.getString(R.string.msg_available_in_plus_version),
				ShadowToast.getTextOfLatestToast());
		select(view, R.id.menu_item_help);
		assertEquals(HelpView.class.getName(),
				shadowOf(view).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void continuouslyRunsUntilStepwiseOrPauseAndAgainWhenShown() throws Exception {
		ActivityController<PlanetsView> controller = start(false);
		PlanetsView view = controller.get();
		view.surfaceView.layout(0, 0, 800, 600);
		// Calling setProgress from code does not fire onStopTrackingTouch, so the listener is
		// called by hand; at the maximum the frame delay becomes 5.
		view.speedBar.setProgress(view.speedBar.getMax());
		view.new SpeedBarListener().onStopTrackingTouch(view.speedBar);
		assertEquals(5L, view.frameDelay);
		long before = view.actualDateMillis;
		select(view, R.id.menu_item_continuously);
		// The thread runs in wall time during the sleep; idling then delivers what it posted, so
		// the clock has advanced.
		assertTrue(view.planetsThread != null);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.actualDateMillis > before);
		// Stepwise drops the thread, and a further idle must leave the clock unchanged.
		select(view, R.id.menu_item_stepwise);
		assertEquals(null, view.planetsThread);
		long stopped = view.actualDateMillis;
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(stopped, view.actualDateMillis);
		select(view, R.id.menu_item_continuously);
		controller.pause();
		assertEquals(null, view.planetsThread);
		// another screen covered the planets view; its window hides and shows again, as the host does
		controller.stop();
		view.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
		controller.restart().resume();
		view.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Showing the window again must start a new thread that advances the clock.
		assertTrue(view.planetsThread != null);
		long shown = view.actualDateMillis;
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.actualDateMillis > shown);
		controller.pause();
	}

	@Test
	public void settingsRebuildTheSystem() {
		PlanetsView view = start(false).get();
		FragmSettings settings = view.settingsFragment;
		ListView list = settings.planetsList;
		// the last checked planet stays checked
		for (int position : new int[] {0, 2, 4, 5}) {
			// Items 0, 2, 4 and 5 are checked at start, so these clicks clear them and leave 6
			// alone.
			list.performItemClick(list.getChildAt(position), position, position);
		}
		list.performItemClick(null, 6, 6);
		assertTrue(list.isItemChecked(6));
		// another observer: Mars, and Venus with Saturn
		settings.observerSpinner.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		// Moving from observer 3 to 4 checks 3, the former observer; the two clicks then swap 3
		// for 2, leaving 2 and 6.
		assertFalse(list.isItemChecked(4));
		assertTrue(list.isItemChecked(3));
		list.performItemClick(null, 3, 3);
		list.performItemClick(null, 2, 2);
		settings.startDateField.setText("01/01/2030, 12:00");
		settings.startDateField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Ready applies the staged observer, selection and start date; the rebuilt array holds
		// three entries, with the observer's last.
		settings.readyButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, view.observerIndex);
		assertEquals(Arrays.asList(2, 6), view.selectedPlanets);
		assertEquals(3, view.planets.length);
		assertEquals(4, view.planets[2].index);
		assertEquals(view.mDateFormat.format(view.actualDateMillis), "01/01/2030, 12:00");
		// an empty or invalid date is refused
		settings.startDateField.setText("");
		settings.startDateField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(view.getString(R.string.msg_start_date_empty), ShadowToast.getTextOfLatestToast());
		settings.startDateField.setText("soon");
		settings.startDateField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(view.getString(R.string.msg_start_date_not_valid), ShadowToast.getTextOfLatestToast());
		// A refused date leaves the field at the last accepted text.
		assertEquals("01/01/2030, 12:00", settings.startDateField.getText().toString());
	}

	@Test
	public void longTapResetsAndRecreationKeepsTheState() {
		ActivityController<PlanetsView> controller = start(false);
		PlanetsView view = controller.get();
		view.surfaceView.layout(0, 0, 800, 600);
		view.surfaceView.performClick();
		assertTrue(view.surfaceView.lastFrame != null);
		// The long tap is consumed, and it clears the cached frame and every drawn position.
		assertTrue(view.surfaceView.performLongClick());
		assertEquals(null, view.surfaceView.lastFrame);
		assertTrue(view.surfaceView.drawnPositions.isEmpty());
		select(view, R.id.menu_item_equatorial);
		view.stepSizeEdit.setText("3.5");
		view.stepSizeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		long time = view.actualDateMillis;
		// Recreation builds a new instance through save and restore; view index 2, the equatorial
		// choice, and the other values must survive it.
		PlanetsView recreated = controller.recreate().get();
		assertEquals(2, recreated.checkedViewIndex);
		assertTrue(recreated.calculator instanceof EquatorialCalculator);
		assertEquals(3.5, recreated.stepSize.get(), 0.0);
		assertEquals(time, recreated.actualDateMillis);
		assertEquals(Arrays.asList(0, 2, 4, 5, 6), recreated.selectedPlanets);
	}
}
