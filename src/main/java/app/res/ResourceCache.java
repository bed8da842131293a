/*
 * Holds cached colour state lists in a weakly keyed map, with one sparse array for each pair of
 * Resources and theme. Each entry keeps a copy of the configuration it was loaded under. Alongside
 * sit a shared lock object and a per-thread TypedValue slot.
 */
package app.res;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.SparseArray;
import android.util.TypedValue;

import java.util.WeakHashMap;

/**
 * Colour state lists loaded by ResourcesCompatHelper, per Resources and Theme pair.
 */
public final class ResourceCache {
    public static final Object cacheLock = new Object();
    public static final WeakHashMap<CacheKey, SparseArray<CacheEntry>> colorStateCaches = new WeakHashMap<>(0);
    /**
     * Each thread sees its own value, which is null until that thread sets one.
     */
    public static final ThreadLocal<TypedValue> tempTypedValue = new ThreadLocal<>();

    private ResourceCache() {
    }

    public static final class CacheKey {
        public final Resources resources;
        public final Resources.Theme theme;

        public CacheKey(Resources resources, Resources.Theme theme) {
            this.resources = resources;
            this.theme = theme;
        }

        @Override
        public boolean equals(Object o) {
            // Resources compare by equals and the theme by identity, so two distinct theme objects
            // make different keys.
            return o instanceof CacheKey && ((CacheKey) o).resources.equals(resources)
                    && ((CacheKey) o).theme == theme;
        }

        @Override
        public int hashCode() {
            return 31 * resources.hashCode() + System.identityHashCode(theme);
        }
    }

    public static final class CacheEntry {
        public final ColorStateList value;
        public final Configuration configuration;

        public CacheEntry(ColorStateList value, Configuration configuration) {
            this.value = value;
            // Copied so that later changes to the caller's Configuration do not alter the entry.
            this.configuration = new Configuration(configuration);
        }
    }
}
