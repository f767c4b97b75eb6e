/*
 * Gives each screen test a fresh Device, with the local media server running and AudioService and
 * AudioCacheService bound before the test, and shuts that Device down after it. A test calls
 * open() first: controller and screen stay null until then, and every other screen helper reads
 * them. Each action helper performs its action and then drives the device with run() or
 * runUntil(), so the effects have happened before the test asserts. leaveAndReturn and indexOf
 * read device.broadcasts, which is cleared between lifecycle steps.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What the screen tests share: the device with the services bound, the screen under test, and a user's hands on it. */
public abstract class Screen<T extends Activity> {
    /**
     * Prefix of broadcast actions; for a screen class named X, leaveAndReturn waits on P +
     * "X.PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    static final String P = "com.Dravenix.AishwaNahlaBunda.";
    static final String EPISODE_1 = "http://127.0.0.1:8089/media/episode1.mp3";
    static final String EPISODE_2 = "http://127.0.0.1:8089/media/episode2.mp3";

    /**
     * Kept because type erasure leaves no other way to hand buildActivity the activity class.
     */
    private final Class<T> type;
    Device device;
    ActivityController<T> controller;
    T screen;
    AudioService player;

    Screen(Class<T> type) {
        this.type = type;
    }

    @Before
    public void startDevice() {
        Device.startMediaServer();
        device = new Device().bindable(AudioService.class, AudioCacheService.class);
        player = device.service(AudioService.class);
    }

    @After
    public void shutDown() {
        device.shutDown();
    }

    /** Starts the screen as the launcher would. */
    void open() {
        // setup() takes the activity through create, start and resume before the device runs.
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        device.run();
    }

    /** Leaves the screen and comes back to it, as the Home key and the launcher would: the list is saved, loaded and saved again. */
    void leaveAndReturn() {
        String m = P + type.getSimpleName() + ".PlaylistManager.broadcast.";
        // Cleared before each wait so that what is recorded afterwards belongs to that lifecycle
        // step alone.
        device.broadcasts.clear();
        controller.pause().stop();
        device.await(m + "PLAYLIST_SAVED");
        device.broadcasts.clear();
        // Restart, start, resume is the order Android uses to bring a stopped activity back.
        controller.restart().start().resume();
        device.await(m + "PLAYLIST_LOADED");
        device.await(m + "PLAYLIST_SAVED"); // the re-save after LOADED, so the next stop's SAVE is not a second one in flight
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int position) {
        return Device.row(list(), position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    String rowText(int row, int id) {
        return text(row(row), id);
    }

    int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    MenuItem refreshItem() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    /** Notes whether the refresh item spins when the broadcast with this action arrives. */
    boolean[] refreshSpinningAt(String action) {
        // A one-element array, because the anonymous receiver can capture only effectively final
        // locals yet must hand back its reading.
        boolean[] spinning = new boolean[1];
        IntentFilter filter = new IntentFilter(action);
        // An intent matches only if all its categories are in the filter, so DEFAULT is added for
        // broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at the moment the broadcast is delivered, so the caller checks spinning[0]
                // only after that broadcast.
                spinning[0] = refreshItem().isActionViewExpanded();
            }
        }, filter);
        return spinning;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        device.run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.run();
    }

    void tap(int row) {
        row(row).performClick();
        // Returns only once the player reports playing, not merely after the queued work.
        device.runUntil(player::isPlaying);
    }

    boolean playing(String uri) {
        // isPlaying is checked first, so getCurrentItem is read only while something plays.
        return player.isPlaying() && uri.equals(player.getCurrentItem().uri);
    }

    /** Long-presses the row and picks the context menu item with this title. */
    void pick(int row, String title) {
        // The title is the assertion message, so a failed pick names the missing item.
        assertTrue(title, Device.pick(screen, Device.contextMenu(row(row)), title));
        device.run();
    }

    boolean offers(int row, String title) {
        ContextMenu menu = Device.contextMenu(row(row));
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals, since getTitle returns a CharSequence that need not be a String.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return true;
            }
        }
        return false;
    }

    static CacheItem cached(String uri) {
        return AudioCacheService.lookupMap("audio_cache.dat").getItem(uri);
    }

    int indexOf(String action) {
        for (int i = 0; i < device.broadcasts.size(); i++) {
            if (device.broadcasts.get(i).getAction().equals(action)) {
                return i;
            }
        }
        return -1;
    }

    /** Picks "Track info" on the row: the progress dialog, then the track info dialog once it is up. */
    Dialog openTrackInfo(int row) {
        assertTrue(Device.pick(screen, Device.contextMenu(row(row)), "Track info"));
        // Checked before the device runs, while the progress dialog is still the latest one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        return trackInfo();
    }

    /** The track info dialog once it is up. */
    Dialog trackInfo() {
        // Waits for all three: the activity's private showingTrackInfo flag (read by reflection),
        // an AlertDialog as the latest dialog, and that dialog showing.
        device.runUntil(() -> ReflectionHelpers.<Boolean>getField(screen, "showingTrackInfo")
                && ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String field(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Null for an INVISIBLE or GONE view, so a test can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }
}
