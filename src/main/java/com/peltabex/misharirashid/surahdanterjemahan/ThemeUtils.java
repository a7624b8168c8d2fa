/*
 * Static helpers that read theme attributes through a context, which createThemedContext can wrap
 * in another theme, with a fallback value when the theme leaves an attribute unset.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and resources read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getThemeAttrColor(Context context, int attr) {
        // A missing attribute yields 0, which is fully transparent.
        return getColor(context, attr, 0);
    }

    /** The resource id a theme attribute points at, 0 when the theme doesn't set it. */
    public static int getThemeAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        // Pass the returned context to the colour getters to read attributes from themeResId
        // instead of the original theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, or activeColor when it has none. */
    public static int getSecondaryTextColor(Context themed, int activeColor) {
        return getColor(themed, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // The array holds one attribute, so its value is at index 0. The value is read before
        // recycle, which hands the array back for reuse.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, defaultColor);
        values.recycle();
        return color;
    }
}
