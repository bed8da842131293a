package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import accessibility.ViewCommand;

/**
 * Accessibility action that moves the sheet to a fixed state.
 */
public class SheetStateClickListener implements ViewCommand {

  public final BottomSheetBehavior behavior;
  public final int state;

  public SheetStateClickListener(BottomSheetBehavior behavior, int state) {
    this.behavior = behavior;
    this.state = state;
  }

  @Override
  public boolean perform(View child, ViewCommand.Arguments arguments) {
    // The action always reports success, whatever state is requested.
    behavior.A(this.state);
    return true;
  }
}
