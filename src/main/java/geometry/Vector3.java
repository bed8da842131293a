package geometry;

/* 
 * a vector of three coordinates 
 */
public class Vector3 {
	public final double[] components;

	public Vector3(double x, double y, double z) {
		components = new double[] {x, y, z};
	}
}
