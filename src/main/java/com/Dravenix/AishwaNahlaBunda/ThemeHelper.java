/*
 * Gives static access to values from a context's theme: attribute resource ids, a themed wrapper
 * context, and colours with fallbacks. The three colour methods all go through getColor, which
 * resolves a single attribute and returns the given fallback when the theme leaves it unset.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for tinting the toolbar and the player controls.
 */
public final class ThemeHelper {

    private ThemeHelper() {
    }

    /** The resource an attribute of the context's theme points to, or 0 if it points to none. */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute yields
        // the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute resolves to a literal value such as an inline
            // colour rather than to a resource.
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme themeRes applied on top of its own. */
    public static Context getToolbarStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's android:textColorPrimary, white when unset. */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's android:textColorSecondary, fallback when unset. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of an attribute of the context's theme, 0 when unset. */
    public static int getAttributeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // A one-element attribute array, so the colour sits at index 0 of the result.
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            // TypedArrays are pooled and must be recycled. The finally block runs after the return
            // value is read, so the colour is taken before recycling.
            array.recycle();
        }
    }
}
