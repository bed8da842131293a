/*
 * Marks the settings fragment as changed on every click in its list and keeps at least one row of
 * that list checked.
 */
package app.location;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cyvatix.lib.fragments.FragmSettings;

public final class SettingsItemClickListener implements android.widget.AdapterView.OnItemClickListener
{
	public final FragmSettings fragment;

	public SettingsItemClickListener(FragmSettings fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		fragment.changed = true;
        ListView lv = (ListView)parent;
		SparseBooleanArray choices = lv.getCheckedItemPositions();
		// The click unchecked this row: the scan returns if any other row is still checked,
		// testing valueAt because the array can hold false entries; otherwise the row is checked
		// again, undoing removal of the last one.
		if (!choices.get(position)) {
			// Make sure there is at least one checked item
			for (int i=0, size = choices.size(); i < size; i++) {
				if (choices.valueAt(i))
					return;
			}
			lv.setItemChecked(position, true);
		}
	}

}
