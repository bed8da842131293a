/*
 * Reacts to focus changes of the dialog's address field. Gaining focus records true in
 * editHasFocus, which onPause overwrites and onResume reads; losing focus hides the keyboard and
 * warns when the text is blank.
 */
package app.location;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cyvatix.R;

public final class LocationFocusListener implements View.OnFocusChangeListener {
    public final LocationAddressDialog fragment;

    public LocationFocusListener(LocationAddressDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (!hasFocus) {
            // Only while the fragment is added
            if (fragment.isAdded()) {
                // requireContext, also used by hideKeyboard, throws once the fragment is detached,
                // which the isAdded check above avoids.
                Context context = fragment.requireContext();
                fragment.hideKeyboard();
                EditText editTextField = (EditText) v;
                String address = editTextField.getText().toString().trim();
                if (address.isEmpty()) {
                    Toast toast = Toast.makeText(context,
                            context.getString(R.string.msg_location_address_not_empty),
                            Toast.LENGTH_LONG);
                    toast.show();
                    // Clearing also removes whitespace-only input, e.g. three spaces become an
                    // empty field.
                    editTextField.setText("");
                }
            }
        }
        else
            fragment.editHasFocus = true;

    }
}
