/*
 * Drives the Audio585287 screen under Robolectric through the same Screen base class. setUp
 * records the cache's DELETED and the downloader's CANCELLED broadcasts, then opens the screen
 * before every test. The list holds three fixed rows: two remote episodes and a live stream. There
 * is no refresh item. Tests play and seek through the player bar, switch the shared modes, read
 * the track info dialog across rotations, and drive the download cache and the ringtone permission
 * chain. They wait with runUntil or await wherever the result arrives later.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Audio585287, the screen of remote files and a live stream, as the app creates it, over the services and the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio585287Test extends Screen<Audio585287> {
    public Audio585287Test() {
        super(Audio585287.class);
    }

    @Before
    public void setUp() {
        // Only these two actions are recorded, which is what lets the cancel test wait for exactly
        // two recorded broadcasts.
        device.listen(P + "AudioCache.broadcast.DELETED", P + "FileDownloader.broadcast.CANCELLED");
        // No saved list is awaited after open, because this list is built from arrays rather than
        // through a playlist manager.
        open();
    }

    @Test
    public void opensWithItsRemoteFilesAndLiveStream() {
        assertEquals("Online Episodes", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 1", rowText(0, R.id.row_title));
        assertEquals("Episode 2", rowText(1, R.id.row_title));
        assertEquals("Live Radio", rowText(2, R.id.row_title));
        // Not expandable: built from the arrays, so no refresh item.
        assertNull(refreshItem());
        // With nothing played yet, the bar reads No track.
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void tappedTrackPlaysAndThePausedTimeBlinks() {
        tap(0);

        // A remote file is played by its link; its total reads 1:00, and after 2000 ms of clock
        // the elapsed time reads 0:02.
        assertEquals(EPISODE_1, player.getCurrentItem().uri);
        assertEquals("Episode 1", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        device.advance(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // In pause the elapsed time blinks: its visibility at 500 ms differs from that at 1000 ms,
        // whichever state comes first.
        device.advance(500);
        int first = screen.findViewById(R.id.time_current).getVisibility();
        device.advance(500);
        assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void playerBarMovesTheService() {
        tap(0);

        click(R.id.next);
        // Next and prev move between the two episodes; runUntil waits until the player reports the
        // new item playing.
        device.runUntil(() -> playing(EPISODE_2));
        click(R.id.prev);
        device.runUntil(() -> playing(EPISODE_1));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        assertEquals(30000, player.getPosition());
        // A seek to 30000 ms is shown as 0:30 on the bar.
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.pause);
        assertTrue(player.isPaused());
        click(R.id.play);
        // Play resumes with the first episode still the current item.
        device.runUntil(player::isPlaying);
        assertEquals(EPISODE_1, player.getCurrentItem().uri);
    }

    @Test
    public void shuffleAndRepeatChangeTheModesForEveryScreen() {
        // The modes are stored in the preferences named after AudioActivity, the same ones the
        // other screen's test reads.
        SharedPreferences prefs = device.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsAndGoesToNoCurrentTrack() {
        tap(0);

        menu(R.id.share);
        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing from the options menu appends the current item's link to its title.
        assertEquals("Listening to Episode 1 " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(player.isStopped());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() {
        Dialog info = openTrackInfo(2);
        // Multi-line fields are joined with the platform line separator, so the expected text is
        // built with it rather than with a fixed newline.
        String nl = System.getProperty("line.separator");
        // For the live stream, the title field holds the row title, a blank line, then Episode One
        // as reported by the stream.
        assertEquals("Live Radio" + nl + nl + "Episode One", field(info, R.id.title_text));
        String status = field(info, R.id.shoutcast_text);
        // The listener count can vary, so only the fixed start and end of the status are compared.
        assertTrue(status, status.startsWith("Stream is online" + nl + "Listeners: "));
        assertTrue(status, status.endsWith("Maximum listeners: 32" + nl + "Bitrate: 128 kbps"));
        assertNull(field(info, R.id.artist_text));
        ((android.support.v7.app.AlertDialog) info).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.run();
        assertFalse(info.isShowing());

        // Tags for a remote file are keyed by its link, not by a folder path.
        device.tag(EPISODE_1, "Stub Artist", "Stub Album", "2020");
        pick(0, "Track info");
        info = trackInfo();
        assertEquals("Episode 1", field(info, R.id.title_text));
        assertEquals("Stub Artist", field(info, R.id.artist_text));
        assertEquals("Stub Album", field(info, R.id.album_text));
        assertEquals("2020", field(info, R.id.year_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("The first episode, to play online or download.", field(info, R.id.description_text));
    }

    @Test
    public void liveStreamIsRefusedAsRingtone() {
        // Storage is granted up front so that the refusal can only come from the item being a live
        // stream.
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(2, "Set as ringtone");

        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        // No service is started for the stream; only the toast answers.
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void contextMenuSharesTheTrackWithItsLink() {
        pick(1, "Share");

        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Episode 2 " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadDownloadAndPlayAndDeleteThroughTheContextMenu() {
        pick(0, "Download");
        device.runUntil(() -> cached(EPISODE_1).cached);
        String path = AudioCacheService.lookupMap("audio_cache.dat").getFilePath(EPISODE_1);
        // The file at the path kept in the audio_cache.dat map must be 32199 bytes.
        assertEquals(32199, new File(path).length());

        // Download and play caches the second episode and plays it from there, so the player is
        // not streaming it.
        pick(1, "Download and play");
        device.runUntil(player::isPlaying);
        assertEquals(EPISODE_2, player.getCurrentItem().uri);
        assertTrue(cached(EPISODE_2).cached);
        assertFalse(player.isStreaming());
        assertEquals("Downloaded", rowText(0, R.id.row_status));
        assertEquals("Downloaded", rowText(1, R.id.row_status));
        assertFalse(offers(0, "Download"));

        pick(0, "Delete download");
        device.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        // Pausing redraws the rows; only then does the first row's status empty while the second
        // stays Downloaded.
        click(R.id.pause);
        assertEquals("", rowText(0, R.id.row_status));
        assertEquals("Downloaded", rowText(1, R.id.row_status));
        assertTrue(offers(0, "Download"));
    }

    @Test
    public void runningDownloadIsCancelledThroughTheContextMenu() {
        CountDownLatch network = device.holdBack(EPISODE_1); // the request for the episode waits until the test lets it through
        pick(0, "Download");
        // While the request is held, the entry stays DOWNLOADING, and the row shows it as
        // Downloading….
        device.runUntil(() -> cached(EPISODE_1).status == CacheItem.Status.DOWNLOADING);
        tap(1); // the rows redraw with the player; nothing in the app listens to the cache
        assertEquals("Downloading…", rowText(0, R.id.row_status));

        pick(0, "Cancel download");
        // Cancel marks the entry CANCELLED at once, before the held request is released.
        assertEquals(CacheItem.Status.CANCELLED, cached(EPISODE_1).status);
        network.countDown();
        // Releasing the request lets the download finish its cancel; the test waits until two
        // broadcasts have been recorded.
        device.runUntil(() -> device.broadcasts.size() == 2);
        click(R.id.pause);
        assertEquals("", rowText(0, R.id.row_status));
        // After the cancel nothing is cached for the episode, and its row offers Download again.
        assertFalse(cached(EPISODE_1).cached);
        assertTrue(offers(0, "Download"));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsValues() {
        device.tag(EPISODE_2, "Stub Artist", "Stub Album", "2020");
        pick(1, "Track info");
        trackInfo();

        controller.recreate();
        screen = controller.get();
        // device.run lets queued work finish before the dialog is read from the recreated screen.
        device.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Episode 2", field(info, R.id.title_text));
        assertEquals("Stub Artist", field(info, R.id.artist_text));
        assertEquals("2020", field(info, R.id.year_text));
    }

    @Test
    public void upOpensTheFirstScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(P + "Audio585282", shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadRemovedOutsideTheAppIsOfferedAgainAfterComingBack() {
        pick(0, "Download");
        device.runUntil(() -> cached(EPISODE_1).cached);
        assertFalse(offers(0, "Download"));
        controller.pause().stop();
        // The cached file is deleted while the screen is stopped, without going through the cache.
        assertTrue(new File(AudioCacheService.lookupMap("audio_cache.dat").getFilePath(EPISODE_1)).delete());

        controller.restart().start().resume();
        // After the screen comes back, runUntil waits for the entry to drop its cached flag; then
        // Download is offered again and Delete download is not.
        device.runUntil(() -> !cached(EPISODE_1).cached);

        assertTrue(offers(0, "Download"));
        assertFalse(offers(0, "Delete download"));
    }

    @Test
    public void rotationWhileTrackInfoLoadsShowsItOnceLoaded() {
        device.tag(EPISODE_1, "Stub Artist", "Stub Album", "2020");
        assertTrue(Device.pick(screen, Device.contextMenu(row(0)), "Track info"));

        controller.recreate();
        screen = controller.get();
        Dialog info = trackInfo();

        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Stub Artist", field(info, R.id.artist_text));
        // pendingItem is null again once the dialog is shown on the recreated screen.
        assertNull(screen.pendingItem);
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheRemoteFile() {
        device.writeSettings(AppOpsManager.MODE_ERRORED);

        pick(0, "Set as ringtone");
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        device.writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings page returns RESULT_CANCELED, yet the screen still asks for storage because
        // write access is now allowed; the setting counts, not the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent ringtone = shadowOf(device.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        // The remote file reaches the service by its link, the same uri the player uses.
        assertEquals(EPISODE_1, ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
    }
}
