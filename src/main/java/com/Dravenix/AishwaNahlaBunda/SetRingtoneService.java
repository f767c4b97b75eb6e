/*
 * Runs on the IntentService worker thread, handling one intent at a time. It reads the item, the
 * asset folder and the sound type from extras, then opens the source and copies it to a file named
 * after the uri's last path segment. Every IOException on that path is turned into a reply. Each
 * handled intent ends in exactly one local broadcast: RINGTONE_SET on success, or ERROR carrying
 * the exception text.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (the asset, the
 * cached copy or a download of its url) into the matching public folder, adds it to MediaStore
 * and hands its uri to RingtoneManager.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and the reply actions; senders and receivers must build
     * exactly the same strings.
     */
    private static final String P = "com.Dravenix.AishwaNahlaBunda.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the phone ringtone.
        final int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // For an asset such as morning_calm.mp3 this is the name itself; for a url ending in
            // /tracks/a.mp3 it is a.mp3.
            final String name = Uri.parse(item.uri).getLastPathSegment();
            if (name == null) {
                throw new IOException(getString(R.string.unable_to_determine_filename));
            }
            // Notification and alarm types get their own public folders; every other type value
            // falls through to the ringtones folder.
            final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                    : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // A file of the same name already in that folder is overwritten by the copy.
            final File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            // The stream is opened first and handed to copy, which closes it even when writing
            // fails.
            copy(open(item, folder), file);

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is looked up from the file name's extension; an unknown extension
            // yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // The three flags mirror the type, so a sound set as ringtone is not also flagged as
            // an alarm or a notification.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the row was not added, and it is reported like an I/O failure.
            if (uri == null) {
                throw new IOException("MediaStore did not add " + file);
            }
            // Reached only after the copy and the insert succeed, so a failure earlier leaves the
            // current default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(P + "RINGTONE_SET");
        } catch (IOException e) {
            // The message extra holds the exception's toString, meaning its class name followed by
            // its message.
            reply = new Intent(P + "ERROR").putExtra("com.Dravenix.AishwaNahlaBunda.extra.ERROR_MESSAGE", e.toString());
        }
        // Because the reply carries this category, a receiver's IntentFilter must list
        // CATEGORY_DEFAULT in order to match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered inside this process get
        // the reply.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** The asset, else the cached copy, else a download of the url. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened as folder/uri, so the folder must be the asset folder of the
            // screen that sent the item.
            return getAssets().open(folder + "/" + item.uri);
        }
        // A cached copy avoids a download; the network is used only when no cached copy is found.
        final String cachedPath = AudioService.findCachedCopy(item.uri);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        final int code = connection.getResponseCode();
        // Any status outside 200 to 299, such as 404 or 304, fails the request and frees the
        // connection before throwing.
        if ((code < 200) || (code >= 300)) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        // The stream is closed later by copy.
        return connection.getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The mkdirs result is not checked, so a folder that cannot be created surfaces as
        // FileOutputStream throwing.
        file.getParentFile().mkdirs();
        // Try-with-resources closes both streams in reverse order even if reading or writing
        // throws, so copy owns the input it is given.
        try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = from.read(buffer)) != -1) {
                // Only the n bytes actually read are written, so a short final read does not add
                // stale buffer bytes.
                to.write(buffer, 0, n);
            }
        }
    }
}
