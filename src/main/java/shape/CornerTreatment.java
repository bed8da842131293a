package shape;

/**
 * Treatment of a shape's corners by family: 0 rounded, 1 cut, as material's CornerFamily.
 */
public class CornerTreatment {
  public final int family;

  public CornerTreatment(int family) {
    this.family = family;
  }
}
