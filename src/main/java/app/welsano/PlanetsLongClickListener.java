package app.welsano;

import android.view.View;

import com.cyvatix.lib.gui.PlanetsView;
import com.cyvatix.lib.guihelper.MySurfaceView;

/**
 * Resets the surface view of the planets view on a long click.
 */
public final class PlanetsLongClickListener implements View.OnLongClickListener {
    public final PlanetsView planetsView;

    public PlanetsLongClickListener(final PlanetsView planetsView) {
        this.planetsView = planetsView;
    }

    @Override
    public boolean onLongClick(final View view) {
        final MySurfaceView surfaceView = planetsView.surfaceView;
        // The arguments below are read after reset() has run, so setFrame reapplies whatever values
        // reset left in the surface view.
        surfaceView.reset();
        surfaceView.setFrame(surfaceView.viewType, surfaceView.viewWidth, surfaceView.viewHeight,
                surfaceView.frameLeft, surfaceView.frameRight, surfaceView.frameTop, surfaceView.frameBottom,
                surfaceView.frameScaleX, surfaceView.frameScaleY, surfaceView.xAxisLabel, surfaceView.yAxisLabel);
        // Returning true consumes the long click, so no ordinary click is delivered for the same
        // touch.
        return true;
    }
}
