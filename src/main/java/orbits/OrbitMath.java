package orbits;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

/* 
 * vector and angle helpers for the orbits; vectors are double[3], angles in radians 
 */
public final class OrbitMath {
	private static final double TWO_PI = 2.0*Math.PI;

	private OrbitMath() {
	}

	public static double[] add(double[] a, double[] b) {
		return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
	}

	public static double[] subtract(double[] a, double[] b) {
		return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	public static double dot(double[] a, double[] b) {
		return a[0]*b[0] + a[1]*b[1] + a[2]*b[2];
	}

	public static double[] scale(double s, double[] v) {
		return new double[] {s*v[0], s*v[1], s*v[2]};
	}

	/* the cross product a x b scaled to the length s; null when a and b are parallel */
	public static double[] combine(double s, double[] a, double[] b) {
		double[] c = {a[1]*b[2] - a[2]*b[1], a[2]*b[0] - a[0]*b[2], a[0]*b[1] - a[1]*b[0]};
		double length = sqrt(dot(c, c));
		if (length < 1.0e-9) {
			return null;
		}
		return scale(s/length, c);
	}

	/* the point x, y of a plane spanned by the world directions xAxis and yAxis */
	public static double[] toPlanePoint(double x, double y, double[] xAxis, double[] yAxis) {
		return add(scale(x, xAxis), scale(y, yAxis));
	}

	/* the plane coordinates of v along xAxis and yAxis */
	public static double[] projectOnto(double[] v, double[] xAxis, double[] yAxis) {
		return new double[] {dot(v, xAxis), dot(v, yAxis)};
	}

	/* angle moved into [0, 2 pi) */
	public static double normalizeAngle(double angle) {
		return ((angle % TWO_PI) + TWO_PI) % TWO_PI;
	}

	/* angle moved into (-pi, pi] */
	public static double wrapAngle(double angle) {
		double a = normalizeAngle(angle);
		return a > Math.PI? a - TWO_PI : a;
	}

	/* eccentric anomaly, in [0, 2 pi), of the point seen from the focus at the given angle */
	public static double eccentricFromTrueAnomaly(double angle, double e) {
		return normalizeAngle(2.0*Math.atan(sqrt((1.0 - e)/(1.0 + e))*Math.tan(angle/2.0)));
	}

	/* eccentric anomaly of the point across the focus from the one at eccentric anomaly t */
	public static double shiftAngle(double t, double e) {
		double trueAnomaly = atan2(sqrt(1.0 - e*e)*sin(t), cos(t) - e);
		return eccentricFromTrueAnomaly(trueAnomaly + Math.PI, e);
	}

	/* point of the ellipse (semi-axes a, b, eccentricity e) at eccentric anomaly t, from the focus */
	public static double[] pointFromFocus(double a, double b, double e, double t) {
		return new double[] {(cos(t) - e)*a, sin(t)*b};
	}

	/* solves Kepler's equation M = E - e sin E for the eccentric anomaly E */
	public static double eccentricAnomaly(double e, double meanAnomaly) {
		double anomaly = e < 0.8? meanAnomaly : Math.PI;
		for (int i = 0; i < 50; i++) {
			double step = (anomaly - e*sin(anomaly) - meanAnomaly)/(1.0 - e*cos(anomaly));
			anomaly -= step;
			if (Math.abs(step) < 1.0e-12) {
				break;
			}
		}
		return anomaly;
	}

	/* v in the equatorial frame of a body: the orbit's node, inclination, the equinox angle
	 * from the node in the orbital plane and the axial tilt turn the ecliptic frame into it */
	public static double[] toEquatorial(double node, double inclination, double equinox,
			double tilt, double[] v) {
		double[] r = rotateZ(-node, v);
		r = rotateX(-inclination, r);
		r = rotateZ(-equinox, r);
		return rotateX(tilt, r);
	}

	private static double[] rotateZ(double angle, double[] v) {
		double c = cos(angle), s = sin(angle);
		return new double[] {c*v[0] - s*v[1], s*v[0] + c*v[1], v[2]};
	}

	private static double[] rotateX(double angle, double[] v) {
		double c = cos(angle), s = sin(angle);
		return new double[] {v[0], c*v[1] - s*v[2], s*v[1] + c*v[2]};
	}
}
