package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cyvatix.R;

import androidx.appcompat.view.ContextThemeWrapper;

public class ThemeOverlayUtils
{
    /**
     * Order matters: index 0 must be android:theme and index 1 the app theme attribute, because
     * they are read by position below.
     */
    public static final int[] THEME_ATTRS = {
            android.R.attr.theme,
            R.attr.theme
    };
    public static final int[] OVERLAY_ATTRS = {
            R.attr.materialThemeOverlay
    };

    /**
     * Wraps the given Context with the materialThemeOverlay theme, if one is set
     */
    public static Context wrapWithOverlay(Context context, AttributeSet set,
                                          int defStyleAttr, int defStyleRes)
    {
        // Index 0 of the array is materialThemeOverlay; 0 means no overlay is set.
        TypedArray a = context.obtainStyledAttributes(set, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        int themeRes = a.getResourceId(0, 0);
        a.recycle();

        boolean shouldOverlay = true;
        if (context instanceof ContextThemeWrapper) {
            // If the context is already a ContextThemeWrapper with the same theme resource,
            // we don't need to apply the resource again since it might override customised values
            shouldOverlay = ((ContextThemeWrapper) context).getThemeResId() != themeRes;
        }
        // With no overlay, or the same overlay already applied, the caller's context is returned
        // unchanged.
        if ((themeRes != 0) && shouldOverlay) {
            Context themedContext = new ContextThemeWrapper(context, themeRes);

            // Re-apply the view's own theme on top of the overlay
            a = context.obtainStyledAttributes(set, THEME_ATTRS);
            int outerTheme = a.getResourceId(0, 0);
            int innerTheme = a.getResourceId(1, 0);
            a.recycle();

            if (outerTheme == 0) {
                // If there is no android:theme, fall back to the app:theme attribute
                outerTheme = innerTheme;
            }

            if (outerTheme != 0) {
                // Forced so the view's own theme overrides values the overlay set for the same
                // attributes.
                themedContext.getTheme().applyStyle(outerTheme, true);
            }
            return themedContext;
        }

        return context;
    }
}
