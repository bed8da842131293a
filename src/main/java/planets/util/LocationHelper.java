/*
 * Gets the device's last known location and delivers it through a LocationCallback. When
 * fine-location permission is missing, the callback gets null at once; otherwise it gets the
 * task's result later. A failed task also gives null, so callers must treat null as "no location".
 */
package planets.util;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public class LocationHelper {
  private static final String TAG = "planets_loc_util";

  public static void requestLastLocation(
      FusedLocationProviderClient locationClient,
      Activity activity,
      LocationCallback callback
  ) {
    boolean gpsPermissionGranted =
        (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED);
    if (gpsPermissionGranted) {
      // Read request for the last known location
      Task<Location> locationTask = locationClient.getLastLocation();
      // The success listener is tied to the activity, so the Tasks API drops it when the activity
      // stops. The failure listener is not tied to the activity.
      locationTask.addOnSuccessListener(activity, new LocationResultHandler(callback, 0));
      // Failures go through the same handler type, which turns them into a null location.
      locationTask.addOnFailureListener(new LocationResultHandler(callback, 1));
    } else {
      Log.e(TAG, "Permission Access Fine Location not granted-");
      callback.onLocationReceived(null);
    }
  }

}
