package app.sheet;

import android.animation.ValueAnimator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import shape.ShapeDrawable;

/**
 * Forwards each animation frame's value to the behavior's shape drawable; frames are skipped while
 * that drawable is null.
 */
public class SheetAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

  public final BottomSheetBehavior behavior;

  public SheetAnimatorListener(BottomSheetBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    float value = (float) animation.getAnimatedValue();
    // getAnimatedValue must be a Float here, or the cast throws.
    ShapeDrawable drawable = behavior.i;
    if (drawable != null) {
      drawable.setInterpolation(value);
    }
  }

}
