package gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * View lookup and number formatting helpers.
 */
public final class GuiUtils {
	private GuiUtils() {
	}

	/* the first view with the given id among the direct children of parent, searched in depth */
	public static View findChildViewById(View parent, int id) {
		if (!(parent instanceof ViewGroup)) {
			return null;
		}
		ViewGroup group = (ViewGroup) parent;
		for (int i = 0; i < group.getChildCount(); i++) {
			View view = group.getChildAt(i).findViewById(id);
			if (view != null) {
				return view;
			}
		}
		return null;
	}

	/* value with the given number of decimals */
	public static String format(double value, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", value);
	}
}
