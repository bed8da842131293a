/*
 * Serves two kinds of callback for WelsaNoSetActivity, writing straight into the activity's
 * fields. The mode fixed at construction only matters for file results: mode 1 saves, any other
 * mode shows. onFragmentResult ignores mode; on a positive address-dialog result it stores
 * coordinates and time zone, refreshes the text views, toasts a summary and records the checked
 * radio button. The activity's compressedResults field links the two file modes: showing a file
 * stores a compressed copy, and saving decompresses that copy into the chosen document.
 */
package app.welsano;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.fragment.app.FragmentResultListener;

import com.cyvatix.R;

import data.DataUtils;
import gui.GuiUtils;

import planets.util.DateUtils;
import planets.util.UriTextIo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Handles the results of the address dialog and of the file requests of WelsaNoSetActivity:
 * mode 1 saves the results to the chosen file, other modes show the content of the chosen file.
 */
public final class RiseSetResultHandler implements FragmentResultListener, ActivityResultCallback<Uri> {
    /**
     * Activity whose fields both callbacks read and write directly.
     */
    public final WelsaNoSetActivity target;
    /**
     * 1 selects saving; every other value selects showing a file.
     */
    public final int mode;

    public RiseSetResultHandler(final WelsaNoSetActivity target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onFragmentResult(final String requestKey,
                                 final Bundle dataBundle) {
        final WelsaNoSetActivity riseSetActivity = target;
        final int returnCode = dataBundle.getInt("RETURN_CODE");
        // Only the resource value dialog_ok counts as success; every other code takes the cancel
        // branch.
        if (returnCode == riseSetActivity.getResources().getInteger(R.integer.dialog_ok)) {
            riseSetActivity.addressHorizon = dataBundle.getString("FOUND_ADDRESS");
            final double latitudeDouble = dataBundle.getDouble("LATITUDE");
            final double longitudeDouble = dataBundle.getDouble("LONGITUDE");
            // update latitude and longitude text views
            riseSetActivity.latitude = latitudeDouble;
            riseSetActivity.longitude = longitudeDouble;
            String latitude =
                    GuiUtils.format(riseSetActivity.latitude, 4);
            riseSetActivity.latitudeView.setText(latitude);
            String longitude =
                    GuiUtils.format(riseSetActivity.longitude, 4);
            riseSetActivity.longitudeView.setText(longitude);

            // update view with date and time for time zone
            final String timeZoneId = dataBundle.getString("TIMEZONE_ID");
            // A missing TIMEZONE_ID falls back to the device's default zone.
            if (timeZoneId != null) {
                riseSetActivity.timeZone = TimeZone.getTimeZone(timeZoneId);
            } else {
                riseSetActivity.timeZone = TimeZone.getDefault();
            }
            // startDateMillis is unchanged, so the field shows the same instant in the new zone.
            riseSetActivity.startDateInput.setText(DateUtils.getDateTimeFormat(
                    riseSetActivity.timeZone)
                    .format(riseSetActivity.startDateMillis));
            final Date date = new Date(riseSetActivity.startDateMillis);
            // The display name depends on the date, so it reflects daylight saving at startDateMillis.
            final String timeZoneDisplayName = DateUtils.getTimeZoneDisplayName(
                    riseSetActivity.timeZone, date);
            riseSetActivity.timeZoneView.setText(timeZoneDisplayName);

            StringBuilder resultMsg = new StringBuilder(30);
            resultMsg.append(riseSetActivity.getString(R.string.msg_timezone));
            resultMsg.append(riseSetActivity.timeZone.getDisplayName());
            // Built as detected address, time zone name, a line break, then latitude/longitude as
            // raw doubles, for example "…Paris, …Central European Time\n…48.8566/2.3522".
            final String msg = riseSetActivity.getString(R.string.msg_detected_address)
                    + riseSetActivity.addressHorizon
                    + ", " + resultMsg.toString()
                    + "\n" + riseSetActivity.getString(R.string.results_lat_lng)
                    + (riseSetActivity.latitude) + "/" + (riseSetActivity.longitude);
            Log.i("BoP-WelsaNoSet", "onAddressDialogSuccess; " + msg);
            Toast.makeText(riseSetActivity, msg, Toast.LENGTH_LONG).show();
            // store currently checked radiobutton for recovery
            riseSetActivity.selectedRadioId = riseSetActivity.locationRadioGroup.getCheckedRadioButtonId();
        } else {
            // On cancel, unless the address radio was the one last confirmed, the selection falls
            // back to byLocationRadio.
            if (riseSetActivity.selectedRadioId != riseSetActivity.byAddressRadio.getId()) {
                riseSetActivity.byLocationRadio.setChecked(true);
            }
        }
    }

    @Override
    public void onActivityResult(final Uri textUri) {
        // textUri is the document the user picked, or null if the picker was dismissed.
        switch (mode) {
            case 1: {
                // save the results to the chosen file
                final WelsaNoSetActivity activity = target;
                String msg;
                // A null URI means nothing was chosen, so only the not-saved message is shown.
                if (textUri != null) {
                    try {
                        final Cursor cursor = activity.getContentResolver()
                                .query(textUri, null, null, null, null, null);
                        String fileName;
                        // If the query returns no row, fileName stays null; the cursor is closed
                        // on both paths.
                        if (cursor != null && cursor.moveToFirst()) {
                            fileName = cursor.getString(cursor.getColumnIndex("_display_name"));
                            cursor.close();
                        } else {
                            fileName = null;
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        // The saved HTML is the decompressed form of compressedResults; an
                        // IOException from writing or decompressing skips the preference update
                        // and the toast.
                        UriTextIo.writeUriText(activity, textUri, DataUtils.decompress(activity.compressedResults));
                        final String lastUsedUrl = textUri.toString();
                        final SharedPreferences.Editor editor =
                                activity.getSharedPreferences("WelsaNoSetViewPrefs", 0).edit();
                        editor.putString("LAST_USED_URL", lastUsedUrl);
                        // apply stores the preference asynchronously, without blocking the UI
                        // thread.
                        editor.apply();
                        msg = activity.getString(R.string.msg_data_saved) + fileName;
                    } catch (IOException e) {
                        final String message = e.getMessage();
                        Objects.requireNonNull(message);
                        Log.e("BoP-WelsaNoSet", message);
                        // A failed save is only logged; no toast is shown.
                        return;
                    }
                } else {
                    msg = activity.getString(R.string.msg_data_not_saved);
                }
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                Log.i("BoP-WelsaNoSet", msg);
                return;
            }
            default: {
                // show the content of the chosen file
                final WelsaNoSetActivity activity = target;
                // Dismissing the picker without a file closes the activity.
                if (textUri == null) {
                    activity.finish();
                } else {
                    String msg;
                    // Every failure leaves this labeled block via break and reaches the toast and
                    // finish below; success returns from inside it.
                    showError:
                    {
                        final String html;
                        try {
                            html = UriTextIo.readUriText(activity, textUri);
                            // The HTML is shown with no base URL as UTF-8 text.
                            activity.resultsWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                            // Preset as the message for a failing compression below, even though
                            // the page has already loaded.
                            msg = "Error compressing Rise/Set dat.";
                        } catch (FileNotFoundException e) {
                            // FileNotFoundException is caught before IOException because it is a
                            // subclass; the reverse order would not compile.
                            msg = activity.getString(R.string.msg_file_not_found) + "\n" + e.getMessage();
                            break showError;
                        } catch (IOException e) {
                            msg = activity.getString(R.string.msg_data_not_read) + "\n" + e.getMessage();
                            break showError;
                        }
                        try {
                            // Keeps a compressed copy so a later save in mode 1 can write it;
                            // return skips the error handling.
                            activity.compressedResults = DataUtils.compress(html);
                            return;
                        } catch (IOException e) {
                            // reported below
                        }
                    }
                    // Reached only from a failed read or compression: shows the message, logs it
                    // and closes the activity.
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                    Log.e("BoP-WelsaNoSet", " ShowFileContent: " + msg);
                    activity.finish();
                }
                return;
            }
        }
    }
}
