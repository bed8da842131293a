package planets.util;

import android.util.Log;

import com.cyvatix.StartView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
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
      // Required-property check of the update options; both values are fixed here
      Integer appUpdateType = 0;
      Boolean allowAssetPackDeletion = Boolean.FALSE;
      int updateType = appUpdateType;
      // The prompt gets true only when an update of that type (0, flexible) may be started.
      boolean updateAllowed = info.isUpdateTypeAllowed(AppUpdateOptions.newBuilder(updateType)
          .setAllowAssetPackDeletion(allowAssetPackDeletion).build());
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
