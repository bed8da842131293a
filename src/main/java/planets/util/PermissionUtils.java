package planets.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
  /**
   * Indexes into this array double as request codes in checkOrRequestPermission, so 0 means fine
   * location and 1 means reading external storage.
   */
  public static final String[] REQUIRED_PERMISSIONS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
      ? new String[]{
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.READ_EXTERNAL_STORAGE
  } : new String[]{"", "", ""};

  /**
   * Returns true when the permission is held, or on API levels below M, where runtime checks are
   * skipped. Returns false after starting an asynchronous request whose result comes back with
   * request code permReq. When a request is needed, context must be an Activity for the cast, and
   * permReq must be a valid index.
   */
  public static boolean checkOrRequestPermission(Context context, final int permReq) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      final String permName = PermissionUtils.REQUIRED_PERMISSIONS[permReq];
      boolean permGranted =
          (ContextCompat.checkSelfPermission(context, permName) == PackageManager.PERMISSION_GRANTED);
      if (!permGranted) {
        // Prompt user for permission
        ActivityCompat.requestPermissions((Activity) context, new String[]{permName}, permReq);
        return false;
      }
    }
    return true;
  }
}
