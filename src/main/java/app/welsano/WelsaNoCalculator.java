package app.welsano;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.cyvatix.R;

import calculations.Ephemeris;
import kinematics.Planet;
import orbits.OrbitMath;
import planets.util.CodedException;
import planets.util.DateUtils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Calculates rise, transit and set of a planet as seen from an observing planet.
 */
public class WelsaNoCalculator {
    // reference to the calling context
    public final WeakReference<Context> contextRef;
    /**
     * the observing body, on which the site of the ephemeris lies.
     */
    public final Planet planet;
    public final Ephemeris ephemeris;
    /**
     * the rotation period of the planet in milliseconds.
     */
    public final long siderealDayMillis;
    /**
     * the synodic period of the planet in milliseconds.
     */
    public final long solarDayMillis;
    public final Planet target;
    /**
     * labels of the table; possibly translated
     */
    public static String riseLabel;
    public static String azimuthLabel;
    public static String transitLabel;
    public static String altitudeLabel;
    public static String setLabel;
    public final DateFormat formatter;

    /**
     * Constructor. Uses text strings from resources.
     *
     * @param context a reference from the calling activity
     * @param timeZone the time zone of the city where we want to calculate Rise-Transit-Set
     * @param ephemeris a reference to the Ephemeris class
     * @param target the body whose rise, transit and set are calculated
     */
    public WelsaNoCalculator(final Context context, final TimeZone timeZone,
                                 final Ephemeris ephemeris, final Planet target) {
        // Only a weak reference is held, so this object does not keep the context from being
        // collected; the context is used directly only while constructing.
        this.contextRef = new WeakReference<Context>(context);
        this.formatter = DateUtils.getDateTimeWithEraFormat(timeZone);
        this.ephemeris = ephemeris;
        this.planet = ephemeris.planet;
        // days to milliseconds
        this.siderealDayMillis = (long) (planet.rotationPeriod * 8.64E07);
        this.solarDayMillis = (long) (planet.synodicPeriod * 8.64E07);
        this.target = target;
        final Resources resources = context.getResources();
        // The labels are static, so every new instance overwrites them for all instances with the
        // strings of its own context.
        riseLabel = resources.getString(R.string.lbl_rise);
        transitLabel = resources.getString(R.string.lbl_transit);
        setLabel = resources.getString(R.string.lbl_set);
        azimuthLabel = resources.getString(R.string.lbl_azimuth);
        altitudeLabel = resources.getString(R.string.lbl_altitude);
    }

    /**
     * Formats an angle in radians as degrees, truncated to two decimals.
     */
    public static String formatDegrees(double radians) {
        StringBuilder sb = new StringBuilder(12);
        final double degrees = Math.toDegrees(radians); // angle to degrees
        final double sign = Math.signum(degrees);
        // Truncates the magnitude, then reapplies the sign, so negative angles also round toward
        // zero: 0.5 rad is 28.6478 degrees, giving 2864 and " 28.64"; -0.5 rad gives " -28.64".
        final int degreesInt = (int) (100 * Math.abs(degrees));
        sb.append(" ");
        sb.append(sign * degreesInt / 100.0);
        // HTML entity; the text is meant for the HTML table built below.
        sb.append("&deg;");
        return sb.toString();
    }

    /**
     * Steps forward (or backward) from the given time until the angle has moved a quarter turn
     * away from its start value and then searches the transit from there.
     */
    public final long[] findEventTime(final long rotationTime, final boolean getTransit) {
        final long direction;
        if (getTransit) {
            direction = 1L;
        } else {
            direction = -1L;
        }
        final long searchTime;
        if (siderealDayMillis < solarDayMillis) {
            // Each step is half of the smaller window, e.g. 43,200,000 ms (12 h) for a 1-day
            // rotation period shorter than the synodic one.
            searchTime = direction * (siderealDayMillis / 2L);
        } else {
            searchTime = direction * (solarDayMillis / 2L);
        }

        final double[] rotParam = computeAngles(rotationTime);
        double intersectingAngle = rotParam[0];
        if (direction > 0L) { // match nearest 0.0 when stepping forward
            // An angle at or just above 0 counts as 2 pi, so the forward search measures its
            // quarter turn from the far end of the range.
            if (intersectingAngle < 0.0001) {
                intersectingAngle = 2.0 * Math.PI;
            }
        } else { // match nearest 2 pi when stepping backward
            // This threshold lies just below 2 pi (2 pi minus 0.0001); angles above it count as 0
            // when stepping backward.
            if (intersectingAngle > 2.0 * Math.PI - 0.0001) {
                intersectingAngle = 0.0;
            }
        }
        long time = rotationTime;
        double minAngle = 0.0;
        // Takes at least one step, since minAngle starts at 0; the loop ends only once the angle
        // differs from the start value by at least pi/2, and it has no iteration limit.
        while (Math.abs(minAngle) < Math.PI / 2.0) {
            time += searchTime;
            minAngle = computeAngles(time)[0] - intersectingAngle;
        }
        return getTransitTime(time);
    }

    /**
     * Returns the altitude of the planet at the given time.
     *
     * @param millis the time
     * @return the altitude in radians
     */
    public final double altitudeAt(final long millis) {
        // Index 1 of the horizontal position is the altitude; buildWelsaNoSetHtml uses index 0
        // as the azimuth.
        return ephemeris.getHorizontalPosition(millis, target, planet)[1];
    }

    /**
     * Compute and return the angle of the target relative to the rotation of the planet
     * and the slope of that angle.
     *
     * @param rotationTime the time to compute the angles
     * @return the angle on [0, 2 pi) and its (negative) slope, as a double array
     */
    public final double[] computeAngles(final long rotationTime) {
        final double[] angles = ephemeris.getEquatorialPosition(rotationTime, target, planet);
        final double ra = angles[0];
        final double slope = angles[2];
        final double rotAngle = planet.rotationAngleAt(rotationTime);
        double angle =
                OrbitMath.normalizeAngle(ra - (rotAngle + ephemeris.siteLongitude));
        double angleSlope = slope - 2.0 * Math.PI / siderealDayMillis;
        // The returned slope is always negative; a non-negative value is replaced by the rotation
        // term alone.
        if (angleSlope >= 0.0) {
            angleSlope = -2.0 * Math.PI / siderealDayMillis;
        }
        return new double[]{angle, angleSlope};
    }

    /**
     * Searches the time between start and end where the altitude crosses the given limit.
     */
    public final long getRiseOrSetTime(final boolean getRise,
                                       final double lowerAltitudeLimit, final long start, final long end)
            throws CodedException {

        double startAltitude = altitudeAt(start);
        double endAltitude = altitudeAt(end);
        // no rise or set
        if ((getRise && startAltitude > lowerAltitudeLimit)
                || (!getRise && endAltitude > lowerAltitudeLimit)) {
            final String startTime = formatter.format(start);
            final String endTime = formatter.format(end);
            throw new CodedException(1, "-Method getRiseOrSetTime: there exists"
                    + " no rise or set within " + startTime
                    + " - " + endTime);
        }
        // rise: sign= +1, set: sign= -1
        final double slopeSign;
        if (getRise) {
            slopeSign = 1.0;
        } else {
            slopeSign = -1.0;
        }
        long time = 0L;
        double altitudeDiff = 1.0;
        long lower = start;
        long upper = end;
        // maximum 20 iterations
        int iterations;
        // altitudeDiff starts at 1.0, so at least one iteration always runs.
        for (iterations = 0; Math.abs(altitudeDiff) > 1e-05 && iterations < 20; iterations++) {
            /*
             * Find interpolated point based on the altitudes at start and end.
             */
            double slope = 1.0 * (upper - lower);
            slope = (endAltitude - startAltitude) / slope;
            // Linear interpolation for the crossing: lower 0, upper 1000 ms, altitudes -0.1 and
            // 0.1, limit 0 give a slope of 0.0002 per ms and time 500.
            time = lower - (long) ((startAltitude - lowerAltitudeLimit) / slope);
            // The sign makes a positive value mean the crossing already lies before time, for
            // rises and sets alike.
            altitudeDiff = slopeSign * (altitudeAt(time) - lowerAltitudeLimit);
            if (altitudeDiff <= 0.0) {
                // Written as (upper - time) / 2 + time so the sum of two large millisecond values
                // cannot overflow a long.
                final long midTime = (upper - time) / 2L + time;
                // An extra midpoint probe also pulls upper in, so the bracket shrinks faster than
                // by interpolation alone.
                if (slopeSign * (altitudeAt(midTime) - lowerAltitudeLimit) > 0.0) {
                    upper = midTime;
                }
                lower = time;
            } else {
                final long midTime = time - (time - lower) / 2L;
                if (slopeSign * (altitudeAt(midTime) - lowerAltitudeLimit) <= 0.0) {
                    lower = midTime;
                }
                upper = time;
            }
            // An inverted bracket throws code -1, which callers log.
            if (lower > upper) {
                final String t1 = formatter.format(lower);
                final String t2 = formatter.format(upper);
                throw new CodedException(-1, "-Method getRiseOrSetTime: iteration"
                        + " error; t1 must be < t2: t1=  " + t1 + ", t2= " + t2);
            }
            // Altitudes at the new bracket ends feed the next interpolation.
            startAltitude = altitudeAt(lower);
            endAltitude = altitudeAt(upper);
        }
        if ((iterations >= 20) && (Math.abs(altitudeDiff) > 1e-05)) {
            final String startTime = formatter.format(start);
            final String endTime = formatter.format(end);
            throw new CodedException(-1, "-Method getRiseOrSetTime: maximum"
                    + " number of iterations exceeded within "
                    + startTime + " - " + endTime);
        }
        return time;
    }

    /**
     * Returns the tangent of the angle and its first derivative at the given time.
     *
     * @param millis the time
     * @return The tangent and slope at the given time, as a 2-double array.
     */
    public final double[] computeTanSlope(final long millis) {
        final double[] paramDerivs = computeAngles(millis);
        final double angle = paramDerivs[0];
        final double deriv = paramDerivs[1];
        final double tan = Math.tan(angle);
        final double cos = Math.cos(angle);
        // d(tan a)/dt = (da/dt) / cos^2(a); tan is zero both at angle 0 and at pi, and
        // getTransitTime reports which of the two it found.
        return new double[]{tan, deriv / (cos * cos)};
    }

    /**
     * Newton iteration for the time where the tangent of the angle becomes zero.
     *
     * @return the found time and 1 or -1 depending on whether the angle is away from or near pi;
     * 0 if the iteration did not converge
     */
    public final long[] getTransitTime(long rotTime) {
        double[] tanSlopeDeriv = computeTanSlope(rotTime);
        double tangent = tanSlopeDeriv[0];
        // Half of the smaller window; steps below are limited to half of this.
        long searchTime = Math.min(siderealDayMillis, solarDayMillis) / 2L;
        // move away from a steep tangent before iterating
        if (Math.abs(tangent) > 15.0) {
            rotTime = (long) Math.signum(tangent) * searchTime / 2L + rotTime;
            tanSlopeDeriv = computeTanSlope(rotTime);
        }
        // Formatted before iterating so the log shows the start time, not the last estimate.
        final String time = formatter.format(rotTime);
        int iterations = 0;
        // Holds the tangent after each step; iteration stops once its magnitude is at most 1e-05
        // or after 20 steps.
        double lastTangent = 1.0;
        // start iteration
        while (Math.abs(lastTangent) > 1e-05 && iterations < 20) {
            tangent = tanSlopeDeriv[0];
            // Newton step t - f/f' on the tangent.
            long newRotTime = rotTime - (long) (tangent / tanSlopeDeriv[1]);
            final long timeDiff = newRotTime - rotTime;
            // limit the step size
            if (Math.abs(timeDiff) > searchTime / 2L) {
                final long sign;
                if (timeDiff > 0L) {
                    sign = 1L;
                } else {
                    sign = -1L;
                }
                newRotTime = sign * searchTime / 2L + rotTime;
            }
            tanSlopeDeriv = computeTanSlope(newRotTime);
            final double newTangent = tanSlopeDeriv[0];
            // Close to the root the secant slope replaces the analytic derivative, but only while
            // it stays negative like the slope from computeAngles.
            if (Math.abs(newTangent) < 0.5) {
                double deltaSlope = (tangent - newTangent) / (1.0 * (rotTime - newRotTime));
                if (deltaSlope < 0.0) {
                    tanSlopeDeriv[1] = deltaSlope;
                }
            }
            lastTangent = newTangent;
            iterations++;
            rotTime = newRotTime;
        }
        // On non-convergence the flag returned below is 0.
        if ((iterations >= 20) && (Math.abs(lastTangent) > 1e-05)) {
            Log.e("BoP-WelsaNo", "getTransitTime;number of maximum iterations exceeded, starting with " + time);
        } else { // accept the found time
            final double rotationAngle = computeAngles(rotTime)[0];
            // Angles more than 0.1 rad from pi give flag 1; those within 0.1 rad of pi give -1.
            if ((rotationAngle > Math.PI + 0.1)
                    || (rotationAngle < Math.PI - 0.1)) {
                return new long[]{rotTime, 1L};
            } else {
                return new long[]{rotTime, -1L};
            }
        }
        return new long[]{rotTime, 0L};
    }

    /*  +++++++++++++++++++++++++++++  RISE, TRANSIT, SET      +++++++++++++++++++++++++ */

    /**
     * Calculate rise, transit, set.
     *
     * @param lowerElAngle the lower elevation limit for the Rise-Set table
     * @param earlierTime the time before the transit to search for the rise
     * @param transitTime the transit time
     * @param laterTime the time after the transit to search for the set
     * @return a StringBuilder with three table rows for rise time and azimuth, transit time
     * and altitude, and set time and azimuth.
     */
    public final StringBuilder buildWelsaNoSetHtml(final double lowerElAngle,
                                                       final long earlierTime, final long transitTime, final long laterTime) {
        final String formattedTransitTime = formatter.format(transitTime);
        final double transAlt = altitudeAt(transitTime);
        final String formattedTransitAlt = formatDegrees(transAlt);
        // "--" stays for any event not found, and for rise and set when the transit altitude is
        // not above the limit.
        String riseTime = "--";
        String riseAz = "--";
        String setTime = "--";
        String setAz = "--";
        long foundTime;
        double measurement;
        if (transAlt > lowerElAngle) {
            // examine the earlier time for possible rise
            measurement = altitudeAt(earlierTime);
            // A rise is searched only if the planet is below the limit at earlierTime, so
            // [earlierTime, transitTime] brackets the crossing.
            if (measurement < lowerElAngle) {
                try {
                    foundTime = getRiseOrSetTime(true, lowerElAngle, earlierTime, transitTime);
                    riseTime = formatter.format(foundTime);
                    measurement = ephemeris.getHorizontalPosition(foundTime, target, planet)[0];
                    riseAz = formatDegrees(measurement);
                } catch (CodedException e) {
                    // Code 1 (no event) silently leaves "--"; only iteration errors are logged.
                    if (e.code == -1) {
                        Log.e("BoP-WelsaNo", "recordRiseTransSet; error: " + e.getMessage());
                    }
                }
            }
            // examine the later time for setting
            measurement = altitudeAt(laterTime);
            if (measurement < lowerElAngle) {
                try {
                    foundTime = getRiseOrSetTime(false, lowerElAngle, transitTime, laterTime);
                    setTime = formatter.format(foundTime);
                    measurement = ephemeris.getHorizontalPosition(foundTime, target, planet)[0];
                    setAz = formatDegrees(measurement);
                } catch (CodedException e) {
                    if (e.code == -1) {
                        Log.e("BoP-WelsaNo", "recordRiseTransSet; error: " + e.getMessage());
                    }
                }
            }
        }
        // prepare for this planet
        final StringBuilder rts = new StringBuilder("<tr><td>");
        rts.append(riseLabel);
        rts.append("</td><td>");
        rts.append(riseTime);
        rts.append("</td><td>");
        rts.append(azimuthLabel);
        rts.append("</td>");
        rts.append("<td class=\"nowrap\">");
        rts.append(riseAz);
        rts.append("</td></tr>");
        rts.append("<tr><td>");
        rts.append(transitLabel);
        rts.append("</td><td>");
        rts.append(formattedTransitTime);
        rts.append("</td><td>");
        rts.append(altitudeLabel);
        rts.append("</td>");   // transit
        rts.append("<td class=\"nowrap\">");
        rts.append(formattedTransitAlt);
        rts.append("</td></tr>");   // transit
        // The set row carries the "border" class, closing the three-row block of one planet.
        rts.append("<tr class=\"border\"><td>");
        rts.append(setLabel);
        rts.append("</td><td>");
        rts.append(setTime);
        rts.append("</td><td>");
        rts.append(azimuthLabel);
        rts.append("</td>");
        rts.append("<td class=\"nowrap\">");
        rts.append(setAz);
        rts.append("</td></tr>");   // set
        rts.trimToSize();
        return rts;
    }

}
