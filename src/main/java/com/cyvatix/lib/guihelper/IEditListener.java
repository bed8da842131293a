package com.cyvatix.lib.guihelper;

import android.widget.EditText;

/**
 * Told when the editing of a text field ends.
 */
public interface IEditListener {
	/**
	 * @param confirmed true when the input was confirmed with the keyboard's done or enter key
	 */
	void onEditFinished(EditText editText, boolean confirmed);
}
