/*
 * Answers whether the device has a connected active network and whether the audio cache folder
 * exists or can be made. Every method uses the application Context stored by init, so calling one
 * before init throws a NullPointerException.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * Network and cache storage checks. init must be called first; it keeps the application Context.
 */
public final class ConnectivityHelper {

    private static Context appContext;

    private ConnectivityHelper() {
    }

    public static void init(Context context) {
        // Keeps the application Context instead of the caller's, so the static field does not hold
        // an Activity.
        appContext = context.getApplicationContext();
    }

    /** The audio cache folder: filesDir/audio_cache. */
    static File getCacheDirectory() {
        return new File(appContext.getFilesDir(), "audio_cache");
    }

    public static boolean isConnected() {
        final ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }

    public static boolean isStorageAvailable() {
        final File directory = getCacheDirectory();
        // True if the folder already exists or mkdirs creates it now.
        return directory.isDirectory() || directory.mkdirs();
    }

    /** There is no user setting, so any connection allows a download. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
