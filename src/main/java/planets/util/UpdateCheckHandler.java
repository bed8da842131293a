package planets.util;

import android.app.PendingIntent;
import android.util.Log;

import com.cyvatix.StartView;

public final class UpdateCheckHandler implements o3.b_2, o3.a_2 {
  public final UpdateCheckHost view;

  public UpdateCheckHandler(UpdateCheckHost view, int i) {
    this.view = view;
  }

  @Override
  public void b(Object obj) {
    UpdateCheckHost view = this.view;
    f3.a_2 info = (f3.a_2) obj;
    boolean updateAvailable = false;
    // Only info.a equal to 2 is treated as available; any other value reports false.
    if (info.a == 2) {
      // Required-property check of the update options; both values are fixed here
      Integer appUpdateType = 0;
      Boolean allowAssetPackDeletion = Boolean.FALSE;
      if (appUpdateType == null || allowAssetPackDeletion == null) {
        StringBuilder missing = new StringBuilder();
        if (appUpdateType == null) {
          missing.append(" appUpdateType");
        }
        if (allowAssetPackDeletion == null) {
          missing.append(" allowAssetPackDeletion");
        }
        String missingText = String.valueOf(missing);
        throw new IllegalStateException(new StringBuilder(missingText.length() + 28)
            .append("Missing required properties:").append(missingText).toString());
      }
      int updateType = appUpdateType;
      PendingIntent intent = null;
      // Type 0 takes info.e and type 1 takes info.d; the prompt gets true only when that intent is
      // present.
      if (updateType == 0) {
        if (info.e != null) {
          intent = info.e;
        }
      } else if (updateType == 1) {
        if (info.d != null) {
          intent = info.d;
        }
      }
      boolean updateAllowed = intent != null;
      Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAllowed);
      ((StartView) view).showUpdatePrompt(updateAllowed);
      return;
    }
    Log.e("BoP-checkForUpdate", "onUpdateAvailable; update available? " + updateAvailable);
    ((StartView) view).showUpdatePrompt(updateAvailable);
  }

  @Override
  public void a(Exception exc) {
    UpdateCheckHost view = this.view;
    Log.e("BoP-checkForUpdate", androidx.activity.b_2.a("checkForUpdate; get updateInfo failed; ").append(exc.getMessage()).toString());
    ((StartView) view).showUpdatePrompt(false);
  }
}
