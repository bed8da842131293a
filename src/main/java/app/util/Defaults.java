/*
 * Holds one shared CornerTreatment instance, created once with the argument 2.
 */
package app.util;

import shape.CornerTreatment;

public final class Defaults {

  public static final CornerTreatment corner = new CornerTreatment(2);
}
