package prompt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cyvatix.StartView;
import com.google.android.material.snackbar.Snackbar;

/**
 * The update prompt's action: opens the app's page in the store.
 */
public final class UpdateActionListener implements View.OnClickListener {
	public final StartView activity;
	public final Snackbar snackbar;

	public UpdateActionListener(StartView activity, Snackbar snackbar) {
		this.activity = activity;
		this.snackbar = snackbar;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + activity.getPackageName()));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no store on this device; the dismissal goes on to the planets
		}
	}
}
