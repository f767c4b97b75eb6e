/*
 * Writes a registered in-memory cache map to its file on request. It replies SAVED, CANCELLED when
 * no map is registered under the name, or ERROR. Each request runs in the foreground with a plain
 * ongoing notification from buildNotification, which AudioCacheUpdater also uses. The write takes
 * the file's lock, so it cannot interleave with a Loader read or with an Updater's read, change
 * and write of the same file.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under the given file name. It is started with
 * startForegroundService, so it goes into the foreground at once and leaves it when done.
 */
public class AudioCacheSaver extends IntentService {

    /** Not R.id.audio_download_notification, which AudioCacheService uses. */
    static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request is queued, so the service
        // enters the foreground within the time that a startForegroundService caller is allowed.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME");
        String action;
        try {
            // Whatever lookupMap returns for this name decides between CANCELLED and a write.
            final AudioCacheMap map = AudioCacheService.lookupMap(fileName);
            if (map == null) {
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                synchronized (AudioCacheMap.fileLock(fileName)) {
                    AudioCacheMap.writeFile(this, fileName, map);
                }
                action = "com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            action = "com.Dravenix.AishwaNahlaBunda.AudioCacheSaver.broadcast.ERROR";
        } finally {
            // Leaves the foreground and removes the notification after every request, even when a
            // RuntimeException escapes.
            stopForeground(true);
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Dravenix.AishwaNahlaBunda.extra.FILENAME", fileName);
        // Only the file name is echoed, so receivers can match the reply to the file they asked
        // about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * The notification the Saver and the Updater show while in the foreground. From Android O it
     * needs the "audio_cache" channel, which is created here if AudioCacheService has not made it.
     */
    static Notification buildNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so a channel that AudioCacheService
            // made first keeps its settings.
            if (manager.getNotificationChannel("audio_cache") == null) {
                NotificationChannel channel = new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(channel);
            }
        }
        // The notification has only the download icon, with no title or text; before Android O,
        // NotificationCompat ignores the channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
