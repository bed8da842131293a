package calculations;

import kinematics.Planet;

/*
 * Equatorial view: right ascension in (-180, 180] and declination, in degrees, about the pole of
 * the observing body.
 */
public class EquatorialCalculator extends SiteInfo {

	public EquatorialCalculator(Planet[] planets) {
		super(planets, 2);
	}

	@Override
	public double[] project(Planet target, double[] position) {
		double[] angles = toAngles(toEquatorial(planet, position));
		double ra = Math.toDegrees(angles[0]);
		return new double[] {ra > 180.0? ra - 360.0 : ra, Math.toDegrees(angles[1])};
	}

	@Override
	public double[] computeFrame(int width, int height) {
		/* the declination ranges of the bodies, from their angleRanges */
		double bottom = 0.0, top = 0.0;
		for (Planet body : planets) {
			if (!body.primary) {
				bottom = Math.min(bottom, body.angleRanges[1][0]);
				top = Math.max(top, body.angleRanges[1][1]);
			}
		}
		double[] raRange = planet.angleRanges[0];
		return frame(raRange[0], raRange[1], Math.max(bottom - 5.0, -90.0),
				Math.min(top + 5.0, 90.0), width, height, false);
	}
}
