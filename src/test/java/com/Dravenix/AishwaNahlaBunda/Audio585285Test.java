/*
 * Drives the Audio585285 screen end to end under Robolectric, through the Screen base class it
 * extends and its device helper. Before each test, setUp records the manager, cache and ringtone
 * broadcasts. The overridden open also waits for the list to be saved, so every test starts on a
 * settled list of two bundled tracks followed by two podcast episodes. Tests act through taps,
 * clicks, menu items and context-menu picks. They then check the player, the rows, the shared
 * preferences, the started intents and services, and the order in which the broadcasts were
 * recorded.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Audio585285, two bundled tracks and a podcast feed, as the app creates it, over the services, its manager and the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio585285Test extends Screen<Audio585285> {
    /**
     * Prefix of the playlist manager's broadcast actions; every name passed to listen, await,
     * received and indexOf below is this prefix plus a suffix such as PLAYLIST_SAVED.
     */
    static final String M = P + "Audio585285.PlaylistManager.broadcast.";
    /**
     * Folder of the bundled tracks: tags are planted under this path, and the ringtone test
     * expects it as the service's AUDIO_FOLDER extra.
     */
    static final String FOLDER = "Audio585285/playlist_1024174_799988_585285";

    public Audio585285Test() {
        super(Audio585285.class);
    }

    @Before
    public void setUp() {
        // Listening starts before open, because a first start sends NOT_LOADED, EXPANDED and SAVED
        // during open, and the tests later read them back and compare their order with indexOf.
        device.listen(M + "PLAYLIST_LOADED", M + "PLAYLIST_NOT_LOADED", M + "PLAYLIST_EXPANDED", M + "PLAYLIST_SAVED",
                P + "AudioCache.broadcast.DELETED", P + "SetRingtoneService.RINGTONE_SET");
    }

    /** Starts the screen as the launcher would and lets it settle: its list saved by the manager. */
    @Override
    void open() {
        super.open();
        // SAVED is the last step of startup; after it the toolbar title and all four rows are in
        // place, so tests can read them without further waiting.
        device.await(M + "PLAYLIST_SAVED");
    }

    @Test
    public void firstStartLoadsThenExpandsAndSavesTheTracksAndThePodcast() {
        // The refresh item's spinning state is captured at the moment EXPANDED is broadcast, since
        // by the end of open the spinner has already stopped, as the assertFalse below shows.
        boolean[] spinningWhenExpanded = refreshSpinningAt(M + "PLAYLIST_EXPANDED");

        open();

        // With no saved list the manager reports NOT_FOUND, and only then expands the feed and
        // saves the result; the two index checks pin that order.
        assertEquals("NOT_FOUND", device.received(M + "PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertTrue(indexOf(M + "PLAYLIST_NOT_LOADED") < indexOf(M + "PLAYLIST_EXPANDED"));
        assertTrue(indexOf(M + "PLAYLIST_EXPANDED") < indexOf(M + "PLAYLIST_SAVED"));
        assertTrue(spinningWhenExpanded[0]);
        assertFalse(refreshItem().isActionViewExpanded());
        // The saved list lands in the app's private files as Audio585285_playlist.json; the last
        // test relies on it to start without expanding.
        assertTrue(device.app.getFileStreamPath("Audio585285_playlist.json").exists());
        assertEquals("Tracks and Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Four rows: the two bundled tracks first, then the two episodes from the feed.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(Arrays.asList("First Light", "Open Fields", "Episode One", "Episode Two"), Arrays.asList(
                rowText(0, R.id.row_title), rowText(1, R.id.row_title), rowText(2, R.id.row_title), rowText(3, R.id.row_title)));
    }

    @Test
    public void tappedTrackPlaysWithThePlayerBarShowingIt() {
        open();

        tap(0);

        // A bundled track is played by its file name and not streamed, so isStreaming is false.
        assertEquals("first_light.mp3", player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertEquals("First Light", text(R.id.track_title));
        // The total of 1:00 is shown as minutes and seconds; after the clock advances 2000 ms the
        // elapsed time reads 0:02.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        device.advance(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void playerBarMovesFromTheBundledTrackToTheEpisodeAndBack() {
        open();
        tap(1);

        // Next from the last bundled track crosses into the podcast's first episode, and prev
        // returns to open_fields.mp3; runUntil waits because the player reports the change later.
        click(R.id.next);
        device.runUntil(() -> playing(EPISODE_1));
        assertEquals("Episode One", text(R.id.track_title));
        click(R.id.prev);
        device.runUntil(() -> playing("open_fields.mp3"));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true to act as a drag to 30000 ms;
        // device.run lets the seek reach the player before its position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        assertEquals(30000, player.getPosition());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After 500 ms in pause the elapsed time is made INVISIBLE.
        device.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        device.runUntil(() -> playing("open_fields.mp3"));
    }

    @Test
    public void shuffleAndRepeatChangeFromTheButtonsAndTheMenuAndAreKeptForEveryScreen() {
        open();
        // The modes are read back from preferences named after AudioActivity rather than after
        // this screen.
        SharedPreferences shared = device.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);

        // Each indicator tap changes one mode, shows a toast and stores it: shuffle becomes
        // SHUFFLE under PLAYLIST_MODE, and repeat becomes ONE_TRACK with the repeat-one icon.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                icon(R.id.indicator_repeat));

        // The menu items set a mode directly; afterwards both the preferences and the player hold
        // ALL_TRACKS and SEQUENTIAL.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", shared.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshesThePodcast() {
        open();
        // Row 2 is the first episode, so the share text ends with its link, unlike a bundled
        // track, whose share text is the title alone.
        tap(2);

        menu(R.id.share);
        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        // Clearing the record first means the EXPANDED found below comes from this refresh and not
        // from startup.
        device.broadcasts.clear();
        menu(R.id.refresh);
        // The refresh item shows its spinner as an expanded action view until the manager saves
        // again.
        assertTrue(refreshItem().isActionViewExpanded());
        device.await(M + "PLAYLIST_SAVED");
        assertTrue(indexOf(M + "PLAYLIST_EXPANDED") >= 0);
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode Two", rowText(3, R.id.row_title));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_current).getVisibility()); // the episode refreshed while it played keeps its place
        // Next still moves from the playing episode to Episode Two after the refresh.
        click(R.id.next);
        device.runUntil(() -> playing(EPISODE_2));

        // After stop there is no current item, so going to the current track only shows a toast.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheBundledTrackTags() {
        // Tags for a bundled file are keyed by the folder path plus the file name.
        device.tag(FOLDER + "/first_light.mp3", "Field Notes Trio", "Open Air", "2020");
        open();

        Dialog info = openTrackInfo(0);

        assertEquals("First Light", field(info, R.id.title_text));
        assertEquals("Field Notes Trio", field(info, R.id.artist_text));
        assertEquals("Open Air", field(info, R.id.album_text));
        assertEquals("2020", field(info, R.id.year_text));
        // A bundled track has no stream status, so the shoutcast field stays null.
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("A short track bundled with the app.", field(info, R.id.description_text));
    }

    @Test
    public void ringtoneFromABundledTrackAfterThePermissionSteps() {
        // A stub media provider is registered under MediaStore.AUTHORITY so that the ringtone
        // service's media store calls reach it.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Write-settings access starts refused, so picking the ringtone first shows the rationale
        // dialog.
        device.writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        pick(1, "Set as ringtone");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // Accepting the rationale opens the system write-settings page for a result, with request
        // code 50.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Access is allowed before the result returns, and the screen then asks for
        // WRITE_EXTERNAL_STORAGE with request code 1.
        device.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reporting the storage grant ends the chain by starting SetRingtoneService with the item,
        // its folder and TYPE_RINGTONE.
        screen.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent ringtone = shadowOf(device.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals("open_fields.mp3", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(FOLDER, ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        // Once the service broadcasts RINGTONE_SET, the system default ringtone is no longer null.
        device.await(P + "SetRingtoneService.RINGTONE_SET");
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuSharesTheBundledTrackWithoutALink() {
        open();

        pick(0, "Share");

        Intent share = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to First Light", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeletedThroughTheContextMenuWithItsRowFollowing() {
        open();
        // The bundled track in row 0 is not offered for download.
        assertFalse(offers(0, "Download"));

        pick(2, "Download");
        // runUntil polls the cache entry until it is marked cached; the file at the path kept in
        // the audio_cache.dat map must then be 32199 bytes.
        device.runUntil(() -> cached(EPISODE_1).cached);
        String path = AudioCacheService.lookupMap("audio_cache.dat").getFilePath(EPISODE_1);
        assertEquals(32199, new File(path).length());
        // The row status is read after leaving and coming back, when the rows are drawn again.
        leaveAndReturn();
        assertEquals("Downloaded", rowText(2, R.id.row_status));
        assertFalse(offers(2, "Download"));

        pick(2, "Delete download");
        // The cache's DELETED broadcast marks the end of the delete: the file is gone, the status
        // is empty and Download is offered again.
        device.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        leaveAndReturn();
        assertEquals("", rowText(2, R.id.row_status));
        assertTrue(offers(2, "Download"));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsValues() {
        device.tag(FOLDER + "/open_fields.mp3", "Field Notes Trio", "Open Air", "2021");
        open();
        pick(1, "Track info");
        trackInfo();
        // Cleared so that the LOADED awaited after the rotation is the one from the recreated
        // screen.
        device.broadcasts.clear();

        // After recreation the dialog is shown again, owned by the new activity and holding the
        // same values, and the list is loaded from the saved file.
        controller.recreate();
        screen = controller.get();
        device.await(M + "PLAYLIST_LOADED");

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Open Fields", field(info, R.id.title_text));
        assertEquals("Field Notes Trio", field(info, R.id.artist_text));
        assertEquals("2021", field(info, R.id.year_text));
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void rotationWhileTheBundledTracksTagsLoadStillShowsThem() {
        device.tag(FOLDER + "/first_light.mp3", "Field Notes Trio", "Open Air", "2020");
        open();
        // Only the menu entry is picked here; the dialog is collected after the rotation, by
        // trackInfo.
        assertTrue(Device.pick(screen, Device.contextMenu(row(0)), "Track info"));

        // Recreated before the tags arrive, while the list is loaded again.
        controller.recreate();
        screen = controller.get();

        // The dialog still appears on the new screen with the first track's tags, so the pending
        // request outlives the recreation.
        Dialog info = trackInfo();
        assertEquals("First Light", field(info, R.id.title_text));
        assertEquals("Field Notes Trio", field(info, R.id.artist_text));
    }

    @Test
    public void upOpensTheFirstScreen() {
        open();

        shadowOf(screen).clickMenuItem(android.R.id.home);

        // Home in the action bar starts Audio585282.
        assertEquals(P + "Audio585282", shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartLoadsTheSavedListWithoutExpandingIt() {
        open();
        // The screen is torn down completely after its list was saved, so the next start finds the
        // saved file.
        controller.pause().stop().destroy();
        device.broadcasts.clear();

        // super.open skips the override's wait for SAVED, so the test awaits LOADED first and then
        // SAVED itself.
        super.open();
        device.await(M + "PLAYLIST_LOADED");
        device.await(M + "PLAYLIST_SAVED");

        // A later start never expands the feed, yet still shows four rows with Episode Two last.
        assertNull(device.received(M + "PLAYLIST_EXPANDED"));
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Episode Two", rowText(3, R.id.row_title));
    }
}
