package surface;

import calculations.SiteInfo;

/**
 * The activity that a MySurfaceView draws for.
 */
public interface SurfaceHost {
	SiteInfo getCalculator();

	void startPlanets();
}
