/*
 * Binds each name to a row, sets the icon of the same index and copies the list's checked state
 * onto the row. The row at observerPosition reports itself disabled, so the list will not pick it
 * and it is drawn greyed.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

/**
 * Rows of the planets list: the icon and the checked name. The observer's row is disabled.
 */
public class PlanetListAdapter extends ArrayAdapter<String> {
	public final int textViewId, iconViewId;
	public final Bitmap[] icons;
	/**
	 * -1 matches no position, so then every row is enabled.
	 */
	public int observerPosition = -1;

	public PlanetListAdapter(Context context, int layoutId, int textViewId, String[] names,
			int iconViewId, Bitmap[] icons) {
		super(context, layoutId, textViewId, names);
		this.textViewId = textViewId;
		this.iconViewId = iconViewId;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		((ImageView) row.findViewById(iconViewId)).setImageBitmap(icons[position]);
		CheckedTextView name = row.findViewById(textViewId);
		// parent must be a ListView, because the checked state is kept by the list and not by the
		// adapter.
		name.setChecked(((ListView) parent).isItemChecked(position));
		name.setEnabled(isEnabled(position));
		return row;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != observerPosition;
	}
}
