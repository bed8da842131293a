/*
 * Turns the result of an app-update availability query into one boolean for an
 * UpdatePromptListener. A success with an update available reports whether a flexible update is
 * allowed. Any other availability reports false, and so does a failed query. Each callback calls
 * showUpdatePrompt exactly once, so the listener always gets an answer.
 */
package planets.util;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class UpdateCheckHandler implements OnSuccessListener<AppUpdateInfo>, OnFailureListener {
  public final UpdatePromptListener view;

  public UpdateCheckHandler(UpdatePromptListener view, int i) {
    this.view = view;
  }

  @Override
  public void onSuccess(AppUpdateInfo info) {
    // This stays false whenever the early return is not taken.
    boolean updateAvailable = false;
    // Only UPDATE_AVAILABLE (2) is treated as available; any other value reports false.
    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
      // The prompt gets true only when a flexible update may be started.
      boolean updateAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);
      Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAllowed);
      view.showUpdatePrompt(updateAllowed);
      return;
    }
    Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAvailable);
    view.showUpdatePrompt(updateAvailable);
  }

  @Override
  public void onFailure(Exception exc) {
    Log.e("BoP-checkForUpdate", "checkForUpdate; get updateInfo failed; " + exc.getMessage());
    // A failed query is reported the same as "no update", so the prompt is not shown.
    view.showUpdatePrompt(false);
  }
}
