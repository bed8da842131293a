/*
 * Passes each frame of a float animation to a bottom sheet's shape drawable as its interpolation.
 * It reaches the drawable through reflection on a private field of the behavior. The field is
 * looked up once, in the static initializer, so a missing field makes class loading fail. A
 * behavior without a shape drawable is skipped.
 */
package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import com.google.android.material.shape.MaterialShapeDrawable;

import java.lang.reflect.Field;

public class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

  public final BottomSheetBehavior behavior;

  /** The behavior keeps its shape drawable private and offers no getter. */
  private static final Field SHAPE_DRAWABLE;

  static {
    try {
      SHAPE_DRAWABLE = BottomSheetBehavior.class.getDeclaredField("materialShapeDrawable");
      SHAPE_DRAWABLE.setAccessible(true);
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public SheetAnimatorListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // The animator must produce Float values; any other type fails this cast.
    float value = (float) animation.getAnimatedValue();
    MaterialShapeDrawable drawable;
    try {
      drawable = (MaterialShapeDrawable) SHAPE_DRAWABLE.get(behavior);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    if (drawable != null) {
      drawable.setInterpolation(value);
    }
  }

}
