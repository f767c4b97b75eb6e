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
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Audio585289, the podcast screen, as the app creates it, over the services, the managers and the stub media server. */
@RunWith(RobolectricTestRunner.class)
public class Audio585289Test extends Screen<Audio585289> {
    static final String M = P + "Audio585289.PlaylistManager.broadcast.";

    public Audio585289Test() {
        super(Audio585289.class);
    }

    @Before
    public void setUp() {
        device.listen(M + "PLAYLIST_LOADED", M + "PLAYLIST_NOT_LOADED", M + "PLAYLIST_EXPANDED", M + "PLAYLIST_SAVED", M + "ERROR",
                P + "AudioCache.broadcast.DELETED", P + "FileDownloader.broadcast.CANCELLED", P + "SetRingtoneService.RINGTONE_SET");
    }

    /** Starts the screen as the launcher would and lets it settle: its list saved by the manager. */
    @Override
    void open() {
        super.open();
        device.await(M + "PLAYLIST_SAVED");
    }

    private Intent nextStarted() {
        return shadowOf(device.app).getNextStartedActivity();
    }

    @Test
    public void firstStartLoadsThenExpandsAndSavesThePodcastWithTheRefreshItemSpinning() {
        boolean[] spinningWhenExpanded = refreshSpinningAt(M + "PLAYLIST_EXPANDED");

        open();

        assertEquals("NOT_FOUND", device.received(M + "PLAYLIST_NOT_LOADED").getStringExtra(P + "PlaylistManager.extra.STATUS"));
        assertTrue(indexOf(M + "PLAYLIST_NOT_LOADED") < indexOf(M + "PLAYLIST_EXPANDED"));
        assertTrue(indexOf(M + "PLAYLIST_EXPANDED") < indexOf(M + "PLAYLIST_SAVED"));
        assertTrue(spinningWhenExpanded[0]);
        assertFalse(refreshItem().isActionViewExpanded());
        assertTrue(device.app.getFileStreamPath("Audio585289_playlist.json").exists());
        assertEquals("Podcast", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Episode One", rowText(0, R.id.row_title));
        assertEquals("Episode Two", rowText(1, R.id.row_title));
    }

    @Test
    public void tappedEpisodePlaysWithThePlayerBarShowingIt() {
        open();

        tap(0);

        assertEquals(EPISODE_1, player.getCurrentItem().uri);
        assertEquals("Episode One", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playerBarMovesToTheNextEpisodeAndPausesWithTheTimeBlinking() {
        open();
        tap(0);

        click(R.id.next);
        device.runUntil(() -> playing(EPISODE_2));
        assertEquals("Episode Two", text(R.id.track_title));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        device.advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void shuffleAndRepeatChangeFromTheButtonsAndTheMenuAndAreKeptForEveryScreen() {
        open();
        SharedPreferences shared = device.app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", shared.getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", shared.getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                icon(R.id.indicator_repeat));

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", shared.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("SEQUENTIAL", shared.getString("PLAYLIST_MODE", null));

        screen.invalidateOptionsMenu();
        device.run();
        MenuItem repeat = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode);
        assertTrue(repeat.getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuSharesGoesToTheTrackStopsAndRefreshes() {
        open();
        tap(0);

        menu(R.id.share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Episode One " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        device.broadcasts.clear();
        menu(R.id.refresh);
        assertTrue(refreshItem().isActionViewExpanded());
        device.await(M + "PLAYLIST_EXPANDED");
        assertFalse(refreshItem().isActionViewExpanded());
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility()); // the episode refreshed while it played keeps its place
        click(R.id.next);
        device.runUntil(() -> playing(EPISODE_2));

        menu(R.id.stop);
        assertTrue(player.isStopped());
    }

    @Test
    public void trackInfoShowsTheEpisodeTagsAndDescription() {
        device.tag(EPISODE_2, "Stub Artist", "Stub Album", "2019");
        open();

        pick(1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the progress dialog
        device.runUntil(() -> screen.showingTrackInfo);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Episode Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stub Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Stub Album", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Episode from Stub Album", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void ringtoneIsSetAfterTheWriteSettingsAndStoragePermissionSteps() {
        SetRingtoneServiceTest.MediaProvider media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        device.writeSettings(AppOpsManager.MODE_ERRORED);
        open();

        pick(0, "Set as ringtone");
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("To change the default sound, the app needs permission to modify system settings.",
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        device.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, storage.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        assertNull(shadowOf(device.app).peekNextStartedService());

        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(device.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(EPISODE_1, ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));

        device.await(P + "SetRingtoneService.RINGTONE_SET");
        assertEquals(32199, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "episode1.mp3").length());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void contextMenuSharesTheEpisodeWithItsLink() {
        open();

        pick(1, "Share");

        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Episode Two " + EPISODE_2, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void episodeIsDownloadedAndDeletedThroughTheContextMenuWithItsRowFollowing() {
        open();
        assertEquals("", rowText(0, R.id.row_status));

        pick(0, "Download");
        device.runUntil(() -> cached(EPISODE_1).cached);
        String path = AudioCacheService.lookupMap("audio_cache.dat").getFilePath(EPISODE_1);
        assertEquals(32199, new File(path).length());
        leaveAndReturn();
        assertEquals("Downloaded", rowText(0, R.id.row_status));
        assertFalse(offers(0, "Download"));

        pick(0, "Delete download");
        device.await(P + "AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        leaveAndReturn();
        assertEquals("", rowText(0, R.id.row_status));
        assertTrue(offers(0, "Download"));
    }

    @Test
    public void rotationKeepsTheTrackInfoDialogAndItsValues() {
        device.tag(EPISODE_1, "Stub Artist");
        open();
        pick(0, "Track info");
        device.runUntil(() -> screen.showingTrackInfo);

        controller.recreate();
        screen = controller.get();
        device.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        assertEquals("Episode One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stub Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Episode from Stub Album", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void upOpensTheFirstScreen() {
        open();

        shadowOf(screen).clickMenuItem(android.R.id.home);

        assertEquals(P + "Audio585282", nextStarted().getComponent().getClassName());
    }

    @Test
    public void laterStartLoadsTheSavedPodcastWithoutExpandingIt() {
        open();
        controller.pause().stop().destroy();
        device.broadcasts.clear();

        super.open();
        device.await(M + "PLAYLIST_LOADED");
        device.await(M + "PLAYLIST_SAVED");

        assertNull(device.received(M + "PLAYLIST_EXPANDED"));
        assertEquals("Episode Two", rowText(1, R.id.row_title));
    }

    @Test
    public void cancellingARunningDownloadLeavesTheEpisodeNotDownloaded() {
        CountDownLatch network = device.holdBack(EPISODE_2); // the request for the episode waits until the test lets it through
        open();
        pick(1, "Download");
        device.runUntil(() -> cached(EPISODE_2).status == CacheItem.Status.DOWNLOADING);

        pick(1, "Cancel download");
        assertEquals(CacheItem.Status.CANCELLED, cached(EPISODE_2).status);
        network.countDown();
        device.runUntil(() -> device.broadcasts.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() == 2);
        assertFalse(cached(EPISODE_2).cached);
        assertTrue(offers(1, "Download"));
    }

    @Test
    public void downloadRemovedOutsideTheAppIsNoLongerShownAsDownloaded() {
        open();
        pick(0, "Download");
        device.runUntil(() -> cached(EPISODE_1).cached);

        assertTrue(new File(AudioCacheService.lookupMap("audio_cache.dat").getFilePath(EPISODE_1)).delete());
        leaveAndReturn();

        device.runUntil(() -> !cached(EPISODE_1).cached);
        assertTrue(offers(0, "Download"));
    }
}
