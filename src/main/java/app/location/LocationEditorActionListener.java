/*
 * Handles editor actions from the dialog's address field by moving focus to the OK button, so the
 * field loses focus and its LocationFocusListener checks the text.
 */
package app.location;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.Objects;

public final class LocationEditorActionListener implements TextView.OnEditorActionListener {

    public final LocationAddressDialog fragment;

    public LocationEditorActionListener(LocationAddressDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // The Done action or the Enter key moves the focus to the OK button
        Objects.requireNonNull(fragment);
        boolean rc = false;
        // The event can be null when the action comes from the soft keyboard, hence the null
        // check; returning true marks the action as handled.
        if ((actionId == EditorInfo.IME_ACTION_DONE) || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            fragment.okButton.requestFocus();
            rc = true;
        }
        return rc;
    }

}
