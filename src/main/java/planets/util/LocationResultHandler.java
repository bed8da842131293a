/*
 * Adapts a location task's success and failure callbacks onto one LocationCallback. A successful
 * result is passed through as is, and it may itself be null. A failure is logged and reported as
 * null.
 */
package planets.util;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class LocationResultHandler implements OnSuccessListener<Location>, OnFailureListener {
  public final LocationCallback callback;

  public LocationResultHandler(LocationCallback callback, int i) {
    this.callback = callback;
  }

  @Override
  public void onSuccess(Location obj) {
    callback.onLocationReceived(obj);
  }

  @Override
  public void onFailure(Exception exc) {
    Log.e("planets_loc_util", "Error trying to get last GPS location");
    callback.onLocationReceived(null);
  }
}
