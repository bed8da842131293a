package planets.util;

import android.util.Log;

import com.cyvatix.StartView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public final class UpdateCheckHandler implements OnSuccessListener<AppUpdateInfo>, OnFailureListener {
  public final UpdatePromptListener view;

  public UpdateCheckHandler(UpdatePromptListener view, int i) {
    this.view = view;
  }

  @Override
  public void onSuccess(AppUpdateInfo info) {
    UpdatePromptListener view = this.view;
    boolean updateAvailable = false;
    // Only UPDATE_AVAILABLE (2) is treated as available; any other value reports false.
    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
      // The prompt gets true only when a flexible update may be started.
      boolean updateAllowed = info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
          .setAllowAssetPackDeletion(false).build());
      Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAllowed);
      ((StartView) view).showUpdatePrompt(updateAllowed);
      return;
    }
    Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAvailable);
    ((StartView) view).showUpdatePrompt(updateAvailable);
  }

  @Override
  public void onFailure(Exception exc) {
    UpdatePromptListener view = this.view;
    Log.e("BoP-checkForUpdate", new StringBuilder("checkForUpdate; get updateInfo failed; ").append(exc.getMessage()).toString());
    ((StartView) view).showUpdatePrompt(false);
  }
}
