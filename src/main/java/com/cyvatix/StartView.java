package com.cyvatix;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.cyvatix.lib.gui.PlanetsView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.android.material.snackbar.j_2;
import com.google.android.material.snackbar.k_2;

import checks.Requirements;

import compat.CompatActivity;

import component.UpdateComponent;

import planets.util.UpdateCheckHandler;
import planets.util.UpdatePromptListener;

import prompt.UpdateActionListener;
import prompt.UpdatePromptCallback;

import support.NumberFormats;
import support.UpdateManager;
import support.Vector3;

import tasks.ListenerExecutors;
import tasks.UpdateTask;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Class for StartView of App.
 */
public class StartView extends CompatActivity implements UpdatePromptListener {

	public static final int MODE_NONE = 0;

	/**
	 * Shows the update prompt in the start_view layout when an update is available; otherwise
	 * opens the planets view straight away and closes this activity.
	 */
	public void showUpdatePrompt(final boolean updateAvailable) {
		if (updateAvailable) {
			final View rootView = getLayoutInflater().inflate(R.layout.start_view, null, false);
			Objects.requireNonNull(rootView, "rootView");
			// This cast throws ClassCastException unless the root of start_view is a
			// CoordinatorLayout, so the search below always stops on its first pass.
			View view = (CoordinatorLayout) rootView;
			setContentView(view);
			String message_1 = getString(R.string.msg_update_available);

			// find a parent that can hold the snackbar, preferring a CoordinatorLayout or the content view
			ViewGroup parent = null;
			// The search stops at the first CoordinatorLayout or at the content FrameLayout. Any
			// other FrameLayout is only remembered, so without those two the highest FrameLayout
			// found wins.
			do {
				if (view instanceof CoordinatorLayout) {
					parent = (ViewGroup) view;
					break;
				}
				if (view instanceof FrameLayout) {
					if (view.getId() == android.R.id.content) {
						parent = (ViewGroup) view;
						break;
					}
					parent = (ViewGroup) view;
				}
				ViewParent viewParent = view.getParent();
				if (viewParent instanceof View) {
					view = (View) viewParent;
				} else {
					view = null;
				}
			} while (view != null);
			if (parent == null) {
				throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
			}
			Context context = parent.getContext();
			LayoutInflater inflater = LayoutInflater.from(context);
			TypedArray array = context.obtainStyledAttributes(Snackbar.u);
			// The mtrl layout is used only when both style attributes resolve; -1 marks an
			// attribute that is not set.
			int buttonStyle = array.getResourceId(0, -1);
			int textButtonStyle = array.getResourceId(1, -1);
			array.recycle();
			SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(
					buttonStyle != -1 && textButtonStyle != -1 ? R.layout.mtrl_layout_snackbar_include
							: R.layout.design_layout_snackbar_include, parent, false);
			final Snackbar snackbar = new Snackbar(context, parent, content, content);
			((SnackbarContentLayout) snackbar.c.getChildAt(0)).getMessageView().setText(message_1);
			snackbar.e = -2;

			String message_2 = getString(R.string.btn_snackbar_action);
			final View.OnClickListener listener = new UpdateActionListener(this, snackbar);
			TextView tv = ((SnackbarContentLayout) snackbar.c.getChildAt(0)).getActionView();
			// An empty or null label hides the action view and removes its click listener.
			if (TextUtils.isEmpty(message_2)) {
				tv.setVisibility(8);
				tv.setOnClickListener(null);
				snackbar.t = false;
			} else {
				snackbar.t=true;
				tv.setVisibility(View.VISIBLE);
				tv.setText(message_2);
				tv.setOnClickListener(new j_2(snackbar, listener));
			}
			UpdatePromptCallback callback = new UpdatePromptCallback(this, this);

			if (snackbar.l == null) {
				snackbar.l = new ArrayList<>();
			}
			snackbar.l.add(callback);

			k_2 k = k_2.b();
			synchronized (k.a) {
				int n = snackbar.i();
				k_2.b_2 b = snackbar.n;
				if (k.c(b)) {
					k_2.c_2 c = k.c;
					c.b = n;
					k.b.removeCallbacksAndMessages(c);
					k.g(k.c);
					return;
				} else if (k.d(b)) {
					k.d.b = n;
				} else {
					k.d = new k_2.c_2(n, b);
				}
				if (k.c == null || !k.a(k.c, 4)) {
					k.c = null;
					k.h();
				}
			}
		} else {
			openPlanets();
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Below API 21 the update check is skipped and the planets view opens directly. finish()
		// removes this activity from the back stack.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			UpdateComponent e;
			// create the shared component only once
			synchronized (NumberFormats.class) {
				if (NumberFormats.component == null) {
					Context applicationContext = getApplicationContext();
					// The application context is preferred so the shared component does not keep
					// this activity alive. The activity itself is only a fallback.
					Vector3 module = new Vector3(applicationContext == null ? this : applicationContext);
					Requirements.checkRequirement(module, Vector3.class);
					NumberFormats.component = new UpdateComponent(module);
				}
				e = NumberFormats.component;
			}
			final UpdateTask task = ((UpdateManager) e.updateManagerProvider.get()).getUpdateInfo();
			// One handler type serves both outcomes: 0 is passed for success and 1 for failure.
			task.addSuccessListener(ListenerExecutors.DEFAULT, new UpdateCheckHandler(this, 0));
			task.addFailureListener(ListenerExecutors.DEFAULT, new UpdateCheckHandler(this, 1));
		} else {
			openPlanets();
			finish();
		}
	}

	public final void openPlanets(){
		Intent planetsIntent = new Intent(this, PlanetsView.class);
		// If a PlanetsView instance already exists, it is brought to the front instead of being
		// started again.
		planetsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		Bundle extras = new Bundle();
		extras.putBoolean(null, true);
		planetsIntent.putExtras(extras);

		startActivity(planetsIntent);
	}

}
