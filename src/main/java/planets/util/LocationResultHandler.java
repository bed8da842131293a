package planets.util;

import android.location.Location;
import android.util.Log;

import d2.c_2;
import d2.d_2;

public final class LocationResultHandler implements d_2, c_2 {
  public final LocationCallback callback;

  public LocationResultHandler(LocationCallback callback, int i) {
    this.callback = callback;
  }

  @Override
  public void b(Object obj) {
    // Success result is cast to Location.
    callback.onLocationReceived((Location) obj);
  }

  @Override
  public void a(Exception exc) {
    LocationCallback callback = this.callback;
    Log.e("planets_loc_util", "Error trying to get last GPS location");
    callback.onLocationReceived(null);
  }
}
