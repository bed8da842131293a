/*
 * Applies the outcome of the location-settings check and of the address dialog to one shared
 * PlanetsView, which is also the activity. A settings success sets the view's locationEnabled
 * flag. A resolvable settings failure opens the system resolution screen through the activity. A
 * positive address-dialog result copies the address, coordinates and time zone into the view,
 * re-renders its date text, shows a summary toast and finally calls recalculate.
 */
package app.welsano;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.FragmentResultListener;

import com.cyvatix.R;
import com.cyvatix.lib.gui.PlanetsView;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import planets.util.DateUtils;

import java.util.Objects;
import java.util.TimeZone;

/**
 * Handles the location settings check and the results of the address dialog for the planets view.
 */
public final class PlanetsLocationCallback implements FragmentResultListener, OnSuccessListener<LocationSettingsResponse>, OnFailureListener {
    public final PlanetsView planetsView;

    public PlanetsLocationCallback(final PlanetsView planetsView, final int variant) {
        this.planetsView = planetsView;
    }

    @Override
    public void onFailure(final Exception e) {
        // PlanetsView is assigned to ComponentActivity here, so the view itself is the activity
        // that launches the resolution.
        final ComponentActivity activity = planetsView;
        if (e instanceof ResolvableApiException) {
            try {
                final Status status = ((ResolvableApiException) e).getStatus();
                if (status.hasResolution()) {
                    // let the user resolve the location settings problem
                    final PendingIntent resolution = status.getResolution();
                    Objects.requireNonNull(resolution, "null reference");
                    // Request code 1, no fill-in intent and zero flags; the outcome goes to the
                    // activity's own result handling, not to this class.
                    activity.startIntentSenderForResult(resolution.getIntentSender(), 1, null, 0, 0, 0);
                }
            } catch (IntentSender.SendIntentException sie) {
                // the resolution could not be started; nothing more to do
            }
        }
    }

    @Override
    public void onSuccess(final LocationSettingsResponse result) {
        // Only ever sets the flag to true; the failure path leaves it as it was.
        planetsView.locationEnabled = true;
    }

    @Override
    public void onFragmentResult(final String requestKey, final Bundle dataBundle) {
        // obtain results from the address dialog
        final Resources resources = planetsView.getResources();
        final int returnCode = dataBundle.getInt("RETURN_CODE");
        final int positiveDialogResult = resources.getInteger(R.integer.dialog_ok);
        // Any other return code, such as a cancel, leaves the view unchanged.
        if (returnCode == positiveDialogResult) {
            planetsView.locationAddress = dataBundle.getString("FOUND_ADDRESS");
            final double latitude = dataBundle.getDouble("LATITUDE");
            final double longitude = dataBundle.getDouble("LONGITUDE");
            // update lat/lng for site
            planetsView.setLocation(latitude, longitude, 4);
            String timeZoneId = dataBundle.getString("TIMEZONE_ID");
            // A bundle without TIMEZONE_ID falls back to the device's default zone.
            if (timeZoneId != null) {
                planetsView.mTimeZone = TimeZone.getTimeZone(timeZoneId);
            } else {
                planetsView.mTimeZone = TimeZone.getDefault();
            }
            // change DateFormat to display date/time in the time zone
            planetsView.mDateFormat = DateUtils.getDateTimeWithEraFormat(planetsView.mTimeZone);
            // The same instant, actualDateMillis, is shown again in the newly chosen zone.
            planetsView.dateTimeText.setText(planetsView.mDateFormat.format(planetsView.actualDateMillis));
            StringBuilder resultMsg = new StringBuilder(30);
            String timeZone = planetsView.getString(R.string.msg_timezone);
            resultMsg.append(planetsView.getString(R.string.msg_detected_address));
            resultMsg.append(planetsView.locationAddress);
            resultMsg.append(", ");
            resultMsg.append(timeZone);
            // getDisplayName with no arguments gives the long standard-time name in the default
            // locale, whatever the current daylight saving.
            resultMsg.append(planetsView.mTimeZone.getDisplayName());
            resultMsg.append("\n");
            resultMsg.append(planetsView.getString(R.string.results_lat_lng));
            resultMsg.append(Double.toString(latitude));
            resultMsg.append("/");
            resultMsg.append(Double.toString(longitude));
            Toast.makeText(planetsView, resultMsg.toString(), Toast.LENGTH_LONG).show();
            // Runs last, after location and time zone are set, so the recalculation uses the new
            // site.
            planetsView.recalculate();
        }
    }
}
