package app.location;

import java.util.ArrayList;

/**
 * Receives either the chosen settings, with whether the settings drawer opens, or a dismissal.
 */
public interface AddressDialogCallback
{
	void onAddressResult(boolean openSettingsDrawer, long chosenStartDate, int observerIndex,
			ArrayList<Integer> selectedPlanetIndices);
	void onDismissed();
}
