/*
 * Robolectric tests that drive the Audio585282 screen through its list rows, player bar, options
 * menu and context menus. They check what reaches the playback service, the mode preferences,
 * toasts, dialogs and started intents. Playback and seeking are asynchronous, so steps that depend
 * on the service wait with device.runUntil or device.run before asserting. Track file names come
 * from the Audio585282_track_files array, and tags are registered per asset path with device.tag
 * before a dialog reads them.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The screen Audio585282 (three bundled asset tracks) as the app creates it. */
@RunWith(RobolectricTestRunner.class)
public class Audio585282Test extends Screen<Audio585282> {
    /**
     * Asset path of this screen's tracks. Tag registrations and the ringtone intent's folder extra
     * are checked against it.
     */
    static final String FOLDER = "Audio585282/playlist_1024174_799988_585282";

    public Audio585282Test() {
        super(Audio585282.class);
    }

    @Before
    public void setUp() {
        // Every test starts from a freshly opened screen.
        open();
    }

    /**
     * Clicks a row, then waits until the service plays the file at the same index of
     * Audio585282_track_files, so row positions and array indexes must agree.
     */
    private void play(int position) {
        row(position).performClick();
        device.runUntil(() -> player.isPlaying() && player.getCurrentItem().uri.equals(screen.getResources()
                .getStringArray(R.array.Audio585282_track_files)[position]));
    }

    private SharedPreferences modes() {
        // Preferences file in which the screen keeps the repeat and shuffle modes; its name is P
        // followed by AudioActivity.
        return device.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Collects the menu titles in order so the whole menu can be compared as one list.
     */
    private List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void opensWithItsThreeBundledTracks() {
        assertEquals("Audio Tracks", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals(Arrays.asList("Morning Calm", "Quiet River", "Evening Rest"),
                Arrays.asList(rowText(0, R.id.row_title), rowText(1, R.id.row_title), rowText(2, R.id.row_title)));
        // Before anything plays, the player bar shows the No track placeholder.
        assertEquals("No track", text(R.id.track_title));
        // Built from the arrays on the spot: no LOAD or EXPAND asked of its manager.
        assertNull(Audio585282_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void tappedTrackPlaysInThePlayerBar() {
        play(1);
        // After 3,500 ms the elapsed time reads 0:03, because the formatter drops the half second.
        device.advance(3500);

        assertEquals("Quiet River", text(R.id.track_title));
        // A total of 1:00 means Device.TRACK_MILLIS lies between 60,000 and 60,999 ms, and the
        // seekbar maximum uses the same value.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(Device.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Only the playing row shows the current-track marker.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        assertNotEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
    }

    @Test
    public void playerBarButtonsAndSeekBarDriveTheService() {
        play(0);
        click(R.id.pause);
        // Pausing is asynchronous, so the test waits for the service before checking the play
        // button.
        device.runUntil(player::isPaused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        device.advance(500);
        // The visibility is sampled, and 500 ms later it must differ, because a paused elapsed
        // time blinks.
        assertNotEquals("paused time blinks", shown, time.getVisibility());

        click(R.id.play);
        device.runUntil(player::isPlaying);
        click(R.id.next);
        // Next from the first track must reach the second file, and prev must return to the first.
        device.runUntil(() -> player.isPlaying() && player.getCurrentItem().uri.equals("quiet_river.mp3"));
        click(R.id.prev);
        device.runUntil(() -> player.isPlaying() && player.getCurrentItem().uri.equals("morning_calm.mp3"));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag to 30,000 ms would with fromUser set to
        // true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        // Lets the seek reach the service before its position is read.
        device.run();
        assertEquals(30_000, player.getPosition());
        // 30,000 ms formats as 0:30.
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreToldShownAndKept() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each toggle shows a toast, stores the mode's enum name in the preferences and updates
        // the service.
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

        click(R.id.indicator_repeat);
        // From its starting state the repeat button steps to ONE_TRACK, then ALL_TRACKS, then off,
        // one step per click.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, icon(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // Menu items set a mode directly rather than cycling through the modes.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

        // Every screen reads them back.
        controller.recreate();
        // recreate replaces the activity, so the screen field must be fetched again.
        screen = controller.get();
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // The checked state is read after onPrepareOptionsMenu, as it would be when the menu is
        // shown.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesStopsAndHasNoRefresh() {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.share));
        assertNotNull(menu.findItem(R.id.stop));
        assertNotNull(menu.findItem(R.id.goto_current_track));
        // Because the list is built from bundled arrays, there is nothing to refresh.
        assertNull(menu.findItem(R.id.refresh));

        play(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is Listening to followed by the playing track's title.
        assertEquals("Listening to Evening Rest", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // Even while Evening Rest plays, this item reports that there is no current track.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stopping is asynchronous; the play button shows again once the service reports stopped.
        device.runUntil(player::isStopped);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() {
        // Tags are registered for the asset path before the dialog opens, so the dialog reads
        // these values.
        device.tag(FOLDER + "/morning_calm.mp3", "The Quiet Players", "Daylight Sketches", "2018");
        Dialog info = openTrackInfo(0);

        assertEquals("Morning Calm", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Quiet Players", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Daylight Sketches", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2018", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("A short, quiet track to start the day.", text(info.getWindow().getDecorView(), R.id.description_text));
        // The SHOUTcast line stays hidden for a file track.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneFromAnAssetAfterThePermissions() {
        // Listens for the success broadcast before anything starts, so device.await at the end can
        // see it.
        device.listen(P + "SetRingtoneService.RINGTONE_SET");
        // Backs MediaStore with the test provider so that the service's insert returns a uri.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // With write-settings access denied, choosing the item first asks for that access.
        device.writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(Device.pick(screen, Device.contextMenu(row(0)), "Set as ringtone"));

        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(ask.getWindow().getDecorView(), android.R.id.message));
        ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button leads the screen to start the system write-settings page.
        device.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings page is opened for package: followed by P without its last character.
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());

        device.writeSettings(AppOpsManager.MODE_ALLOWED);
        // Access is now allowed, and returning from the settings page moves on to the storage
        // permission request.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered with the code the request used; granting it starts
        // SetRingtoneService.
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

        Intent set = shadowOf(device.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // The extras carry the asset name, FOLDER and TYPE_RINGTONE under exactly the keys
        // SetRingtoneService reads.
        assertEquals("morning_calm.mp3", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(FOLDER, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        device.await(P + "SetRingtoneService.RINGTONE_SET");
        // Once RINGTONE_SET arrives, a default ringtone uri exists.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharingATrackSendsItsTitle() {
        assertTrue(Device.pick(screen, Device.contextMenu(row(1)), "Share"));

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Quiet River", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Assets offer no cache command in their context menu.
    @Test
    public void assetRowsOfferNoCacheCommands() {
        ContextMenu menu = Device.contextMenu(row(0));

        // An asset row offers track info, the three sound targets and share, in that order.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles(menu));
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getGroupId() < 11);
        }
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndThePlayer() {
        device.tag(FOLDER + "/quiet_river.mp3", "The Quiet Players", "Daylight Sketches", "2018");
        play(1);
        openTrackInfo(1);

        // recreate stands in for a rotation here; the dialog and the playback must both survive
        // it.
        controller.recreate();
        screen = controller.get();
        // Lets the recreated screen settle before the dialog and the player bar are checked.
        device.run();

        // The latest dialog after recreation must still show the same title and tags.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Quiet River", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The Quiet Players", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2018", text(info.getWindow().getDecorView(), R.id.year_text));
        assertEquals("Quiet River", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    // Audio585282 is the first of activity_000_classes; its list names other screens, so Up goes to the first of them.
    @Test
    public void upGoesToTheFirstOtherListedScreen() {
        // Up is enabled in the action bar.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(P + "Audio585285", shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    // While the service plays another list, the buttons move this list's own selection.
    @Test
    public void prevAndNextMoveTheListWhenTheServicePlaysAnotherOne() {
        Playlist other = AudioServiceTest.assetList(device.app, Playlist.RepeatMode.OFF);
        other.id = "another screen";
        // The service gets a separate list with its own id, so this screen's list is not the one
        // playing.
        player.setPlaylist(other);
        click(R.id.next);
        // Starting from no selection, two next clicks leave row 1 marked as current.
        click(R.id.next);

        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        click(R.id.prev);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        assertFalse(player.isPlaying());
        // Nothing plays and the other list stays at index -1, so the buttons did not touch the
        // service's list.
        assertEquals(-1, other.getCurrentIndex());
    }

    // A storage permission that is denied sets nothing, and nothing stays pending.
    @Test
    public void deniedStoragePermissionSetsNoSound() {
        // Choosing the alarm item leads straight to a storage permission request.
        assertTrue(Device.pick(screen, Device.contextMenu(row(2)), "Set as alarm sound"));
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, storage.requestCode);
        // The denial is delivered with the same code 3 that the request used.
        screen.onRequestPermissionsResult(3, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_ALARM));
        // A denial leaves no default alarm set and starts no service.
        assertNull(shadowOf(device.app).getNextStartedService());
    }
}
