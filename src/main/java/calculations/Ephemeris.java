package calculations;

import kinematics.Planet;
import orbits.OrbitMath;

/*
 * Horizon view of a site (longitude, latitude) on the observing body: azimuth from north through
 * east and altitude, in degrees; and the equatorial and horizontal positions of a body at a time.
 */
public class Ephemeris extends SiteInfo {
	public double longitudeRad;
	public double latitudeRad;
	/* longitude of the site in radians, as of the last setTime */
	public double siteLongitude;
	public long time;

	public Ephemeris(Planet[] planets, double longitude, double latitude) {
		super(planets, 3);
		longitudeRad = Math.toRadians(longitude);
		latitudeRad = Math.toRadians(latitude);
		setTime(System.currentTimeMillis());
	}

	/* takes over the site's coordinates for the given time */
	public void setTime(long time) {
		this.time = time;
		siteLongitude = longitudeRad;
	}

	@Override
	public double[] project(Planet target, double[] position) {
		double[] angles = toAngles(toEquatorial(planet, position));
		double[] horizontal = toHorizontal(angles[0], angles[1], planet.rotationAngle);
		return new double[] {Math.toDegrees(horizontal[0]), Math.toDegrees(horizontal[1])};
	}

	@Override
	public double[] computeFrame(int width, int height) {
		return frame(0.0, 360.0, -90.0, 90.0, width, height, false);
	}

	/* right ascension, declination (radians) and the rate of right ascension (radians per ms) of
	 * target seen from observingBody at the given time */
	public double[] getEquatorialPosition(long millis, Planet target, Planet observingBody) {
		double[][] targetState = target.stateAt(millis);
		double[][] observerState = observingBody.stateAt(millis);
		double[] position = toEquatorial(observingBody,
				OrbitMath.subtract(targetState[0], observerState[0]));
		double[] velocity = toEquatorial(observingBody,
				OrbitMath.subtract(targetState[1], observerState[1]));
		double[] angles = toAngles(position);
		double rate = (position[0]*velocity[1] - position[1]*velocity[0])
				/(position[0]*position[0] + position[1]*position[1]);
		return new double[] {angles[0], angles[1], rate};
	}

	/* azimuth in [0, 2 pi) and altitude, in radians, of target at the site at the given time */
	public double[] getHorizontalPosition(long millis, Planet target, Planet observingBody) {
		double[] equatorial = getEquatorialPosition(millis, target, observingBody);
		return toHorizontal(equatorial[0], equatorial[1], observingBody.rotationAngleAt(millis));
	}

	/* azimuth and altitude for the given rotation angle of the observing body */
	private double[] toHorizontal(double ra, double dec, double rotationAngle) {
		double hourAngle = rotationAngle + siteLongitude - ra;
		double sinLat = Math.sin(latitudeRad), cosLat = Math.cos(latitudeRad);
		double sinDec = Math.sin(dec), cosDec = Math.cos(dec);
		double altitude = Math.asin(sinLat*sinDec + cosLat*cosDec*Math.cos(hourAngle));
		double azimuth = Math.atan2(-cosDec*Math.sin(hourAngle),
				sinDec*cosLat - cosDec*sinLat*Math.cos(hourAngle));
		return new double[] {OrbitMath.normalizeAngle(azimuth), altitude};
	}
}
