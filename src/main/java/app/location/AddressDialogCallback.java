package app.location;

import java.util.ArrayList;

/**
 * Receives either a result with its ok flag and details, or a dismissal.
 */
public interface AddressDialogCallback
{
	void onAddressResult(boolean ok, long add_loc, int method, ArrayList<Integer> path);
	void onDismissed();
}
