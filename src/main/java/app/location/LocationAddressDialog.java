package app.location;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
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

import androidx.appcompat.widget.z0_2;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.cyvatix.R;

import app.format.NumberFormats;
import app.geo.GeoCoderLoader;
import app.geo.GeoResult;
import app.load.BackgroundLoader;
import app.loadmanager.LoadManager;
import app.loadmanager.LoadManagerImpl;
import app.util.ValuePair;

import java.lang.reflect.Modifier;

/**
 * Dialog asking for an address. OK starts a geocode loader, and Close posts a canceled return code
 * under REQUEST_ADDRESS_DIALOG.
 */
public class LocationAddressDialog extends DialogFragment
        implements View.OnClickListener, LoadManager.Callbacks<ValuePair<GeoResult, String>>
{
    private static final String TAG = "BoP-FragmAddrDialog";
    public static final int DEFAULT_STATE = 0;
    public Button okButton;
    public BackgroundLoader<ValuePair<GeoResult, String>> geocodeRequest;
    public EditText addressEditText;

    public boolean editHasFocus;

    // Fragment Result Interface:
    private static final String RETURN_CODE = "RETURN_CODE";   // Constant for the return code in the Bundle.
    private static final String REQUEST_ADDRESS_DIALOG = "REQUEST_ADDRESS_DIALOG";


    public LocationAddressDialog() {
    }

    @Override
    public void L(Bundle savedInstanceState)
    {
        super.L(savedInstanceState);
        // Normal style with the opaque dialog theme
        if (FragmentManager.N(2)) {
            Log.d("FragmentManager", "Setting style and theme for DialogFragment " + this + " to 0, 2131821277");
        }
        Y = 0;
        Z = R.style.dialog_opaque_style;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get Bundle of arguments
        Bundle args = this.g;
        LayoutInflater layoutInflater = L;
        View view = (layoutInflater == null ? b0(null) : layoutInflater)
                .inflate(R.layout.location_address_dialog, null, false);
        // get a reference to the edittext field so we can set the data
        int i = R.id.btn_close;
        Button btnClose = (Button)NumberFormats.findChildView(view, R.id.btn_close);
        if (btnClose != null) {
            i = R.id.btn_ok;
            Button btnOk = (Button)NumberFormats.findChildView(view, R.id.btn_ok);
            if (btnOk != null) {
                i = R.id.dialog_edittext;
                EditText dialogEditText = (EditText)NumberFormats.findChildView(view, R.id.dialog_edittext);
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
                    a0 = true;
                    Dialog dialog = this.f0_3;
                    if (dialog != null)
                        dialog.setCancelable(true);
                    dialog = this.f0_3;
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
                        window.setGravity(81);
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
    public void S()
    {
        // Read here so that T can return the focus to the same view.
        editHasFocus = addressEditText.hasFocus();
        Log.i(TAG, "onPaue; Edit Text has focus? " + editHasFocus);
        D = true;
    }

    /*
     * Gives the focus back to the edit text or the OK button
     */
    @Override
    public void T()
    {
        D = true;
        if (editHasFocus) {
            addressEditText.requestFocus();
            // The task runs 700 ms later on the field's message queue.
            addressEditText.postDelayed(new z0_2(this), 700L);
        }
        else
            okButton.requestFocus();
        Log.i(TAG, "onResume; Edit Text has focus? " + editHasFocus);
    }

    /*
     * Saves whether the edit text had the focus
     */
    @Override
    public void U(Bundle savedInstanceState)
    {
        super.U(savedInstanceState);
        // Stored under key_has_focus. Y reads the same key, so the two must change together.
        savedInstanceState.putBoolean("key_has_focus", editHasFocus);
        Log.i(TAG, "onSave; EditText has focus? " + editHasFocus);
    }

    /*
     * Cancels a running geocode request when the activity is finishing
     */
    @Override
    public void W()
    {
        // The geocode request is canceled only when e0() reports finishing.
        if (e0().isFinishing())
            cancelGeocode();
        super.W();
    }

    /*
     * Restores whether the edit text had the focus
     */
    @Override
    public void Y(Bundle savedInstanceState)
    {
        super.Y(savedInstanceState);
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
                Context context = f0();
                Toast toast = Toast.makeText(context,
                        context.getString(R.string.msg_location_address_not_empty),
                        Toast.LENGTH_LONG);
                toast.show();
                p0(false, false);
            }
            else {
                // Build the argument list.
                Bundle args = new Bundle();
                args.putString("SEARCH_ADDRESS", address);
                // Assemble Loader with the GeoCoderLoader and make ready for loading!
                LoadManagerImpl loaderManager = (LoadManagerImpl)LoadManager.forOwner(this);
                // Reentry guard: no loader may be initialised while another is being created.
                if (loaderManager.viewModel.creatingLoader) {
                    throw new IllegalStateException("Called while creating a loader");
                }
                else {
                    if (Looper.getMainLooper() != Looper.myLooper()) {
                        throw new IllegalStateException("initLoader must be called on the main thread");
                    }
                    else {
                        // Loader ID 10 is fixed. An existing loader is reused as it is, with the
                        // arguments from its first creation, and only the callback is attached.
                        LoadManagerImpl.LoadInfo loader = loaderManager.viewModel.loaders.get(10, null);
                        if (loader == null) {
                            try {
                                loaderManager.viewModel.creatingLoader = true;
                                // Pass on the search text as user wrote it...
                                String searchPlace = args.getString("SEARCH_ADDRESS");
                                Log.i(TAG, "onCreateLoader");
                                GeoCoderLoader geoLoader = new GeoCoderLoader(o(), searchPlace);
                                // A non-static member class would hold a reference to its
                                // enclosing instance for as long as the loader lives.
                                if ((GeoCoderLoader.class.isMemberClass()) && (!Modifier.isStatic(GeoCoderLoader.class.getModifiers()))) {
                                    throw new IllegalArgumentException("Object returned from onCreateLoader must not be a non-static inner member class: " + geoLoader);
                                }
                                loader = new LoadManagerImpl.LoadInfo<>(10, args, geoLoader, null);
                                loaderManager.viewModel.loaders.put(10, loader);
                            }
                            finally {
                                // Reset in finally so that a failing constructor does not leave
                                // the guard set.
                                loaderManager.viewModel.creatingLoader = false;
                            }
                        }
                        // The returned loader is kept so cancelGeocode can destroy it by its ID.
                        geocodeRequest = loader.setCallback(loaderManager.owner, this);
                    }
                }
            }
        }
        else {
            cancelGeocode();
            // Return Canceled Return code
            Bundle dData = new Bundle();
            // The return code is the value of the dialog_canceled integer resource.
            dData.putInt(RETURN_CODE, B().getInteger(R.integer.dialog_canceled));
            w().d0(REQUEST_ADDRESS_DIALOG, dData);
            p0(false, false);
        }
    }

    public final void hideKeyboard()
    {
        Context context = f0();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(addressEditText.getWindowToken(), DEFAULT_STATE);
    }

    public final void cancelGeocode()
    {
        BackgroundLoader<ValuePair<GeoResult, String>> localRequest;
        // Nothing is canceled until OK has started a request.
        if ((localRequest = geocodeRequest) != null) {
            int loader_id = localRequest.id;
            LoadManager.forOwner(this).destroy(loader_id);
            // The toast is skipped while e0() reports finishing.
            if (!e0().isFinishing()) {
                String message = F(R.string.msg_geocode_request_canceled);
                Toast.makeText(o(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

}
