package kinematics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import orbits.OrbitMath;
import planets.util.PlanetIcons;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/* 
 * helper class for planet kinematics 
 */
public class Planet {
	/**
	 * Shared by every instance. Each constructor clears and re-sets it and rewrites epochMillis
	 * before either is read, so the epoch is the same for every body.
	 */
	public static final GregorianCalendar epochCalendar;
	
	public static long epochMillis;
	
	static {
		/* for calculating the number of days since the epoch */
		TimeZone timezone = TimeZone.getTimeZone("GMT");
		epochCalendar = new GregorianCalendar(timezone);
	}
	
	/* planet simulation related */
	public int index;
	/* orbital elements */
	public double semiMajorAxis;
	public double semiMinorAxis;
	public double axialTilt;
	public double rotationPeriod;
	public double epochAngle;
	/* current phase angle and rotation angle, in radians */
	public double phase;
	public double phaseOffset;
	public double rotationAngle;
	public double initialRotation;
	/* position vector */
	public double[] position;
	/* shape of the orbital ellipse */
	public double eccentricity;
	public double argOfPerihelion;
	public double ascendingNode;
	public double inclination;
	/* orbital period and synodic period, in days */
	public double orbitalPeriod;
	public double synodicPeriod;
	/* true for the central body */
	public final boolean primary;
	/* central body */
	public final Planet center;
	/* render related */
	public double[] xAxis;
	public double[] yAxis;
	public double[][] axisRanges;
	public double[][] angleRanges;
	public double[] poleAxis;
	public double[] poleVector;
	public double[] parentPoleVector;
	public Bitmap texture;
	/* display colour */
	public int color;
	/* used while locating where two orbits cross */
	public ArmSolver solver;
	
	public Planet(Context ctx, Planet parent, PlanetSpec spec) {
		String name;
		if (parent != null) {
			primary = false;
			center = parent;
		} else {
			primary = true;
			center = this;
		}
		
		// set() with six fields leaves MILLISECOND as it was. The calendar was created at the
		// current time, so without this clear the epoch would carry that time's milliseconds.
		epochCalendar.clear(Calendar.MILLISECOND);
		/* epoch */
		epochCalendar.set(2000, 0, 1, 0, 0, 0);
		epochMillis = epochCalendar.getTimeInMillis();
		
		name = spec.name;
		index = spec.index;
		semiMajorAxis = spec.semiMajorAxis;
		color = spec.color;
		position = spec.position;
		
		eccentricity = spec.eccentricity;
		argOfPerihelion = spec.argOfPerihelion;
		ascendingNode = spec.ascendingNode;
		inclination = spec.inclination;
		axialTilt = spec.axialTilt; 
		epochAngle = spec.epochAngle;
		rotationPeriod = spec.rotationPeriod;
		/* T^2 = a^3  (Kepler's 3rd law) */
		orbitalPeriod = Math.sqrt(semiMajorAxis*semiMajorAxis*semiMajorAxis * PlanetIcons.SCALE_FACTOR);
		/* synodic period from the rotation and orbital periods */
		if (name.compareTo("Sun") == 0) {
			synodicPeriod = rotationPeriod;
		} else {
			synodicPeriod = (orbitalPeriod*rotationPeriod);
			// A tilt above 90 degrees counts as retrograde spin, so the rates add: P·R/(P+R).
			// Otherwise the result is P·R/|P−R|; for example, P=365 and R=1 give about 1.0027.
			// Equal periods give an infinite result.
			if (axialTilt > Math.PI/2.0) { 
				synodicPeriod /= rotationPeriod + orbitalPeriod;
			} else {
				synodicPeriod /= abs(orbitalPeriod - rotationPeriod);
			}
		}
		/* load the texture */
		int resource = PlanetIcons.PLANET_ICONS.get(name.toLowerCase());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Decodes at 1/8 of each dimension, so a 2048-pixel-wide texture loads 256 wide, a 64th of
		// the pixels.
		options.inSampleSize = 8;
		texture = BitmapFactory.decodeResource(ctx.getResources(), resource, options);
		/* calculate semi-minor axis */
		semiMinorAxis = semiMajorAxis * Math.sqrt(1.0-eccentricity*eccentricity);
		/* calculate the rotation matrix */
		double sinAsc, sinPeri, sinInc;
		double cosAsc, cosPeri, cosInc;
		sinAsc = sin(ascendingNode);
		cosAsc = cos(ascendingNode);
		sinInc = sin(inclination);
		cosInc = cos(inclination);
		sinPeri = sin(argOfPerihelion);
		cosPeri = cos(argOfPerihelion);
		
		// Only two rows are built. They are the world directions of the orbit's x and y axes, the
		// basis passed to toPlanePoint and projectOnto throughout.
		double[][] transform = {
				{cosPeri*cosAsc - sinPeri*cosInc*sinAsc, 
				 sinPeri*cosInc*cosAsc + cosPeri*sinAsc,
				 sinInc*sinPeri},
			   
			  	{-sinPeri*cosAsc - cosInc*cosPeri*sinAsc,
			  	 cosInc*cosPeri*cosAsc - sinPeri*sinAsc, 
			  	 sinInc*cosPeri} 
			 };
		/* basis vectors of the orbital plane */
		xAxis = new double[] {transform[0][0], transform[0][1], transform[0][2]};
		yAxis = new double[] {transform[1][0], transform[1][1], transform[1][2]};
		
		/* normal of the orbital plane */
		sinAsc = sin(ascendingNode);
		cosAsc = cos(ascendingNode);
		sinInc = sin(inclination);
		cosInc = cos(inclination);
		poleAxis = new double[] {sinAsc*sinInc, -cosAsc*sinInc, cosInc};
		/* rotation axis of the body, tilted against the orbit normal */
		sinAsc = sin(ascendingNode);
		cosAsc = cos(ascendingNode);
		sinInc = sin(inclination);
		cosInc = cos(inclination);
		double sinEpoch = sin(epochAngle);
		double cosEpoch = cos(epochAngle);
		// The tilt enters negated, so sinRot is −sin(axialTilt) and cosRot equals cos(axialTilt).
		double sinRot = sin(-axialTilt);
		double cosRot = cos(-axialTilt);
		
		poleVector = new double[] {
				cosRot*sinAsc*sinInc - sinRot*(-cosInc*cosEpoch*sinAsc - cosAsc*sinEpoch), 
				-cosAsc*cosRot*sinInc - sinRot*(cosAsc*cosInc*cosEpoch - sinAsc*sinEpoch), 
				cosInc*cosRot - cosEpoch*sinRot*sinInc
			};
		// For the primary, center is this, so this reads the poleVector assigned just above. It
		// must stay after that assignment.
		parentPoleVector = center.poleVector;
		/* for tracking intersections */
		double[] xRange = findCrossings(xAxis[0], yAxis[0]);
		double xSize = xRange[1] - xRange[0];
		double[] yRange = findCrossings(xAxis[1], yAxis[1]);
		double ySize = yRange[1] - yRange[0];
		xSize = Math.max(xSize, ySize);
		double[] zRange = findCrossings(xAxis[2], yAxis[2]);
		/* z axis may be parallel to the xy plane - special case */
		if (zRange[1] - zRange[0] < 0.1*xSize) {
			zRange[0] -= 0.1*xSize;
			zRange[1] += 0.1*xSize;
		}
		axisRanges = new double[][] {xRange, yRange, zRange};
		/* the other orbital bodies can move relative to the current one */
		xRange = new double[] { -Math.toDegrees(Math.PI), Math.toDegrees(Math.PI)};
		// Stays {0, 0} for the primary.
		yRange = new double[2];
		if (!primary) {
			// refineIntersection uses solver, which is non-null only until it is cleared at
			// the end of this block.
			solver = new ArmSolver(this, center);
			final double ownSemiMajor = semiMajorAxis;
			final double centerSemiMajor = center.semiMajorAxis;
			final double[] equinoxLine, nodeLine;
			double[] centerIntersection;
			equinoxLine = OrbitMath.combine(1.0, center.poleAxis, parentPoleVector);
			nodeLine = OrbitMath.combine(1.0, center.poleAxis, poleAxis);
			/* points on both orbits along the line where the orbital planes meet */
			double[] ownIntersection;
			// Null results from combine select these fallbacks. When both are null, the points
			// lie on each orbit's own x axis, with the central one on the negative side.
			if (nodeLine == null) {
				if (equinoxLine != null) {
					centerIntersection = OrbitMath.combine(-centerSemiMajor, equinoxLine, center.poleAxis);
					ownIntersection = OrbitMath.combine(ownSemiMajor, equinoxLine, poleAxis);
				} else {
					centerIntersection = OrbitMath.toPlanePoint(-centerSemiMajor, 0.0, center.xAxis, center.yAxis);
					ownIntersection = OrbitMath.toPlanePoint(ownSemiMajor, 0.0, xAxis, yAxis);
				}
			} else if (ownSemiMajor < centerSemiMajor) {
				ownIntersection = OrbitMath.combine(ownSemiMajor, nodeLine, poleAxis);
				centerIntersection = equinoxLine != null?
						OrbitMath.combine(-centerSemiMajor, equinoxLine, center.poleAxis) :
						OrbitMath.combine(-centerSemiMajor, nodeLine, center.poleAxis);
			} else {
				centerIntersection = OrbitMath.combine(centerSemiMajor, center.poleAxis, nodeLine);
				double[] crossOwn = OrbitMath.combine(1.0, poleAxis, parentPoleVector);
				if (crossOwn != null) {
					ownIntersection = OrbitMath.combine(ownSemiMajor, crossOwn, poleAxis);
				} else {
					ownIntersection = OrbitMath.combine(-ownSemiMajor, nodeLine, poleAxis);
				}
			}
			/* project and locate the angles at which the intersection line crosses
			 * each orbital body */
			double[] ownProjection = OrbitMath.projectOnto(ownIntersection, xAxis, yAxis);
			double ownAngle = OrbitMath.eccentricFromTrueAnomaly(Math.atan2(ownProjection[1], ownProjection[0]), eccentricity);
			double[] centerProjection = OrbitMath.projectOnto(centerIntersection, center.xAxis, center.yAxis);
			double[] params = new double[] {
					ownAngle,
					OrbitMath.eccentricFromTrueAnomaly(Math.atan2(centerProjection[1], centerProjection[0]), center.eccentricity)
			};
			/* only if the angle between the crossings is not zero */
			if (!(abs(solver.angleDegrees(params[0], params[1])) < 1.0e-11)) {
				double[] first = refineIntersection(+1, params[0], params[1]);
				double x2 = first[0];
				/* search in the other direction */
				double x1 = refineIntersection(x2 > 0.0? -1 : +1,
						OrbitMath.shiftAngle(first[1], eccentricity), 
						OrbitMath.shiftAngle(first[2], center.eccentricity))[0];
				// After the swap x1 ≥ x2. x2 is then forced to zero or below, while x1 keeps
				// its sign.
				if (!(x1 > x2)) {
					double temp = x1;
					x1 = x2;
					x2 = temp;
				}
				if (x2 > 0.0) {
					x2 = -x2;
				}
				/* make sure you can see at least something */
				if (abs(x2) < 0.3) {
					x2 = -0.5;
				}
				if (abs(x1) < 0.3) {
					x1 = +0.5;
				}
				// Rounds outward by about one unit and caps at −90. For example, −10.2 gives
				// ceil(−11.699) = −11, −10.6 gives −12, and anything below −88.501 gives −90.
				// The upper end mirrors this with floor.
				if (x2 < -0.5) {
					if (x2 < -88.501) {
						x2 = -90.0;
					} else {
						x2 = Math.ceil(x2 - 1.499);
					}
				}
				yRange[0] = x2;
				if (x1 > 0.5) {
					if (x1 > 88.501) {
						x1 = +90.0;
					} else {
						x1 = Math.floor(x1 + 1.499);
					}
				}
				yRange[1] = x1;
			} else {
				yRange[0] = -0.5;
				yRange[1] = +0.5;
			}
			solver = null;
		}
		angleRanges = new double[][] {xRange, yRange};
		/* initial mean anomaly from the position projected onto the orbital plane */
		double[] projected = OrbitMath.projectOnto(position, xAxis, yAxis);
		// Inverts x = (cos E − e)·a and y = sin E·b from positionFromAnomaly to get the eccentric
		// anomaly E. A point on the positive x axis gives E = 0, so M = 0.
		final double epochAnomaly = Math.atan2(projected[1]/semiMinorAxis, 
				projected[0]/semiMajorAxis + eccentricity);
		/* Kepler's equation: M = E - e sin E */
		phaseOffset = phase = epochAnomaly - eccentricity*sin(epochAnomaly);
		/* calculate the initial rotation angle */
		if (semiMajorAxis > 1.0e-8) {
			// Earth takes a fixed starting angle in degrees instead of one derived from its
			// position.
			if (name.compareTo("Earth")!= 0) {
				double[] rotated = OrbitMath.toEquatorial(ascendingNode, inclination,
						epochAngle, axialTilt, position); 
				final double twoPi = Math.PI+Math.PI;
				rotationAngle = Math.atan2(rotated[1], rotated[0]);
				// atan2 returns (−π, π], and this moves the result into [0, 2π).
				rotationAngle = (rotationAngle + twoPi) % twoPi;
			} else {
				rotationAngle = Math.toRadians(99.96779468685503);
			}
		} else {
			rotationAngle = 0.0;
		}
		initialRotation = rotationAngle;
	}

	/* point opposite the given angle on the ellipse centered at the origin */
	public double[] pointAtAngle(double t) {
		// Negating both terms gives the point at t + π, measured from the ellipse centre. Unlike
		// ellipsePoint, there is no −e focus offset.
		return OrbitMath.toPlanePoint(-cos(t) * semiMajorAxis, -sin(t) * semiMinorAxis, xAxis, yAxis);
	}
	
	/* rotation angle at the given time in milliseconds; returns radians */
	public double rotationAngleAt(long time) {
		/* difference in milliseconds */
		double currentDay = time - Planet.epochMillis;
		/* difference in days since the epoch */
		currentDay /= 86400000;
		/* how much we must rotate by, in radians */
		currentDay = (currentDay * Math.PI * 2.0 / rotationPeriod + initialRotation);
		// Java's % keeps the dividend's sign, so times before the epoch come out negative here and
		// the next line lifts them into [0, 2π). Exactly one rotationPeriod of days after the
		// epoch returns initialRotation.
		currentDay %= Math.PI*2.0;
		currentDay = (currentDay + Math.PI*2.0) % (Math.PI*2.0);
		return currentDay;
	}

	/* range of one world coordinate over the orbit ellipse; dx and dy are that
	 * coordinate's components of the two plane axes */
	public final double[] findCrossings(double dx, double dy) {
		double a, b;		
		double ax, ay, ua;
		double[] bounds;
		
		double xMin, xMax; 
		a = eccentricity;
		b = semiMajorAxis;
		ua = semiMinorAxis;
		xMin = 0.0;
		xMax = 0.0;
		// A body with a semi-major axis of 1e-8 or less reports {0, 0}.
		if (b > 1.0e-8) {
			ax = b*dx;
			ay = ua*dy;
			double tMin, tMax;
			double x0, y0, x1, y1;
			// A near-zero ax would make ay/ax blow up, so ±π/2 is used directly.
			if (abs(ax) < 1.0e-7) {
				/* vertical line - special case */
				tMin = -Math.PI/2.0;
				tMax = +Math.PI/2.0;
			} else {
				/* the two angles where the coordinate reaches an extremum */
				tMax = Math.atan(ay/ax);
				// The extremes of ax·cos t + ay·sin t lie where tan t = ay/ax, half a turn apart.
				tMin = tMax>=0.0? tMax - Math.PI : tMax + Math.PI;
			}
			if (-ax*cos(tMax) - ay*sin(tMax) > 0.0) {
				double temp = tMin;
				tMin = tMax;
				tMax = temp;
			} 
			/* extract the bounding boxes */ 
			bounds = OrbitMath.pointFromFocus(b, ua, a, tMin);
			x0 = bounds[0];
			y0 = bounds[1];
			bounds = OrbitMath.pointFromFocus(b, ua, a, tMax);
			x1 = bounds[0];
			y1 = bounds[1];
			xMin = dx*x0 + dy*y0;
			xMax = dx*x1 + dy*y1;
		}
		return new double[]{xMin, xMax};
	}

	/* advances the orbit and the rotation by dt days; returns the new position */
	public double[] updateState(double dt) {
		double[] next = {0.0, 0.0, 0.0};
		// A body at or below the threshold stays at the origin but still rotates.
		if (semiMajorAxis > 1.0e-8) {
			// dt is in days: one orbitalPeriod advances the phase by exactly one turn. The next
			// line handles negative dt, since % keeps the sign.
			phase = (dt * Math.PI*2.0 / orbitalPeriod + phase) % (Math.PI*2.0);
			phase = (phase + Math.PI*2.0) % (Math.PI*2.0);
			next = positionFromAnomaly(phase);
		}
		/* rotation angle */
		rotationAngle = (dt * Math.PI*2.0 / rotationPeriod + rotationAngle) % (Math.PI*2.0);
		rotationAngle = (rotationAngle + Math.PI*2.0)%(Math.PI*2.0);
		position = next;
		return next;
	}
	
	/* position and velocity of the planet at the given time in milliseconds */
	public double[][] stateAt(long query) {
		double[] planetPos;
		double fieldX, fieldY;
		
		double elapsed = query - Planet.epochMillis;
		double currentAngle = (elapsed / 86400000.0 * Math.PI*2.0 / orbitalPeriod + phaseOffset) % 
				(Math.PI*2.0);
		planetPos = positionFromAnomaly(currentAngle);
		/* no velocity plotting for the sun */
		if (semiMajorAxis <= 1.0e-4) {
			fieldX = 0.0;
			fieldY = 0.0;
		} else {
			/* calculate the orbital field */
			double anomaly = OrbitMath.eccentricAnomaly(eccentricity, currentAngle);
			final double msPerDay = 86400000.0;
			// The period is converted to milliseconds, so the field components are per
			// millisecond.
			double rate = Math.PI*2.0 /
					((1.0 - Math.cos(anomaly) * eccentricity) * (orbitalPeriod * msPerDay));
			/* in the orbital plane */
			fieldX = -Math.sin(anomaly)*semiMajorAxis*rate;
			fieldY = Math.cos(anomaly)*semiMinorAxis*rate;
		}
		double[] planetField = OrbitMath.toPlanePoint(fieldX, fieldY, xAxis, yAxis);
		return new double[][] {planetPos, planetField};
	}
	
	/* position on the orbit for the given mean anomaly */
	public final double[] positionFromAnomaly(double meanAnomaly) {
		double anomaly = OrbitMath.eccentricAnomaly(eccentricity, meanAnomaly);
		// The −e·a term places the point relative to the focus rather than the ellipse centre.
		return OrbitMath.toPlanePoint((Math.cos(anomaly) - eccentricity) * semiMajorAxis,
				Math.sin(anomaly) * semiMinorAxis, xAxis, yAxis);
	}

	/* refines an orbit crossing starting from the angles u0 and u1; returns the
	 * angle value and the angles on both orbits */
	public final double[] refineIntersection(int sign, double u0, double u1) {
		// Planet sets solver only inside its constructor and clears it before returning.
		double[] intersection = solver.refine(sign, u0, u1);
		double angle0 = OrbitMath.normalizeAngle(intersection[0]);
		double angle1 = OrbitMath.normalizeAngle(intersection[1]);
		double separation = solver.angleDegrees(angle0, angle1);
		
		/* the other direction */
		if (intersection[2] < 0.0) {
			double w0, w1;
			/* shift the angle on the shorter arm */
			if (solver.firstLength < solver.secondLength) {
				w0 = OrbitMath.shiftAngle(angle0, solver.first.eccentricity);
				w1 = angle1;
			} else {
				w1 = OrbitMath.shiftAngle(angle1, solver.second.eccentricity);
				w0 = angle0;
			}
			double[] temp = solver.refine(sign, w0, w1);
			double t0 = OrbitMath.normalizeAngle(temp[0]);
			double t1 = OrbitMath.normalizeAngle(temp[1]);
			double u = solver.angleDegrees(t0, t1);
			if ((temp[2] > 0.0) || (u - separation)*sign > 0.0) {
				angle0 = t0;
				angle1 = t1;
				separation = u;
			}
		}
		// Ratio of the shorter arm to the longer, never above 1. For example, arms of 1.0 and 5.2
		// give about 0.19.
		double dL = solver.firstLength > solver.secondLength? 
				solver.secondLength/solver.firstLength :
				solver.firstLength/solver.secondLength;
		double ecc = (solver.firstLength > solver.secondLength? 
				solver.first: solver.second).eccentricity;
		
		// Arms of 1.0 and 5.2 skip this pass unless the longer arm's body has an eccentricity of
		// at least 0.4.
		if ((dL >= 0.35) || (ecc >= 0.4)) {
			double[] solved = solver.solve(angle0, angle1);
			separation = solved[0];
			double solved0 = solved[1];
			angle1 = solved[2];
			if (solved[3] < 0.0) {
				/* try again from the shifted angle */
				double y0, y1;
				if (solver.firstLength < solver.secondLength) {
					y0 = OrbitMath.shiftAngle(solved0, solver.first.eccentricity);
					y1 = angle1;
				} else {
					y1 = OrbitMath.shiftAngle(angle1, solver.second.eccentricity);
					y0 = solved0;
				}
				double[] retry = solver.refine(sign, y0, y1);
				angle0 = OrbitMath.normalizeAngle(retry[0]);
				double retry1 = OrbitMath.normalizeAngle(retry[1]);
				double retrySeparation = solver.angleDegrees(angle0, retry1);
				double[] resolved = solver.solve(angle0, retry1);
				// While solve still reports a negative flag, the earlier result lying further
				// toward sign is kept.
				if (resolved[3] < 0.0) {
					if ((resolved[0] - separation)*sign < 0.0) {
						angle0 = solved0;
					} else if ((resolved[0] - retrySeparation)*sign < 0.0) {
						angle1 = retry1;
						separation = retrySeparation;
					} else {
						separation = resolved[0];
						angle0 = resolved[1];
						angle1 = resolved[2];
					}
				} else {
					separation = resolved[0];
					angle0 = resolved[1];
					angle1 = resolved[2];
				}
			} else {
				angle0 = solved0;
			}
		}
		
		return new double[] {separation, OrbitMath.normalizeAngle(angle0), OrbitMath.normalizeAngle(angle1)};
	}
	
	/* position on its orbit ellipse at the specified theta angle */
	public double[] ellipsePoint(double t) {
		// t is the eccentric anomaly. positionFromAnomaly gives the same point after solving
		// Kepler's equation.
		return OrbitMath.toPlanePoint((Math.cos(t) - eccentricity)*semiMajorAxis, 
				Math.sin(t)*semiMinorAxis, xAxis, yAxis);
	}
	
	/* velocity at given theta angle */
	public double[] velocityAt(double t) { 
		// This is the derivative of ellipsePoint with respect to t, not to time, so its length is
		// not a speed.
		return OrbitMath.toPlanePoint(-Math.sin(t)*semiMajorAxis, 
				Math.cos(t)*semiMinorAxis, xAxis, yAxis);
	}
}
