/*
 * Dispatches clicks for three groups of views on the mode chosen by the constructor. Mode 0 reacts
 * to the location radio buttons of WelsaNoSetActivity, mode 1 to its buttons by view id, and mode
 * 2 advances a PlanetsView by one time step. The target is stored as Object and cast to the type
 * matching the mode, so mode and target must agree.
 */
package app.welsano;

import android.view.View;

import com.cyvatix.R;
import com.cyvatix.lib.gui.PlanetsView;

import calculations.SiteInfo;
import data.DataUtils;

import planets.util.LocationHelper;
import planets.util.PermissionUtils;

import java.util.ArrayList;

/**
 * Click listener for the location radio buttons (mode 0) and the buttons (mode 1) of
 * WelsaNoSetActivity, and for the surface view of PlanetsView (mode 2).
 */
public final class ViewClickListener implements View.OnClickListener {

    /**
     * Any mode other than 0 or 1 takes the PlanetsView branch, so the WelsaNoSetActivity constructor
     * must only be given 0 or 1.
     */
    public final int mode;
    /**
     * Either a WelsaNoSetActivity or a PlanetsView; a mismatched mode makes the cast in onClick
     * throw ClassCastException.
     */
    public final Object target;

    public ViewClickListener(final WelsaNoSetActivity riseSetActivity, final int mode) {
        this.mode = mode;
        this.target = riseSetActivity;
    }

    public ViewClickListener(final PlanetsView planetsView) {
        // Fixed to 2, which reaches the default branch of onClick.
        this.mode = 2;
        this.target = planetsView;
    }

    @Override
    public void onClick(final View view) {
        switch (mode) {
            case 0: {
                final WelsaNoSetActivity activity = (WelsaNoSetActivity) target;
                final int id = view.getId();
                if (id == R.id.radio_by_location) {
                    // The location is requested only when checkOrRequestPermission returns true.
                    if (PermissionUtils.checkOrRequestPermission(activity, 0)) {
                        LocationHelper.requestLastLocation(activity.geoLocator, activity, activity);
                    }
                } else if (id == R.id.radio_by_address) {
                    DataUtils.showAddressDialog(activity, R.string.title_mock_location_dialog,
                            activity.addressHorizon);
                }
                break;
            }
            case 1: {
                final WelsaNoSetActivity activity = (WelsaNoSetActivity) target;
                final int id = view.getId();
                if (id == R.id.btn_start_rise_set) {
                    // Input is read before the worker starts, so the thread runs with the current
                    // parameters; the activity itself is the Runnable.
                    activity.readInput();
                    (activity.workerThread = new Thread(activity, "threadRiseSet")).start();
                } else if (id == R.id.btn_results) {
                    activity.showResultsPage();
                } else if (id == R.id.btn_close_rise_set) {
                    activity.finish();
                } else if (id == R.id.btn_show_file) {
                    // Opens the document picker filtered to HTML; the chosen URI comes back to the
                    // launcher's callback.
                    activity.openFileLauncher.launch(new String[]{"text/html"});
                } else if (id == R.id.btn_goto_top) {
                    activity.resultsWebView.scrollTo(0, 0);
                } else if (id == R.id.btn_save) {
                    // The launcher receives a suggested file name and null as its second argument.
                    activity.saveFileLauncher.launch("bop-rise-set.html", null);
                } else if (id == R.id.btn_parameters
                        && activity.viewSwitcher.getCurrentView() != activity.paramsLayout) {
                    activity.viewSwitcher.showPrevious();
                    activity.startDateInput.requestFocus();
                }
                break;
            }
            default: {
                final PlanetsView planetsView = (PlanetsView) target;
                // Stepping works only in run mode 2; other modes ignore the click.
                if (planetsView.runMode == 2) {
                    // advance the positions by one step
                    final SiteInfo siteInfo = planetsView.calculator;
                    // The direction factor sets the sign of the step, so one value drives both the
                    // position step and the clock below.
                    final double stepFactor = planetsView.timeDirection;
                    final double stepDays = planetsView.stepSize.get().doubleValue();
                    final ArrayList<double[]> positions = planetsView.positions =
                            planetsView.computePositions(siteInfo, stepDays * stepFactor);
                    planetsView.surfaceView.showPlanets(planetsView.planets, positions);
                    // 8.64E07 is milliseconds per day, so a step of 0.5 days with factor -1 moves
                    // back 43,200,000 ms; the cast drops any fraction of a millisecond.
                    final long newTime = planetsView.actualDateMillis += (long) (stepDays * stepFactor * 8.64E07);
                    planetsView.dateTimeText.setText(planetsView.mDateFormat.format(newTime));
                }
                break;
            }
        }
    }
}
