/*
 * Accessibility action that moves a bottom sheet to the fixed state given at construction and
 * always reports the action as handled.
 */
package app.sheet;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import androidx.core.view.accessibility.AccessibilityViewCommand;

public class SheetStateClickListener implements AccessibilityViewCommand {

  public final BottomSheetBehavior behavior;
  public final int state;

  public SheetStateClickListener(BottomSheetBehavior behavior, int state) {
    this.behavior = behavior;
    this.state = state;
  }

  @Override
  public boolean perform(View child, AccessibilityViewCommand.CommandArguments arguments) {
    behavior.setState(this.state);
    return true;
  }
}
