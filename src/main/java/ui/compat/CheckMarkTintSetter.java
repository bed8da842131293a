/*
 * Contract for widgets whose check mark accepts a tint color list and a blending mode.
 */
package ui.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public interface CheckMarkTintSetter {
  void setSupportCheckMarkTintList(ColorStateList colorStateList);

  void setSupportCheckMarkTintMode(PorterDuff.Mode mode);
}
