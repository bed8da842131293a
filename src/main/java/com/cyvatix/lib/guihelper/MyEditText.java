package com.cyvatix.lib.guihelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that tells its listener when the input is confirmed with done or enter.
 */
public class MyEditText extends AppCompatEditText {
	public IEditListener editListener;

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnEditorActionListener((view, actionId, event) -> {
			boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
			if (actionId != EditorInfo.IME_ACTION_DONE && !enter) {
				return false;
			}
			// enter sends a down and an up event; the edit ends once
			if (editListener != null && (event == null || event.getAction() == KeyEvent.ACTION_UP)) {
				editListener.onEditFinished(this, true);
			}
			return true;
		});
	}

	public void setOnEditListener(IEditListener listener) {
		editListener = listener;
	}
}
