/*
 * Checks for an app update at startup and either prompts for it or goes straight to the planets
 * screen. On API 21 and above, onCreate builds one shared update manager, asks it for update info
 * and hands the result to UpdateCheckHandler listeners on the main thread. showUpdatePrompt then
 * shows an indefinite snackbar when an update exists, or opens the planets screen and finishes.
 */
package com.cyvatix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyvatix.lib.gui.PlanetsView;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import planets.util.UpdateCheckHandler;
import planets.util.UpdatePromptListener;

import prompt.UpdateActionListener;
import prompt.UpdatePromptCallback;

import java.util.Objects;

/**
 * Class for StartView of App.
 */
public class StartView extends AppCompatActivity implements UpdatePromptListener {

	public static final int MODE_NONE = 0;

	/**
	 * Built once, on the first start; a test may set the package's fake manager before.
	 */
	public static AppUpdateManager updateManager;

	/**
	 * When true, replaces the content with a fresh start_view layout and shows a snackbar that
	 * stays until dismissed; its action and dismissal go to the prompt classes.
	 */
	public void showUpdatePrompt(final boolean updateAvailable) {
		if (updateAvailable) {
			final View rootView = getLayoutInflater().inflate(R.layout.start_view, null, false);
			Objects.requireNonNull(rootView, "rootView");
			// This cast throws ClassCastException unless the root of start_view is a
			// CoordinatorLayout, so Snackbar.make below always takes it as the parent.
			View view = (CoordinatorLayout) rootView;
			setContentView(view);
			String updateMessage = getString(R.string.msg_update_available);
			final Snackbar snackbar = Snackbar.make(view, updateMessage, Snackbar.LENGTH_INDEFINITE);

			String actionLabel = getString(R.string.btn_snackbar_action);
			final View.OnClickListener listener = new UpdateActionListener(this, snackbar);
			snackbar.setAction(actionLabel, listener);
			UpdatePromptCallback callback = new UpdatePromptCallback(this, this);
			snackbar.addCallback(callback);
			snackbar.show();
		} else {
			openPlanets();
			// Finishing removes this screen, so Back from the planets screen does not return to
			// it.
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 21 no update check is made; the app opens the planets screen right away.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			// create the shared component only once
			synchronized (StartView.class) {
				if (updateManager == null) {
					Context applicationContext = getApplicationContext();
					// Prefers the application context and uses the activity only if that is null.
					updateManager = AppUpdateManagerFactory.create(
							applicationContext == null ? this : applicationContext);
				}
			}
			final Task<AppUpdateInfo> task = updateManager.getAppUpdateInfo();
			// Both listeners run on the main thread executor, so they may touch views.
			task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new UpdateCheckHandler(this, 0));
			task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new UpdateCheckHandler(this, 1));
		} else {
			openPlanets();
			finish();
		}
	}

	public final void openPlanets(){
		Intent planetsIntent = new Intent(this, PlanetsView.class);
		// REORDER_TO_FRONT brings an existing planets screen forward instead of stacking a new
		// one.
		planetsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Bundle extras = new Bundle();
		extras.putBoolean(null, true);
		planetsIntent.putExtras(extras);

		startActivity(planetsIntent);
	}

}
