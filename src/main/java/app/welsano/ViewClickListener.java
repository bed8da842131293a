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
 * RiseSetActivity, and for the step button of PlanetsView (mode 2).
 */
public final class ViewClickListener implements View.OnClickListener {

    /**
     * Any mode other than 0 or 1 takes the PlanetsView branch, so the RiseSetActivity constructor
     * must only be given 0 or 1.
     */
    public final int mode;
    public final Object target;

    public ViewClickListener(final RiseSetActivity riseSetActivity, final int mode) {
        this.mode = mode;
        this.target = riseSetActivity;
    }

    public ViewClickListener(final PlanetsView planetsView) {
        this.mode = 2;
        this.target = planetsView;
    }

    @Override
    public void onClick(final View view) {
        switch (mode) {
            case 0: {
                final RiseSetActivity activity = (RiseSetActivity) target;
                final int id = view.getId();
                if (id == R.id.radio_by_location) {
                    // The location is requested only when checkPermissions returns true.
                    if (PermissionUtils.checkPermissions(activity, 0)) {
                        LocationHelper.requestLocation(activity.locationClient, activity, activity);
                    }
                } else if (id == R.id.radio_by_address) {
                    DataUtils.showAddressDialog(activity, R.string.title_mock_location_dialog,
                            activity.foundAddress);
                }
                break;
            }
            case 1: {
                final RiseSetActivity activity = (RiseSetActivity) target;
                final int id = view.getId();
                if (id == R.id.btn_start_rise_set) {
                    // Input is read before the thread starts, since the activity itself runs as
                    // the thread's Runnable; every click starts a new thread.
                    activity.readInput();
                    (activity.calculationThread = new Thread(activity, "threadRiseSet")).start();
                } else if (id == R.id.btn_results) {
                    activity.showResults();
                } else if (id == R.id.btn_close_rise_set) {
                    activity.finish();
                } else if (id == R.id.btn_show_file) {
                    activity.openFileLauncher.launch(new String[]{"text/html"}, null);
                } else if (id == R.id.btn_goto_top) {
                    activity.webView.scrollTo(0, 0);
                } else if (id == R.id.btn_save) {
                    activity.saveFileLauncher.launch("bop-rise-set.html", null);
                } else if (id == R.id.btn_parameters
                        && activity.viewFlipper.getCurrentView() != activity.parametersView) {
                    // Flips only while another view is shown, so repeated clicks do not keep
                    // moving back.
                    activity.viewFlipper.showPrevious();
                    activity.firstInput.requestFocus();
                }
                break;
            }
            default: {
                final PlanetsView planetsView = (PlanetsView) target;
                // Stepping works only in view mode 2; other modes ignore the click.
                if (planetsView.viewMode == 2) {
                    // advance the positions by one step
                    final SiteInfo siteInfo = planetsView.siteInfo;
                    final double stepFactor = planetsView.stepFactor;
                    final double stepDays = planetsView.stepDays.get().doubleValue();
                    // Positions and clock advance by the same number of days, stepDays times
                    // stepFactor.
                    final ArrayList positions = planetsView.positions =
                            planetsView.computePositions(siteInfo, stepDays * stepFactor);
                    planetsView.surfaceView.update(planetsView.bodies, positions);
                    final long time = planetsView.timeMillis;
                    final double factor = planetsView.stepFactor;
                    final double days = planetsView.stepDays.get().doubleValue();
                    // The time moves by the same step in milliseconds, e.g. 2.5 days with factor 1
                    // gives 216,000,000 ms.
                    final long newTime = planetsView.timeMillis = time + (long) (days * factor * 8.64E07);
                    planetsView.dateTimeView.setText(planetsView.dateFormat.format(Long.valueOf(newTime)));
                }
                break;
            }
        }
    }
}
