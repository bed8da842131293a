/*
 * Loads color state lists through a shared cache keyed by Resources and theme, and drawables
 * through AppCompat. loadColorStateList first looks up the id under ResourceCache.cacheLock and
 * drops an entry made under another configuration. On a miss it inflates the list from XML itself
 * and caches it. Plain colors and failed inflation fall back to the framework.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

import app.res.ResourceCache;

@SuppressLint(value = { "RestrictedAPI" })
public final class ResourcesCompatHelper
{
    public static ColorStateList loadColorStateList(Context context, int id)
    {
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        ResourceCache.CacheKey key = new ResourceCache.CacheKey(resources, theme);
        ColorStateList value = null;
        ColorStateList cached = null;
        // First see if this is in the cache...
        synchronized (ResourceCache.cacheLock) {
            SparseArray<ResourceCache.CacheEntry> entries = ResourceCache.colorStateCaches.get(key);
            if (entries != null && entries.size() > 0) {
                ResourceCache.CacheEntry entry = entries.get(id);
                if (entry != null) {
                    // An entry holds only for the configuration it was made under; after a
                    // rotation or locale change the equals fails and the entry is removed.
                    if (entry.configuration.equals(resources.getConfiguration()))
                        cached = entry.value;
                    else
                        // Stale entry for another configuration
                        entries.remove(id);
                }
            }
        }
        if (cached == null) {
            // The TypedValue kept in ResourceCache.tempTypedValue is created on first use and then
            // reused, sparing an allocation on each miss.
            TypedValue typedValue = ResourceCache.tempTypedValue.get();
            if (typedValue == null) {
                typedValue = new TypedValue();
                ResourceCache.tempTypedValue.set(typedValue);
            }
            // With resolveRefs true, references are followed, so a reference to a color yields a
            // color int type.
            resources.getValue(id, typedValue, true);
            int type = typedValue.type;
            // Plain color values are left to the framework
            if (type < TypedValue.TYPE_FIRST_COLOR_INT || type > TypedValue.TYPE_LAST_COLOR_INT) {
                XmlResourceParser parser = resources.getXml(id);
                try {
                    value = ColorStateListInflaterCompat.createFromXml(resources, parser, theme);
                } catch (Exception e) {
                    Log.w("ResourcesCompat", "Failed to inflate ColorStateList, leaving it to the framework", e);
                } finally {
                    parser.close();
                }
            }
            // The framework handles plain colors and failed inflation, and its results are not
            // cached, so those ids reach Resources on every call; the theme-taking overload is
            // used only from API 23.
            if (value != null) {
                synchronized (ResourceCache.cacheLock) {
                    WeakHashMap<ResourceCache.CacheKey, SparseArray<ResourceCache.CacheEntry>> caches = ResourceCache.colorStateCaches;
                    SparseArray<ResourceCache.CacheEntry> entries = caches.get(key);
                    if (entries == null) {
                        entries = new SparseArray<>();
                        caches.put(key, entries);
                    }
                    // The entry stores the configuration that the lookup above compares with the
                    // current one.
                    entries.append(id, new ResourceCache.CacheEntry(value, key.resources.getConfiguration()));
                    cached = value;
                }
            }
            else if (Build.VERSION.SDK_INT >= 23)
                cached = resources.getColorStateList(id, theme);
            else
                cached = resources.getColorStateList(id);
        }

        return cached;
    }

    /** Returns the drawable for the given resource id. */
    public static Drawable loadDrawable(Context context, int drawableId)
    {
        // Delegates wholly to AppCompatResources, with no use of the color cache.
        return AppCompatResources.getDrawable(context, drawableId);
    }
}
