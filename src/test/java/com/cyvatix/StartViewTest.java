/*
 * Tests the StartView launch screen with a FakeAppUpdateManager placed in its static updateManager
 * before the activity is built. With no update it opens PlanetsView and finishes; with one it
 * shows a snackbar whose action opens the app's store page and, through the dismissal, the planets
 * view as well.
 */
package com.cyvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvatix.lib.gui.PlanetsView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartViewTest {

	/**
	 * The static field outlives a test, so each start replaces it; setUpdateAvailable makes the
	 * fake report an available update.
	 */
	static StartView start(boolean updateAvailable) {
		FakeAppUpdateManager fake = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
		if (updateAvailable) {
			fake.setUpdateAvailable(2);
		}
		StartView.updateManager = fake;
		StartView view = Robolectric.buildActivity(StartView.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	static void assertPlanetsOpened(StartView view) {
		Intent next = shadowOf(view).getNextStartedActivity();
		assertEquals(PlanetsView.class.getName(), next.getComponent().getClassName());
		assertTrue(view.isFinishing());
	}

	@Test
	public void noUpdateOpensThePlanets() {
		assertPlanetsOpened(start(false));
	}

	@Test
	public void updatePromptActionAndDismissal() {
		StartView view = start(true);
		assertFalse(view.isFinishing());
		TextView message = view.findViewById(com.google.android.material.R.id.snackbar_text);
		TextView action = view.findViewById(com.google.android.material.R.id.snackbar_action);
		assertEquals(view.getString(R.string.msg_update_available), message.getText().toString());
		assertEquals(view.getString(R.string.btn_snackbar_action), action.getText().toString());
		assertEquals(View.VISIBLE, action.getVisibility());
		// The click starts two activities, read back in order: first the planets view from the
		// dismissal, then the store view intent.
		action.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// the action dismisses the prompt, and the dismissal goes on to the planets
		assertPlanetsOpened(view);
		Intent store = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.cyvatix", store.getDataString());
	}
}
