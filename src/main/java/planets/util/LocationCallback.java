/*
 * Receives a location, or null when none could be obtained.
 */
package planets.util;

import android.location.Location;

public interface LocationCallback {
  public void onLocationReceived(Location location);
}
