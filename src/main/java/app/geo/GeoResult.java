/*
 * Holds one geocoded place: its coordinates, the short address built from the lookup, and an
 * optional, changeable label.
 */
package app.geo;

import android.location.Location;

public class GeoResult {

  final public Location location;
  final public String address;
  public String label;

  public GeoResult(Location location, String shortAddress, String label) {
    this.location = location;
    this.address = shortAddress;
    this.label = label;
  }
}
