/*
 * Loads a named cache file on a background thread and reports the outcome as a local broadcast
 * with the action CANCELLED, LOADED, FILE_NOT_FOUND or ERROR. The reply echoes the request's file
 * name and merge flag. The read runs under the file's shared lock, so it never overlaps a write of
 * the same file by AudioCacheSaver or AudioCacheUpdater.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one cache file into a new AudioCacheMap and registers it with AudioCacheService under the
 * file's name before replying, so the reply's receiver finds it through lookupMap. Requests are
 * handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
        // Not acted on here; it is only carried back in the reply, whatever the outcome.
        final boolean mergeAndDelete = intent.getBooleanExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", false);
        String action;
        if ((fileName == null) || (fileName.length() == 0)) {
            // Nothing to load.
            action = "com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.CANCELLED";
        } else {
            try {
                final AudioCacheMap map;
                synchronized (AudioCacheMap.fileLock(fileName)) {
                    map = AudioCacheMap.readFile(this, fileName);
                }
                AudioCacheService.registerMap(fileName, map);
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException ex) {
                // Normal on a first start, and for an old cache that was never written.
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException ex) {
                // Any other read failure ends as ERROR with no map registered, including the
                // unknown version or status that readFile throws.
                ex.printStackTrace();
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // On CANCELLED this may be null or empty; it is echoed exactly as received.
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
