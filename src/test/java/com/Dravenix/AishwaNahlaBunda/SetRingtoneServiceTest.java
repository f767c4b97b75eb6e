/*
 * Starts SetRingtoneService with an intent carrying the audio item, the playlist's folder and the
 * ringtone type, then waits for its RINGTONE_SET or ERROR broadcast. MediaProvider, registered
 * under MediaStore.AUTHORITY in setUp, records each row the service inserts. A test therefore
 * checks both what was written and what RingtoneManager then reports as the default ringtone.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService driven through its intent, with a stand-in for the device's media provider. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and actions, as in P + "RINGTONE_SET".
     */
    static final String P = "com.Dravenix.AishwaNahlaBunda.SetRingtoneService.";

    /** The device's MediaStore: keeps the inserted rows and answers their MIME type, as RingtoneManager asks. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Row i holds the values whose URI ends in id i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids start at 1: the first insert into EXTERNAL_CONTENT_URI returns that URI with /1
            // appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Turns the id back into an index, so id 1 gives rows.get(0); an id that was never
            // handed out throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null cursor: every query here finds nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    Device device;
    MediaProvider media;
    Playlist playlist;

    @Before
    public void setUp() {
        // Both outcomes are listened for, so each test can wait on the one it expects.
        device = new Device().listen(P + "RINGTONE_SET", P + "ERROR");
        // Creates the provider and registers it under the MediaStore authority, so MediaStore
        // content URIs resolve to it.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        playlist = AudioServiceTest.assetList(device.app, Playlist.RepeatMode.OFF);
    }

    private void setRingtone(AudioItem item) {
        device.app.startService(new Intent(device.app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", playlist.folder).putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void assetTrackBecomesTheDefaultRingtone() {
        setRingtone(playlist.getItem(0));
        device.await(P + "RINGTONE_SET");

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "morning_calm.mp3");
        assertEquals(24290, file.length());
        ContentValues row = media.rows.get(0);
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("audio/mpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Id 1 because this is the only insert, so the default must be the URI that the first
        // insert returned.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableTrackAnswersError() {
        // An ASSET item named missing.mp3, which the test expects the service to fail to read.
        setRingtone(new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", ""));
        device.await(P + "ERROR");

        // Nothing may be inserted on failure, and the default ringtone stays unset.
        assertTrue(media.rows.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }
}
