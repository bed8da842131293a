package calculations;

import kinematics.Planet;

/*
 * Ecliptic view: the positions projected on two axes of the ecliptic frame, in AU or, with
 * logScale 1, with the distance on a logarithmic scale.
 */
public class EclipticCalculator extends SiteInfo {
	/* distance in AU that the logarithmic scale shows as log10(2) */
	private static final double LOG_UNIT = 0.1;
	/* index of the first of the two plotted axes of the ecliptic frame */
	public final int firstAxis;
	/* the frame shows 1/zoomMode of the bodies' range */
	public final int zoomMode;
	public final int logScale;

	public EclipticCalculator(Planet[] planets, int firstAxis, int zoomMode, int logScale) {
		super(planets, logScale);
		this.firstAxis = firstAxis;
		this.zoomMode = Math.max(1, zoomMode);
		this.logScale = logScale;
	}

	@Override
	public double[] project(Planet target, double[] position) {
		double x = position[firstAxis];
		double y = position[firstAxis + 1];
		if (logScale == 1) {
			double r = Math.hypot(x, y);
			if (r > 0.0) {
				double scale = Math.log10(1.0 + r/LOG_UNIT)/r;
				x *= scale;
				y *= scale;
			}
		}
		return new double[] {x, y};
	}

	@Override
	public double[] computeFrame(int width, int height) {
		double[][] observerRanges = planet.axisRanges;
		/* the observing body itself stands at the origin */
		double[] xRange = {0.0, 0.0}, yRange = {0.0, 0.0};
		for (Planet body : planets) {
			if (body.primary) {
				continue;
			}
			double[][] ranges = body.axisRanges;
			xRange[0] = Math.min(xRange[0], ranges[firstAxis][0] - observerRanges[firstAxis][1]);
			xRange[1] = Math.max(xRange[1], ranges[firstAxis][1] - observerRanges[firstAxis][0]);
			yRange[0] = Math.min(yRange[0], ranges[firstAxis + 1][0] - observerRanges[firstAxis + 1][1]);
			yRange[1] = Math.max(yRange[1], ranges[firstAxis + 1][1] - observerRanges[firstAxis + 1][0]);
		}
		if (logScale == 1) {
			double r = 0.0;
			for (double x : xRange) {
				for (double y : yRange) {
					r = Math.max(r, Math.hypot(x, y));
				}
			}
			double extent = Math.log10(1.0 + r/LOG_UNIT);
			xRange = new double[] {-extent, extent};
			yRange = new double[] {-extent, extent};
		}
		/* a margin of 5 %, and at least some room around the origin */
		double margin = Math.max(0.05*Math.max(xRange[1] - xRange[0], yRange[1] - yRange[0]), 0.01);
		return frame((xRange[0] - margin)/zoomMode, (xRange[1] + margin)/zoomMode,
				(yRange[0] - margin)/zoomMode, (yRange[1] + margin)/zoomMode, width, height, true);
	}
}
