/*
 * Keeps static, load-time data for drawing planets: a lookup from planet name to drawable resource
 * ID, and a scale factor computed from two constants.
 */
package planets.util;

import com.cyvatix.R;

import java.util.HashMap;

public class PlanetIcons {

  private static final double EARTH_PERIOD_SQUARED = 133412.2107492439;
  private static final double EARTH_SEMI_MAJOR_AXIS = 1.00000018;
  /**
   * Computed once at class load as the first constant divided by the cube of the second.
   */
  public static final double SCALE_FACTOR = EARTH_PERIOD_SQUARED / Math.pow(EARTH_SEMI_MAJOR_AXIS, 3);

  public static final HashMap<String, Integer> PLANET_ICONS;

  static {
    // Keys are lowercase, and HashMap lookups are case-sensitive, so "Mars" returns null.
    PLANET_ICONS = new HashMap<>(10);
    PLANET_ICONS.put("sun", R.drawable.sun);
    PLANET_ICONS.put("mercury", R.drawable.mercury);
    PLANET_ICONS.put("venus", R.drawable.venus);
    PLANET_ICONS.put("earth", R.drawable.earth);
    PLANET_ICONS.put("mars", R.drawable.mars);
    PLANET_ICONS.put("jupiter", R.drawable.jupiter);
    PLANET_ICONS.put("saturn", R.drawable.saturn);
    PLANET_ICONS.put("neptune", R.drawable.neptune);
    PLANET_ICONS.put("uranus", R.drawable.uranus);
    PLANET_ICONS.put("pluto", R.drawable.pluto);
  }
}
