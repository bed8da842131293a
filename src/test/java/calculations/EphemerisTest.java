/*
 * Checks the sky coordinates from Ephemeris, EclipticCalculator and EquatorialCalculator for
 * planet systems built by PlanetCatalog, with Munich as the site for the horizon cases. system
 * builds the planet array, millis turns ISO times into epoch milliseconds, and relativePositions
 * moves every body to a time and subtracts the position of the last body, the observer. Angles
 * from getEquatorialPosition and getHorizontalPosition are radians, while project returns degrees,
 * and tolerances are loose because the orbits are a model.
 */
package calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kinematics.Planet;
import kinematics.PlanetCatalog;
import orbits.OrbitMath;

@RunWith(RobolectricTestRunner.class)
public class EphemerisTest {
	/**
	 * Degrees; note that Ephemeris takes longitude before latitude.
	 */
	static final double MUNICH_LAT = 48.137154, MUNICH_LON = 11.575382;

	static Planet[] system(int observer, Integer... bodies) {
		return PlanetCatalog.buildSystem(RuntimeEnvironment.getApplication(), observer,
				new ArrayList<>(Arrays.asList(bodies)));
	}

	static long millis(String isoTime) {
		return ZonedDateTime.parse(isoTime).toInstant().toEpochMilli();
	}

	/* the system moved to the given time as PlanetsView moves it: positions relative to the observer */
	static double[][] relativePositions(Planet[] planets, long time) {
		// Days since Planet.epochMillis at 8.64E07 ms a day, so twelve hours after the epoch gives
		// 0.5.
		double days = (time - Planet.epochMillis) / 8.64E07;
		// The observer is last, so the result has one row per other body, in array order.
		Planet observer = planets[planets.length - 1];
		double[] observerPosition = observer.updateState(days);
		double[][] positions = new double[planets.length - 1][];
		for (int i = 0; i < positions.length; i++) {
			positions[i] = OrbitMath.subtract(planets[i].updateState(days), observerPosition);
		}
		return positions;
	}

	@Test
	public void sunDeclinationAtEquinoxAndSolstice() {
		Planet[] planets = system(3, 0);
		Ephemeris ephemeris = new Ephemeris(planets, MUNICH_LON, MUNICH_LAT);
		// Index 0 is right ascension, 1 declination and 2 a rate in radians per ms, as the checks
		// below use them.
		double[] march = ephemeris.getEquatorialPosition(millis("2026-03-20T14:46Z"), planets[0], planets[1]);
		double[] june = ephemeris.getEquatorialPosition(millis("2026-06-21T08:24Z"), planets[0], planets[1]);
		assertEquals(0.0, Math.toDegrees(march[1]), 0.5);
		assertEquals(23.44, Math.toDegrees(june[1]), 0.5);
		assertEquals(90.0, Math.toDegrees(june[0]), 1.0);
		// the Sun's right ascension grows by about 360 degrees a year
		assertEquals(2 * Math.PI / (365.25 * 8.64E07), june[2], 0.1 * june[2]);
	}

	@Test
	public void sunAboveAndBelowMunich() {
		Planet[] planets = system(3, 0);
		Ephemeris ephemeris = new Ephemeris(planets, MUNICH_LON, MUNICH_LAT);
		// Index 0 is azimuth from north through east and index 1 altitude, which is why noon sits
		// near 180 degrees and the morning Sun within (0, pi).
		double[] noon = ephemeris.getHorizontalPosition(millis("2026-06-21T13:20+02:00"), planets[0], planets[1]);
		double[] night = ephemeris.getHorizontalPosition(millis("2026-06-21T01:20+02:00"), planets[0], planets[1]);
		assertTrue(Math.toDegrees(noon[1]) > 60.0);
		assertTrue(Math.toDegrees(night[1]) < -10.0);
		assertEquals(180.0, Math.toDegrees(noon[0]), 20.0);
		// The night azimuth is wrapped before it is compared with 0, since north can come out on
		// either side of it.
		assertEquals(0.0, Math.toDegrees(OrbitMath.wrapAngle(night[0])), 30.0);
		// morning Sun in the east, evening Sun in the west
		double[] morning = ephemeris.getHorizontalPosition(millis("2026-06-21T08:00+02:00"), planets[0], planets[1]);
		double[] evening = ephemeris.getHorizontalPosition(millis("2026-06-21T19:00+02:00"), planets[0], planets[1]);
		assertTrue(morning[0] > 0 && morning[0] < Math.PI);
		assertTrue(evening[0] > Math.PI);
	}

	@Test
	public void horizonViewFollowsTheRotation() {
		Planet[] planets = system(3, 0);
		Ephemeris ephemeris = new Ephemeris(planets, MUNICH_LON, MUNICH_LAT);
		double[] sun = ephemeris.project(planets[0],
				relativePositions(planets, millis("2026-06-21T13:20+02:00"))[0]);
		assertEquals(180.0, sun[0], 20.0);
		assertTrue(sun[1] > 60.0);
		// For a 360 by 180 frame the horizon view starts x at 0 and tops y at 90 degrees.
		double[] frame = ephemeris.computeFrame(360, 180);
		assertEquals(0.0, frame[0], 0.0);
		assertEquals(90.0, frame[2], 0.0);
	}

	@Test
	public void eclipticAndEquatorialAxes() {
		Planet[] planets = system(3, 0);
		double[] sun = relativePositions(planets, millis("2026-06-21T08:24Z"))[0];
		// With arguments 0, 1, 0 the x value is 0 here and y is the Sun's distance, about 1.016;
		// the last argument 1 switches y to the log scale checked next.
		double[] ecliptic = new EclipticCalculator(planets, 0, 1, 0).project(planets[0], sun);
		assertEquals(0.0, ecliptic[0], 0.02);
		assertEquals(1.016, ecliptic[1], 0.01);
		double[] logEcliptic = new EclipticCalculator(planets, 0, 1, 1).project(planets[0], sun);
		// Example: 1 + 1.016/0.1 = 11.16, whose log10 is about 1.048.
		assertEquals(Math.log10(1 + 1.016 / 0.1), logEcliptic[1], 0.01);
		double[] equatorial = new EquatorialCalculator(planets).project(planets[0], sun);
		assertEquals(90.0, equatorial[0], 1.0);
		assertEquals(23.44, equatorial[1], 0.5);
	}

	@Test
	public void defaultSystemFitsTheEclipticFrames() {
		Planet[] planets = system(3, 0, 2, 4, 5, 6);
		SiteInfo[] views = {new EclipticCalculator(planets, 0, 1, 0),
				new EclipticCalculator(planets, 0, 1, 1), new EquatorialCalculator(planets)};
		for (SiteInfo view : views) {
			double[] frame = view.computeFrame(800, 600);
			// For viewType 2 the x scale is pixels per degree, 800/360 ≈ 2.22; for the others the
			// scale frame[4] equals frame[5].
			assertEquals(view.viewType == 2 ? 800 / 360.0 : frame[5], frame[4], 1e-9);
			// Thirty years in 40-day steps, about 274 samples; each body must land in x between
			// frame[0] and frame[1] and y between frame[3] and frame[2].
			for (long time = millis("2026-01-01T00:00Z"); time < millis("2056-01-01T00:00Z"); time += 40 * 86_400_000L) {
				double[][] positions = relativePositions(planets, time);
				for (int i = 0; i < positions.length; i++) {
					double[] xy = view.project(planets[i], positions[i]);
					String where = view.viewType + " " + planets[i].index + " " + time;
					assertTrue(where, xy[0] >= frame[0] && xy[0] <= frame[1]);
					assertTrue(where, xy[1] <= frame[2] && xy[1] >= frame[3]);
				}
			}
		}
	}
}
