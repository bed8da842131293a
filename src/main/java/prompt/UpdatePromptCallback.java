package prompt;

import com.cyvatix.StartView;
import com.google.android.material.snackbar.Snackbar;

import planets.util.UpdatePromptListener;

/**
 * When the update prompt is dismissed, goes on to the planets view as the no-update branch does.
 */
public final class UpdatePromptCallback extends Snackbar.Callback {
	public final StartView activity;
	public final UpdatePromptListener listener;

	public UpdatePromptCallback(StartView activity, UpdatePromptListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		listener.showUpdatePrompt(false);
	}
}
