package com.Dravenix.AishwaNahlaBunda;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven through its own intents, with Robolectric's media player as the device's decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.Dravenix.AishwaNahlaBunda.";
    static final String ID = P + "Audio585282";

    Device device;
    AudioService service;

    @Before
    public void setUp() {
        device = new Device().listen(P + "broadcast.STATE_CHANGED", P + "broadcast.TRACK_CHANGED",
                P + "broadcast.NOW_PLAYING_TEXT_CHANGED", P + "broadcast.ERROR");
        service = device.service(AudioService.class);
    }

    /** Audio585282's list as the screen builds it: three assets. */
    static Playlist assetList(Context context, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio585282_track_files,
                R.array.Audio585282_track_titles, R.array.Audio585282_track_descriptions, R.array.Audio585282_track_types);
        expander.id = ID;
        expander.folder = "Audio585282/playlist_1024174_799988_585282";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    private Intent intent(String action, int index) {
        return new Intent(P + "audio.action." + action, null, device.app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index);
    }

    private void send(String action, int index) {
        device.app.startService(intent(action, index));
        device.run();
    }

    /** The broadcasts since the last call, in order, in short. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        for (Intent i : device.broadcasts) {
            String name = i.getAction().substring((P + "broadcast.").length());
            if (name.equals("STATE_CHANGED")) {
                assertEquals(0, i.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                events.add(i.getStringExtra(P + "extra.STATE"));
            } else if (name.equals("NOW_PLAYING_TEXT_CHANGED")) {
                events.add("now playing " + i.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
            } else {
                events.add(name);
            }
        }
        device.broadcasts.clear();
        return events;
    }

    private static List<String> newTrack(String title) {
        return asList("TRACK_CHANGED", "now playing " + title, "Preparing", "Playing");
    }

    @Test
    public void playsPausesResumesMovesAndStopsWithNotification() {
        service.setPlaylist(assetList(device.app, Playlist.RepeatMode.OFF));
        send("PLAY", 0);
        assertEquals(newTrack("Morning Calm"), events());
        assertEquals(Device.TRACK_MILLIS, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning Calm", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ID, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        device.advance(5000);
        send("PAUSE", -1);
        device.advance(5000);
        assertEquals(asList("Paused"), events());
        assertEquals(5000, service.getPosition());
        send("PLAY", -1);
        assertEquals(asList("Playing"), events());
        assertEquals(5000, service.getPosition());

        send("NEXT", -1);
        assertEquals(newTrack("Quiet River"), events());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        send("PREVIOUS", -1);
        assertEquals(newTrack("Morning Calm"), events());

        send("STOP", -1);
        assertEquals(asList("Stopped"), events());
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void atATracksEndRepeatsMovesOnOrStopsByRepeatMode() {
        Playlist playlist = assetList(device.app, Playlist.RepeatMode.ONE_TRACK);
        service.setPlaylist(playlist);
        send("PLAY", 1);
        events();
        device.advance(Device.TRACK_MILLIS);
        assertEquals(asList("Preparing", "Playing"), events());
        assertEquals(1, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        events();
        device.advance(Device.TRACK_MILLIS);
        assertEquals(newTrack("Morning Calm"), events());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        events();
        device.advance(Device.TRACK_MILLIS);
        assertEquals(asList("Stopped"), events());
    }

    @Test
    public void playForAListItDoesNotHoldLoadsThatListThenPlaysIt() throws IOException {
        new Playlist.PlaylistLoader(assetList(device.app, Playlist.RepeatMode.OFF)).save(device.app, "Audio585282_playlist.json");
        Intent load = Audio585282_PlaylistManager.createLoadIntent(device.app, "Audio585282_playlist.json");
        device.app.startService(intent("PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", ID).putExtra(P + "extra.TITLE", "Quiet River")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(device.app, 1, load, 0)));

        device.runUntil(() -> service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals(newTrack("Quiet River"), events());
    }

    @Test
    public void downloadedCopyIsPlayedFromItsStoredPosition() throws IOException {
        String uri = "http://127.0.0.1:8089/media/episode1.mp3";
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("offline"));
        ConnectivityHelper.init(device.app);
        AudioCacheMap cache = new AudioCacheMap(null);
        AudioCacheService.registerMap("audio_cache.dat", cache);
        cache.setCacheKey(uri, cache.generateCacheKey(uri));
        cache.setEntryFlag(uri, true);
        cache.setEntryProgress(uri, 20_000);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(device.app).addTracks(device.app, R.array.Audio585287_track_files,
                R.array.Audio585287_track_titles, R.array.Audio585287_track_descriptions, R.array.Audio585287_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        service.setPlaylist(expander.build());
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(20_000, service.getPosition());

        device.advance(1000);
        send("PAUSE", -1);
        assertEquals(21_000, cache.getItem(uri).progress);
        send("PLAY", -1);
        device.advance(Device.TRACK_MILLIS - 21_000);
        assertEquals(0, cache.getItem(uri).progress);
    }
}
