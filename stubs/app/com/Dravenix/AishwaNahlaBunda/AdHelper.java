/*
 * Both calls return at once and change no state.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's link to an ad network (ads are not rebuilt). Not app code:
 * no ad is loaded, so the ad container stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill the container with an ad; the stand-in leaves it empty. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would resume the ad view; the stand-in has nothing to resume. */
    public static void resume() {
    }
}
