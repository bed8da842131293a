package app.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.cyvatix.R;

import gui.GuiUtils;
import app.geo.GeoCoderLoader;
import app.geo.GeoResult;


/**
 * Dialog asking for an address. OK starts a geocode loader, and Close posts a canceled return code
 * under REQUEST_ADDRESS_DIALOG.
 */
public class LocationAddressDialog extends DialogFragment
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Pair<GeoResult, String>>
{
    private static final String TAG = "BoP-FragmAddrDialog";
    public static final int DEFAULT_STATE = 0;
    public Button okButton;
    public Loader<Pair<GeoResult, String>> geocodeRequest;
    public EditText addressEditText;

    public boolean editHasFocus;

    // Fragment Result Interface:
    private static final String RETURN_CODE = "RETURN_CODE";   // Constant for the return code in the Bundle.
    private static final String REQUEST_ADDRESS_DIALOG = "REQUEST_ADDRESS_DIALOG";


    public LocationAddressDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Normal style with the opaque dialog theme
        setStyle(STYLE_NORMAL, R.style.dialog_opaque_style);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get Bundle of arguments
        Bundle args = getArguments();
        View view = getLayoutInflater()
                .inflate(R.layout.location_address_dialog, null, false);
        // get a reference to the edittext field so we can set the data
        int i = R.id.btn_close;
        Button btnClose = (Button)GuiUtils.findChildViewById(view, R.id.btn_close);
        if (btnClose != null) {
            i = R.id.btn_ok;
            Button btnOk = (Button)GuiUtils.findChildViewById(view, R.id.btn_ok);
            if (btnOk != null) {
                i = R.id.dialog_edittext;
                EditText dialogEditText = (EditText)GuiUtils.findChildViewById(view, R.id.dialog_edittext);
                if (dialogEditText != null) {
                    LinearLayout linearLayout = (LinearLayout) view;
                    addressEditText = dialogEditText;
                    okButton = btnOk;
                    // Only on first creation is the field filled from SEARCH_ADDRESS and the focus
                    // put on OK. After recreation, editHasFocus comes from the saved bundle
                    // instead.
                    if (savedInstanceState == null) {
                        String searchAddress = args.getString("SEARCH_ADDRESS");
                        addressEditText.setText(searchAddress);
                        okButton.requestFocus();
                        editHasFocus = false;
                    }
                    // Add listeners
                    addressEditText.setOnFocusChangeListener(new LocationFocusListener(this));
                    addressEditText.setOnEditorActionListener(new LocationEditorActionListener(this));
                    // Make the dialog cancelable
                    setCancelable(true);
                    Dialog dialog = requireDialog();
                    // TITLE_ID must be a string resource ID, because setTitle(int) resolves it as
                    // one.
                    dialog.setTitle(args.getInt("TITLE_ID"));
                    dialog.setCanceledOnTouchOutside(true);
                    // Attach click listeners for the two buttons
                    okButton.setOnClickListener(this);
                    btnClose.setOnClickListener(this);
                    // Fiddle with the position of the Dialog
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setDimAmount(0.3f);
                        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                        WindowManager.LayoutParams attrs = window.getAttributes();
                        // Vertical offset of 100 from the edge set by the gravity above.
                        attrs.y = 100;
                        window.setAttributes(attrs);
                    }
                    return linearLayout;
                }
            }
        }
        // Reached only when one of the three required views is not in the layout.
        String name = view.getResources().getResourceName(i);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    /*
     * Remembers whether the edit text had the focus
     */
    @Override
    public void onPause()
    {
        // Read here so that onResume can return the focus to the same view.
        editHasFocus = addressEditText.hasFocus();
        Log.i(TAG, "onPaue; Edit Text has focus? " + editHasFocus);
        super.onPause();
    }

    /*
     * Gives the focus back to the edit text or the OK button
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (editHasFocus) {
            addressEditText.requestFocus();
            // The task runs 700 ms later on the field's message queue.
            addressEditText.postDelayed(() -> {
                // show the keyboard for the field again
                InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(addressEditText, DEFAULT_STATE);
            }, 700L);
        }
        else
            okButton.requestFocus();
        Log.i(TAG, "onResume; Edit Text has focus? " + editHasFocus);
    }

    /*
     * Saves whether the edit text had the focus
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under key_has_focus, the key that onViewStateRestored reads; the two change together.
        savedInstanceState.putBoolean("key_has_focus", editHasFocus);
        Log.i(TAG, "onSave; EditText has focus? " + editHasFocus);
    }

    /*
     * Cancels a running geocode request when the activity is finishing
     */
    @Override
    public void onStop()
    {
        // The geocode request is canceled only when the activity reports finishing.
        if (requireActivity().isFinishing())
            cancelGeocode();
        super.onStop();
    }

    /*
     * Restores whether the edit text had the focus
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // savedInstanceState is null on first creation, so editHasFocus keeps the value set in
        // onCreateView.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            editHasFocus = savedInstanceState.getBoolean("key_has_focus");
        }
        Log.i(TAG, "onRestore;");
    }

    // -----------------------------------------------------------------------
    // Handle dismissal
    // -----------------------------------------------------------------------
    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
        // Canceling the dialog also stops any running geocode request.
        hideKeyboard();
        cancelGeocode();
    }


    // -----------------------------------------------------------------------
    // Handle click events on the ok/close buttons
    // -----------------------------------------------------------------------
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.btn_ok) {
            String address = addressEditText.getText().toString().trim();
            // The text is trimmed, so whitespace-only input is rejected here too.
            if (address.length() < 1) {
                Context context = requireContext();
                Toast toast = Toast.makeText(context,
                        context.getString(R.string.msg_location_address_not_empty),
                        Toast.LENGTH_LONG);
                toast.show();
                dismiss();
            }
            else {
                // Build the argument list.
                Bundle args = new Bundle();
                args.putString("SEARCH_ADDRESS", address);
                // Assemble Loader with the GeoCoderLoader and make ready for loading!
                // Loader ID 10 is fixed. An existing loader is replaced by a new one that
                // searches this address, and only the new one's result is delivered.
                // The returned loader is kept so cancelGeocode can destroy it by its ID.
                geocodeRequest = LoaderManager.getInstance(this).restartLoader(10, args, this);
            }
        }
        else {
            cancelGeocode();
            // Return Canceled Return code
            Bundle dData = new Bundle();
            // The return code is the value of the dialog_canceled integer resource.
            dData.putInt(RETURN_CODE, getResources().getInteger(R.integer.dialog_canceled));
            getParentFragmentManager().setFragmentResult(REQUEST_ADDRESS_DIALOG, dData);
            dismiss();
        }
    }

    public final void hideKeyboard()
    {
        Context context = requireContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(addressEditText.getWindowToken(), DEFAULT_STATE);
    }

    public final void cancelGeocode()
    {
        Loader<Pair<GeoResult, String>> localRequest;
        // Nothing is canceled until OK has started a request.
        if ((localRequest = geocodeRequest) != null) {
            int loader_id = localRequest.getId();
            LoaderManager.getInstance(this).destroyLoader(loader_id);
            geocodeRequest = null;
            // The toast is skipped while the activity reports finishing.
            if (!requireActivity().isFinishing()) {
                String message = getString(R.string.msg_geocode_request_canceled);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    // -----------------------------------------------------------------------
    // Loader callbacks: the geocoded place goes back under REQUEST_ADDRESS_DIALOG
    // -----------------------------------------------------------------------
    @Override
    public Loader<Pair<GeoResult, String>> onCreateLoader(int id, Bundle args)
    {
        // Pass on the search text as user wrote it...
        String searchPlace = args.getString("SEARCH_ADDRESS");
        Log.i(TAG, "onCreateLoader");
        return new GeoCoderLoader(requireContext(), searchPlace);
    }

    @Override
    public void onLoadFinished(Loader<Pair<GeoResult, String>> loader, Pair<GeoResult, String> data)
    {
        // The loader is done with this search; a new OK starts a new one.
        LoaderManager.getInstance(this).destroyLoader(loader.getId());
        geocodeRequest = null;
        if (data == null) {
            // Nothing found: the dialog stays for another address.
            Toast.makeText(requireContext(), getString(R.string.msg_location_not_available),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Bundle dData = new Bundle();
        dData.putInt(RETURN_CODE, getResources().getInteger(R.integer.dialog_ok));
        dData.putString("FOUND_ADDRESS", data.first.address);
        dData.putDouble("LATITUDE", data.first.location.getLatitude());
        dData.putDouble("LONGITUDE", data.first.location.getLongitude());
        dData.putString("TIMEZONE_ID", data.second);
        getParentFragmentManager().setFragmentResult(REQUEST_ADDRESS_DIALOG, dData);
        dismiss();
    }

    @Override
    public void onLoaderReset(Loader<Pair<GeoResult, String>> loader)
    {
    }
}
