package calculations;

import kinematics.Planet;
import orbits.OrbitMath;

/*
 * Coordinate system of a view: turns a body's position relative to the observing body into the
 * two plotted coordinates and gives the frame that holds all of them.
 */
public abstract class SiteInfo {
	/* axis labels, indexed by viewType */
	public static final String[] X_AXIS_LABELS = {"x [AU]", "log x", "RA [°]", "Azimuth [°]"};
	public static final String[] Y_AXIS_LABELS = {"y [AU]", "log y", "Dec [°]", "Altitude [°]"};

	public final Planet[] planets;
	/* the observing body, stored last */
	public final Planet planet;
	/* 0 ecliptic, 1 log ecliptic, 2 equatorial, 3 horizon */
	public int viewType;

	protected SiteInfo(Planet[] planets, int viewType) {
		this.planets = planets;
		this.planet = planets[planets.length - 1];
		this.viewType = viewType;
	}

	/* the plotted coordinates of a position relative to the observing body */
	public abstract double[] project(Planet target, double[] position);

	/* left, right, top, bottom, x scale and y scale (pixels per unit) for a view of this size */
	public abstract double[] computeFrame(int width, int height);

	/* v in the equatorial frame of the observing body: x to its equinox, z to its pole */
	protected static double[] toEquatorial(Planet observer, double[] v) {
		return OrbitMath.toEquatorial(observer.ascendingNode, observer.inclination,
				observer.epochAngle, observer.axialTilt, v);
	}

	/* right ascension in [0, 2 pi) and declination of an equatorial vector, in radians */
	protected static double[] toAngles(double[] equatorial) {
		double ra = OrbitMath.normalizeAngle(Math.atan2(equatorial[1], equatorial[0]));
		double dec = Math.atan2(equatorial[2], Math.hypot(equatorial[0], equatorial[1]));
		return new double[] {ra, dec};
	}

	/* the frame of the given ranges; with sameScale one unit is as long on both axes and the
	 * shorter range grows about its centre to fill the view */
	protected static double[] frame(double left, double right, double bottom, double top,
			int width, int height, boolean sameScale) {
		double scaleX = width/(right - left);
		double scaleY = height/(top - bottom);
		if (sameScale) {
			double scale = Math.min(scaleX, scaleY);
			double halfWidth = width/scale/2.0, halfHeight = height/scale/2.0;
			double centerX = (left + right)/2.0, centerY = (bottom + top)/2.0;
			left = centerX - halfWidth;
			right = centerX + halfWidth;
			bottom = centerY - halfHeight;
			top = centerY + halfHeight;
			scaleX = scaleY = scale;
		}
		return new double[] {left, right, top, bottom, scaleX, scaleY};
	}
}
