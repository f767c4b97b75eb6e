/*
 * Records a finished download in a named cache file. It prefers the map that AudioCacheService
 * holds in memory, so the running app sees the change, and otherwise uses the file on disk. The
 * entry gets the download's base name, cached=true and DOWNLOADED, and then the whole map is
 * written back. Replies are SAVED, CANCELLED for a wrong action or a missing extra, or ERROR; only
 * SAVED carries the request's extras back.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the current one: in its registered map if
 * there is one, otherwise in the file itself, which is created if absent. Started with
 * startForegroundService, so it goes into the foreground at once and leaves it when done.
 */
public class AudioCacheUpdater extends IntentService {

    /** Not R.id.audio_download_notification, nor the Saver's id. */
    static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Same foreground pattern as AudioCacheSaver, with its own id so the two notifications do
        // not replace each other.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String key = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY");
        final String fileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.AUDIO_CACHE_FILENAME");
        final String path = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.PATH");
        String action;
        try {
            // The action, KEY, AUDIO_CACHE_FILENAME and PATH must all be present and non-empty;
            // otherwise nothing is read or written.
            if (!"com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                    || (key == null) || (key.length() == 0) || (fileName == null) || (fileName.length() == 0)
                    || (path == null) || (path.length() == 0)) {
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Held from the lookup or read until the write, so a Saver of the same file cannot
                // write in between.
                synchronized (AudioCacheMap.fileLock(fileName)) {
                    AudioCacheMap map = AudioCacheService.lookupMap(fileName);
                    if (map == null) {
                        try {
                            map = AudioCacheMap.readFile(this, fileName);
                        } catch (FileNotFoundException ex) {
                            // No file yet: a new map is started, and the write below creates the
                            // file holding just this entry.
                            map = new AudioCacheMap(null);
                        }
                    }
                    // Only the base name is stored, and getFilePath later rebuilds the full path
                    // from the cache directory. Example: a PATH of /x/cache/ab12.mp3 is stored as
                    // ab12.mp3.
                    map.setCacheKey(key, new File(path).getName());
                    map.setEntryFlag(key, true);
                    // On a registered map this also fires its statusListener while the file lock
                    // is held.
                    map.setEntryState(key, CacheItem.Status.DOWNLOADED);
                    // Written even when the map came from lookupMap, so the file on disk matches
                    // the memory.
                    AudioCacheMap.writeFile(this, fileName, map);
                }
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.ERROR";
        } finally {
            stopForeground(true);
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // SAVED hands back every extra it was given, so PATH, AUTOPLAY and AUTOPLAY_INTENT return.
        if ("com.Dravenix.AishwaNahlaBunda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
            // Cannot be null on this path, because the extras checked above were present.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
