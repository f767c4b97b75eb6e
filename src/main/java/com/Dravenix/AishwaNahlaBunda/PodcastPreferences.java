/*
 * Reads the playback stream mode from the app's default shared preferences through a static
 * helper; the class cannot be instantiated.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast playback settings kept in the default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "stream_mode" preference, STREAM when unset. */
    public static StreamMode getStreamMode(Context context) {
        // A stored string that names no StreamMode constant makes valueOf throw
        // IllegalArgumentException.
        return StreamMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_mode", StreamMode.STREAM.name()));
    }
}
