package planets.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import d2.m_2;
import d2.n_2;

import java.util.concurrent.Executor;

public class LocationHelper {
  private static final String TAG = "planets_loc_util";

  public static void requestLastLocation(
      a2.a_2 locationClient,
      Activity activity,
      LocationCallback callback
  ) {
    // Only fine location is checked; without it no request is made and the callback gets null at
    // once.
    boolean gpsPermissionGranted =
        (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED);
    if (gpsPermissionGranted) {
      // Read request for the last known location
      o1.j_2.a_2 request = new o1.j_2.a_2<>();
      request.a = new f3.h_2(locationClient);
      request.d = 2414;
      n_2 locationTask = locationClient.b(0, request.a());
      Executor executor = d2.g_2.a;
      // Two listeners are attached to the task, each wrapping the same callback, so the callback
      // can be reached from either one.
      d2.j_2 helper = new d2.j_2<>(executor, new LocationResultHandler(callback, 0));
      locationTask.b.a(helper);
      m_2.i(activity).j(helper);
      locationTask.e();
      locationTask.b.a(new d2.i_2<>(executor,
          new LocationResultHandler(callback, 1)));
      locationTask.e();
    } else {
      Log.e(TAG, "Permission Access Fine Location not granted-");
      callback.onLocationReceived(null);
    }
  }

}
