/*
 * Checks the planet system that PlanetCatalog.buildSystem assembles, both against the catalog and
 * against itself. The tests cover epoch positions and velocities, Earth's pole and periods, angle
 * and axis ranges, and the OrbitMath helpers for Kepler's equation and combine. The system helper
 * passes the application context, an observer index and the bodies to show.
 */
package kinematics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orbits.OrbitMath;

@RunWith(RobolectricTestRunner.class)
public class PlanetCatalogTest {

	/**
	 * The bodies go in as an ArrayList copy, which is resizable, unlike the fixed-size
	 * Arrays.asList view.
	 */
	static Planet[] system(int observer, Integer... bodies) {
		return PlanetCatalog.buildSystem(RuntimeEnvironment.getApplication(), observer,
				new ArrayList<>(Arrays.asList(bodies)));
	}

	@Test
	public void everyOrbitGivesBackItsEpochPosition() {
		Planet[] planets = system(0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		// Each planets[i] is compared with spec i + 1 because body 0 is not requested here, and
		// the last entry, the observer's, is skipped.
		for (int i = 0; i < planets.length - 1; i++) {
			Planet planet = planets[i];
			double[] expected = PlanetCatalog.planetSpecs[i + 1].position;
			// The catalog's Saturn and Uranus stand 0.2 % of their distance off their mean orbits.
			double tolerance = Math.max(0.01, 0.002 * Math.sqrt(OrbitMath.dot(expected, expected)));
			assertArrayEquals(planet.index + "", expected,
					planet.positionFromAnomaly(planet.phaseOffset), tolerance);
			assertArrayEquals(planet.index + "", expected,
					planet.stateAt(Planet.epochMillis)[0], tolerance);
			// the velocity is the time derivative of the position
			double[] ahead = planet.stateAt(Planet.epochMillis + 3600000)[0];
			double[] behind = planet.stateAt(Planet.epochMillis - 3600000)[0];
			double[] velocity = planet.stateAt(Planet.epochMillis)[1];
			assertArrayEquals(planet.index + "", OrbitMath.scale(1 / 7200000.0, OrbitMath.subtract(ahead, behind)),
					velocity, 1e-4 * Math.sqrt(OrbitMath.dot(velocity, velocity)));
			assertTrue(planet.texture != null);
		}
	}

	@Test
	public void earthOrbitAndPole() {
		// With no bodies requested, entry 0 is the observer's, here Earth's.
		Planet earth = system(3)[0];
		assertArrayEquals(new double[] {0, 0, 1}, earth.poleAxis, 0.01);
		assertArrayEquals(new double[] {0, 0.3978, 0.9175}, earth.poleVector, 0.01);
		// A tolerance of 1/1440 of a day is one minute.
		assertEquals(1.0, earth.synodicPeriod, 1.0 / 1440);
		assertEquals(365.256, earth.orbitalPeriod, 0.01);
	}

	@Test
	public void angleRangesAreFiniteAndOrdered() {
		for (int observer = 0; observer < 10; observer++) {
			for (Planet planet : system(observer, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9)) {
				for (double[] range : planet.angleRanges) {
					assertTrue(Double.isFinite(range[0]) && Double.isFinite(range[1]));
					assertTrue(range[0] <= range[1]);
				}
				assertTrue(planet.angleRanges[1][0] >= -90 && planet.angleRanges[1][1] <= 90);
			}
		}
		// Newton started far from the root steps towards the lowest angle of Mars seen from Earth
		Planet mars = system(3, 4)[0];
		double[] lowest = new ArmSolver(mars, mars.center).solve(0.0, 0.5);
		assertTrue(lowest[3] != 0.0);
		assertEquals(mars.angleRanges[1][0], lowest[0], 1.5);
	}

	@Test
	public void axisRangesBoundTheOrbit() {
		Planet mars = system(3, 4)[0];
		// These are 63 samples of the ellipse parameter; the 1e-9 slack absorbs rounding at the
		// extremes.
		for (double t = 0; t < 2 * Math.PI; t += 0.1) {
			double[] point = mars.ellipsePoint(t);
			for (int axis = 0; axis < 3; axis++) {
				assertTrue(point[axis] >= mars.axisRanges[axis][0] - 1e-9);
				assertTrue(point[axis] <= mars.axisRanges[axis][1] + 1e-9);
			}
		}
	}

	@Test
	public void keplerEquationAndPlaneSpan() {
		double e = 0.2, mean = 1.0;
		double anomaly = OrbitMath.eccentricAnomaly(e, mean);
		assertEquals(mean, anomaly - e * Math.sin(anomaly), 1e-12);
		// Unit x and 3·y give (0, 0, 2), which is perpendicular to both and scaled to length 2
		// rather than the cross product's 3; parallel inputs span no plane and give null.
		assertArrayEquals(new double[] {0, 0, 2}, OrbitMath.combine(2, new double[] {1, 0, 0},
				new double[] {0, 3, 0}), 1e-12);
		assertEquals(null, OrbitMath.combine(1, new double[] {1, 0, 0}, new double[] {2, 0, 0}));
	}
}
