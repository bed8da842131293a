package kinematics;

import orbits.OrbitMath;

/** Tangency solver for two curves, each parameterised by an angle, with Newton and line-search refinements. */
public class ArmSolver {

    public final Planet first, second;

    public final double[] axis;
    public final double secondLength, firstLength;

    public ArmSolver(Planet first, Planet second) {
        this.second = second;
        this.first = first;
        this.axis = second.poleVector;
        this.secondLength = second.semiMajorAxis;
        this.firstLength = first.semiMajorAxis;}

    /**
     * Evaluates the two tangency residuals at the given angles.
     * @param a1 The angle on the first curve.
     * @param a2 The angle on the second curve.
     * @return both residuals, the partial derivatives of the first residual by a1 and a2, those of the second residual by a1 and a2, and the Jacobian determinant.*/
    public double[] evaluate(double a1, double a2) {
        double[] u1     = gradient(a1, a2);
        double[] r1     = this.first.velocityAt(a1);
        double   dh1Exp = OrbitMath.dot(u1, r1);

        double[] r2     = this.second.velocityAt(a2);
        double   dh2Exp = -OrbitMath.dot(u1, r2);

        double[] diff   = OrbitMath.subtract(this.first.ellipsePoint(a1), this.second.ellipsePoint(a2));
        // Coinciding points give a zero distance and so infinite or NaN entries.
        double   diffMag = Math.sqrt(OrbitMath.dot(diff, diff));
        double[] d12    = OrbitMath.scale(1/diffMag, diff);
        double   poleXD = OrbitMath.dot(this.axis, d12);
        double   cos    = OrbitMath.dot(d12, r1);

        // derivative of the gradient with respect to a1
        double[] dA     = OrbitMath.add(
                OrbitMath.add(
                       OrbitMath.scale(-poleXD * diffMag, OrbitMath.subtract(r1, OrbitMath.scale(cos, d12))),
                       OrbitMath.scale(-dh1Exp/diffMag, d12)),
                OrbitMath.scale(2 * cos/diffMag, this.gradient(a1, a2)));

        // Product rule. r2 does not depend on a1, so dh2Tot has only the gradient term.
        double dh1Tot = OrbitMath.dot(dA, r1) + OrbitMath.dot(u1, this.first.pointAtAngle(a1));
        double dh2Tot = -OrbitMath.dot(dA, r2);

        // derivative of the gradient with respect to a2
        double[] dB     = OrbitMath.add(OrbitMath.add(
                OrbitMath.scale(diffMag * OrbitMath.dot(this.axis, d12), OrbitMath.subtract(r2, OrbitMath.scale(OrbitMath.dot(d12, r2), d12))),
                            OrbitMath.scale(-dh2Exp/diffMag, d12)),
                                            OrbitMath.scale(-2*OrbitMath.dot(r2, d12)/diffMag, this.gradient(a1, a2)));

        double dH1Tot = OrbitMath.dot(dB, r1);
        // r1 does not depend on a2, so dH1Tot has no acceleration term.
        double dH2Tot = -OrbitMath.dot(dB, r2) - OrbitMath.dot(u1, this.second.pointAtAngle(a2));

        // Layout is h1, h2, dh1/da1, dh1/da2, dh2/da1, dh2/da2, then the Jacobian determinant
        // [2]*[5] - [3]*[4].
        return new double[]{dh1Exp, dh2Exp, dh1Tot, dH1Tot, dh2Tot, dH2Tot, dh1Tot*dH2Tot - dH1Tot*dh2Tot};
    }

    /** Newton iteration on the two residuals, starting at (a1, a2).
     * @return the angle in degrees, the two angles and the determinant; on failure the start angles and a zero determinant.
     */
    public final double[] solve(double a1, double a2) {
        final int MAX_ITERS = 25;
        final double TOL = 1e-7, MAX_STEP = 1.2, CLAMPED_STEP = 0.3;

        double[] evaled = this.evaluate(a1, a2);
        double h1 = evaled[0], h2 = evaled[1];
        double  A = evaled[6];

        double delta = 2*TOL;
        double cur1 = a1, cur2 = a2;
        for (int iter = 0; delta > TOL && iter < MAX_ITERS; iter++) {
            // Cramer's rule for J·(dA, dB) = -(h1, h2) with J = [[e2, e3], [e4, e5]]. A zero
            // determinant gives an infinite or NaN step.
            double dA = (evaled[3] * h2 + -h1 * evaled[5]) / A;
            double dB = (h1 * evaled[4] + -evaled[2] * h2) / A;
            // When the larger component exceeds 1.2, it becomes 0.3 of the same sign and the ratio
            // keeps the direction. For example, dA = 2, dB = 0.5 becomes dA = 0.3, dB = 0.075.
            double ratio = dB / dA;

            // limit large steps
            if (Math.abs(ratio) > 1) {if (Math.abs(dB) > MAX_STEP) {dB = Math.signum(dB) * CLAMPED_STEP; dA = dB / ratio;}}
            else {if (Math.abs(dA) > MAX_STEP) {dA = Math.signum(dA) * CLAMPED_STEP; dB = dA * ratio;}}

            cur1 += dA;
            cur2 += dB;
            evaled = this.evaluate(cur1, cur2);
            h1 = evaled[0];
            h2 = evaled[1];
            A = evaled[6];
            delta = 0.5 * (Math.abs(h2) + Math.abs(h1));
        }
        // The last entry is 0 when converged and -1 when the residuals stayed above TOL for all 25
        // iterations.
        double[] ei = {cur1, cur2, A, (delta <= TOL) ? 0.0 : -1.0};

        double determinant;
        double degrees;
        if (ei[3] < 0) {
            // On failure the start angles are returned unwrapped, with a zero determinant.
            degrees = Math.toDegrees(Math.asin(cosine(a1, a2)));
            determinant = 0.0;
        } else {
            a1 = OrbitMath.wrapAngle(ei[0]);
            a2 = OrbitMath.wrapAngle(ei[1]);
            determinant = ei[2];
            degrees = this.angleDegrees(a1, a2);
        }

        return new double[]{degrees, a1, a2, determinant};
    }

    /**
     * @return the angle, in degrees, whose sine is {@link #cosine(double, double)}.
     */
    public double angleDegrees(double a1, double a2) {
        return Math.toDegrees(Math.asin(this.cosine(a1, a2)));}

    /**
     * @return the component of the axis along the unit vector from the second curve's point to the first's, clamped to [-1, 1]. */
    public final double cosine(double a1, double a2) {
        double[] tangentDiff = OrbitMath.subtract(this.first.ellipsePoint(a1), this.second.ellipsePoint(a2));
        double diffLen = Math.sqrt(OrbitMath.dot(tangentDiff, tangentDiff));
        double cos = OrbitMath.dot(this.axis, tangentDiff)/diffLen;
        // Rounding can push the ratio just past 1; clamping keeps Math.asin from returning NaN.
        return (Math.abs(cos) > 1) ? Math.signum(cos) : cos;}

    /**
     * @return the axis without its component along the difference direction, scaled by the squared distance between the two points.*/
    public final double[] gradient(double a1, double a2) {
        double[] tangentDiff = OrbitMath.subtract(this.first.ellipsePoint(a1), this.second.ellipsePoint(a2));
        double D = OrbitMath.dot(tangentDiff, tangentDiff);
        double[] heightAxis = OrbitMath.scale(1/Math.sqrt(D), tangentDiff);
        double[] axisPart = OrbitMath.scale(OrbitMath.dot(this.axis, heightAxis), heightAxis);
        return OrbitMath.scale(D, OrbitMath.subtract(this.axis, axisPart));}

    /**
     * Steps along the residual direction, sizing each step with a line search on {@link #cosine(double, double)}, until the steps get small.
     * @param direction its sign gives the search direction.
     * @return the wrapped angles of both curves and the last determinant.
     */
    public final double[] refine(int direction, double a1, double a2) {
        final int MAXPOINTS = 25;
        final int SECANT_ITERS = 20;
        // Halving from 1.2 stops once w is at most 2^-9, after ten halvings.
        final double INITIAL_W = 1.2, UPPER_BOUND_W = 1.2, LOWER_BOUND_W = 0.001953125;

        double D = 1;

        int direct_sign = (direction < 0) ? -1 : 1;
        for (int iter = 0; iter < MAXPOINTS; iter++) {
            double[] evaled = evaluate(a1, a2);
            double h1 = evaled[0];
            double h2 = evaled[1];
            D = evaled[6];

            double[] tangentDiff = OrbitMath.subtract(this.first.ellipsePoint(a1), this.second.ellipsePoint(a2));
            double lenSq = OrbitMath.dot(tangentDiff, tangentDiff);
            // Cube of the distance; a distance of 2 divides both residuals by 8.
            double Dsq3 = Math.sqrt(lenSq) * lenSq;
            double a1_D = h1 / Dsq3;
            double a2_D = h2 / Dsq3;
            double a_dist = Math.sqrt(a2_D * a2_D + a1_D * a1_D);

            // A near-zero direction skips the line search and applies the tiny scaled residuals as
            // the step, which always ends the loop.
            if (Math.abs(a_dist) > 1e-10) {
                double a1_dist = a1_D / a_dist;  // normalised direction
                double a2_dist = a2_D / a_dist;

                double w0 = direct_sign * INITIAL_W;
                double cent1 = a1 + w0*a1_dist;
                double cent2 = a2 + w0*a2_dist;
                double f0 = cosine(a1, a2);
                double f1 = cosine(cent1, cent2);
                double f2 = cosine(a1+2*w0*a1_dist, a2+2*w0*a2_dist);

                // line search: halve the step while the near sample is no better, double it while the far one still is
                double w = INITIAL_W;
                int bracket = 0;
                for (int secant_iters = 0; bracket == 0 && secant_iters < SECANT_ITERS; secant_iters++) {
                    if ((f0 - f1) * direct_sign >= 0) {
                        if (!(w > LOWER_BOUND_W)) {bracket = -1; break;}
                        w *= 0.5;
                        double step = direct_sign * w;
                        f2 = cosine(step*a1_dist + a1, step*a2_dist + a2);
                    }
                    else {
                        if (!((f2 - f1) * direct_sign > 0)) {bracket = -1; continue;}
                        // Widening stops once either angle step reaches 1.2; bracket 1 skips the
                        // parabolic fit.
                        if (!(Math.abs(w*a1_dist) < UPPER_BOUND_W) || !(Math.abs(w*a2_dist) < UPPER_BOUND_W)) {bracket = 1; break;}
                        w *= 2.0;
                        double step = direct_sign * 2 * w;
                        f1 = cosine(step*a1_dist + a1, step*a2_dist + a2);
                    }
                    // Keeps f0, f1 and f2 as the samples at 0, w and 2w. After halving, the new
                    // sample at w becomes f1; after doubling, the old 2w sample becomes f1. The
                    // break and continue exits skip this swap.
                    double swap = f2;
                    f2 = f1;
                    f1 = swap;
                }

                // parabolic estimate of the best step through the three samples
                if (bracket < 0) {
                    double curvature = f1 * 2.0 - f0 - f2;
                    if (Math.abs(curvature) > 0.0005) {
                        // Vertex of the parabola through (0, f0), (w, f1) and (2w, f2). It is
                        // skipped when the curvature is near zero, which leaves w as the step.
                        w = (f1 * 4.0 - f0 * 3.0 - f2) / curvature * w * 0.5;
                    }
                }
                a1_D = a1_dist * w * direct_sign;
                a2_D = w * a2_dist * direct_sign;
            }
            a1 += a1_D;
            a2 += a2_D;
            if (Math.abs(a1_D) < 0.02 && Math.abs(a2_D) < 0.02) break;
        }
        return new double[]{OrbitMath.wrapAngle(a1), OrbitMath.wrapAngle(a2), D};
    }

    }
