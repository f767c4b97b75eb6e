/*
 * Reads the application's label resource id from its ApplicationInfo and turns it into text,
 * giving an empty string when the id is zero or below.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;

/**
 * The label a share text falls back to: the application's own label.
 */
public final class AudioCacheHelper {

    private AudioCacheHelper() {
    }

    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of labelId, or "" when there is none. */
    public static String getLabel(Context context, int labelId) {
        return labelId > 0 ? context.getString(labelId) : "";
    }
}
