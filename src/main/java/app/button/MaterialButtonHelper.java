/*
 * Builds and keeps up to date the layered background of a MaterialButton: a filled shape, a stroke
 * shape and a ripple, all wrapped in insets. rebuildBackground creates the drawables and stores
 * the layer container in layers, and the getters read the shape drawables back out of it by index.
 * The other update methods therefore change drawables only after a rebuild has run. The layer
 * layout depends on the platform level: from API 21 a RippleDrawable wraps the inset shapes and
 * uses a mask, while before that a plain LayerDrawable holds a compat ripple on top.
 */
package app.button;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.cyvatix.R;
import com.google.android.material.button.MaterialButton;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.ripple.RippleDrawableCompat;
import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

public class MaterialButtonHelper {

  /**
   * Chooses which layer layout rebuildBackground builds and which indices the getters read.
   */
  public static final boolean LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT >= 21;

  public final MaterialButton button;

  /**
   * Shape model applied to every shape drawable built or updated here.
   */
  public ShapeAppearanceModel shapeAppearance;

  /**
   * Insets in pixels between the button bounds and the drawn background; updatePadding also adds
   * their changes to the padding.
   */
  public int insetTop;
  public int insetBottom;
  public int insetLeft;
  public int insetRight;
  public int elevation;
  /**
   * When true, the stroke layer draws its stroke in the theme's colorSurface color instead of
   * transparent.
   */
  public boolean useSurfaceColor = false;

  public PorterDuff.Mode tintMode;
  public ColorStateList rippleColor;
  public ColorStateList strokeColor;
  public ColorStateList backgroundTint;

  public int strokeWidth;

  public boolean built = false;

  public LayerDrawable layers;

  public int borderRadius;
  public boolean checked;
  public Drawable backgroundLayer;

  public boolean pending = false;

  public MaterialButtonHelper(MaterialButton button, ShapeAppearanceModel shapeModel) {
    this.button = button;
    this.shapeAppearance = shapeModel;
  }

  /**
   * Returns the ripple mask or compat ripple layer: index 1 of the two-layer RippleDrawable from
   * API 21, or index 2 of the three-layer list before it; null before any rebuild.
   */
  public Shapeable getOuterShape() {
    return layers != null && layers.getNumberOfLayers() > 1
        ? (layers.getNumberOfLayers() > 2
        ? (Shapeable) layers.getDrawable(2)
        : (Shapeable) layers.getDrawable(1))
        : null;
  }

  public MaterialShapeDrawable getBackgroundShape() {
    return getShapeDrawable(false);
  }

  // Layer 0 holds the stroke shape, layer 1 the background shape.
  public final MaterialShapeDrawable getShapeDrawable(boolean stroke) {
    // From API 21 the shapes sit one level deeper, inside the LayerDrawable wrapped by the
    // InsetDrawable at index 0 of the ripple.
    return (layers != null && layers.getNumberOfLayers() > 0)
        ? (MaterialShapeDrawable)
        (LOLLIPOP_OR_LATER
          ? ((LayerDrawable) ((InsetDrawable) layers.getDrawable(0)).getDrawable())
                .getDrawable(stroke ? 0 : 1)
          : layers.getDrawable(stroke ? 0 : 1))
        : null;
  }

  public final MaterialShapeDrawable getStrokeShape() {
    return getShapeDrawable(true);
  }

  /**
   * Stores the model and pushes it into whichever of the three shapes already exist; before a
   * rebuild only the field changes, and the next rebuild uses it.
   */
  public void updateShapeAppearance(ShapeAppearanceModel shapeAppearance) {
    this.shapeAppearance = shapeAppearance;

    if (getBackgroundShape() != null) {
      MaterialShapeDrawable backgroundShapeDrawable = getBackgroundShape();
      backgroundShapeDrawable.setShapeAppearanceModel(shapeAppearance);
    }

    if (getStrokeShape() != null) {
      MaterialShapeDrawable strokeShapeDrawable = getStrokeShape();
      strokeShapeDrawable.setShapeAppearanceModel(shapeAppearance);
    }

    if (getOuterShape() != null) {
      getOuterShape().setShapeAppearanceModel(shapeAppearance);
    }
  }

  public final void updatePadding(int newInsetTop, int newInsetBottom) {
    int paddingStart = ViewCompat.getPaddingStart(button);
    int nbrPaddingTop = button.getPaddingTop();
    int nbrPaddingEnd = ViewCompat.getPaddingEnd(button);
    int nbrPaddingBottom = button.getPaddingBottom();

    int oldTop = insetTop;
    int oldBottom = insetBottom;

    insetBottom = newInsetBottom;
    insetTop = newInsetTop;
    // Unless built is set, the background is recreated so the new insets reach the InsetDrawable.
    if (!built) {
      rebuildBackground();
    }
    // Padding moves by the inset change so content keeps its distance from the background; for
    // example, top padding 10 with the inset going from 6 to 4 becomes 8.
    ViewCompat.setPaddingRelative(button, paddingStart, nbrPaddingTop + newInsetTop - oldTop, nbrPaddingEnd,
        nbrPaddingBottom + newInsetBottom - oldBottom);
  }

  public final void rebuildBackground() {
    MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable(shapeAppearance);
    backgroundDrawable.initializeElevationOverlay(button.getContext());
    DrawableCompat.setTintList(backgroundDrawable, backgroundTint);
    if (tintMode != null) {
      DrawableCompat.setTintMode(backgroundDrawable, tintMode);
    }
    // The filled shape draws the visible stroke, in strokeColor.
    backgroundDrawable.setStroke(strokeWidth, strokeColor);

    MaterialShapeDrawable strokeDrawable = new MaterialShapeDrawable(shapeAppearance);
    strokeDrawable.setTint(Color.TRANSPARENT);
    // Without surface color this stroke is transparent and draws nothing.
    int color = useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT;
    strokeDrawable.setStroke(strokeWidth, color);

    Drawable bgDrawable;
    if (LOLLIPOP_OR_LATER) {
      backgroundLayer = new MaterialShapeDrawable(shapeAppearance);
      // The mask only limits where the ripple draws, so its white fill is never seen.
      DrawableCompat.setTint(backgroundLayer, Color.WHITE);
      ColorStateList rippleColor = RippleUtils.sanitizeRippleDrawableColor(this.rippleColor);
      // layers is the ripple itself, so getShapeDrawable reaches the shapes through its
      // InsetDrawable.
      bgDrawable = layers = new RippleDrawable(rippleColor, new InsetDrawable(
          new LayerDrawable(new Drawable[] { strokeDrawable, backgroundDrawable }), insetLeft,
          insetTop, insetRight, insetBottom), backgroundLayer);
    } else {
      backgroundLayer = new RippleDrawableCompat(shapeAppearance);
      // Before API 21 the ripple is a compat shape, tinted with the ripple color and drawn above
      // both shapes.
      DrawableCompat.setTintList(backgroundLayer, RippleUtils.sanitizeRippleDrawableColor(rippleColor));
      layers = new LayerDrawable(
          new Drawable[] {strokeDrawable, backgroundDrawable, backgroundLayer});
      bgDrawable =
          new InsetDrawable(layers, insetLeft, insetTop, insetRight, insetBottom);
    }

    ViewCompat.setBackground(button, bgDrawable);

    // Read back through layers, so this step has to follow the assignment of layers above.
    MaterialShapeDrawable shapeDrawable = getBackgroundShape();
    if (shapeDrawable != null) {
      shapeDrawable.setElevation(elevation);
    }
  }

  /**
   * Re-applies the stroke width and colors to the existing shapes without rebuilding; the stroke
   * layer is updated only when the background shape is present.
   */
  public final void updateTints() {
    MaterialShapeDrawable backgroundShapeDrawable = getBackgroundShape();
    MaterialShapeDrawable strokeShapeDrawable = getStrokeShape();

    if (backgroundShapeDrawable != null) {
      backgroundShapeDrawable.setStroke(strokeWidth, strokeColor);

      if (strokeShapeDrawable != null) {
        int color = useSurfaceColor ? MaterialColors.getColor(button, R.attr.colorSurface) : Color.TRANSPARENT;
        strokeShapeDrawable.setStroke(strokeWidth, color);
      }
    }
  }

}
