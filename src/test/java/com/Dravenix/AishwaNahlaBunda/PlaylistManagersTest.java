/*
 * Runs the same scenarios against each of four playlist manager services, which the Manager
 * entries describe by class, action prefix and static current-playlist accessors. Each test builds
 * an intent, sends it with run(), which clears the collected broadcasts, starts the service and
 * waits for the named reply, and then reads the result through the manager's static getter. setUp
 * starts the media server and has the device listen for all five broadcasts of every manager
 * before any test sends an intent. The other tests work on Playlist, its expander and its loader
 * directly, with no service involved.
 */
package com.Dravenix.AishwaNahlaBunda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist model and the four playlist managers, driven through the managers' own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The package prefix, used for playlist ids. X is the extras' key prefix shared by all four
     * managers, so X + "STATUS" is the full extra key, while each manager's actions and broadcasts
     * use its own prefix.
     */
    static final String P = "com.Dravenix.AishwaNahlaBunda.";
    static final String X = P + "PlaylistManager.extra.";
    /**
     * The podcast feed and the base for its episodes on the media server that setUp starts;
     * EPISODE + 1 + ".mp3" is the first episode's URI.
     */
    static final String FEED = "http://127.0.0.1:8089/podcast.xml";
    static final String EPISODE = "http://127.0.0.1:8089/media/episode";

    /** A manager as its screen reaches it: its class, action prefix and current playlist. */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        final Consumer<Playlist> setCurrent;
        final Supplier<Playlist> current;

        Manager(Class<?> type, String prefix, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
            this.type = type;
            this.prefix = prefix;
            this.setCurrent = setCurrent;
            this.current = current;
        }
    }

    /**
     * The order matters: several tests take index 0 for Audio585282 and index 1 for Audio585285.
     */
    static final List<Manager> MANAGERS = Arrays.asList(
            new Manager(Audio585282_PlaylistManager.class, Audio585282_PlaylistManager.getActionPrefix(),
                    Audio585282_PlaylistManager::setCurrentPlaylist, Audio585282_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio585285_PlaylistManager.class, Audio585285_PlaylistManager.getActionPrefix(),
                    Audio585285_PlaylistManager::setCurrentPlaylist, Audio585285_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio585287_PlaylistManager.class, Audio585287_PlaylistManager.getActionPrefix(),
                    Audio585287_PlaylistManager::setCurrentPlaylist, Audio585287_PlaylistManager::getCurrentPlaylist),
            new Manager(Audio585289_PlaylistManager.class, Audio585289_PlaylistManager.getActionPrefix(),
                    Audio585289_PlaylistManager::setCurrentPlaylist, Audio585289_PlaylistManager::getCurrentPlaylist));

    Device device;

    @Before
    public void setUp() {
        // The server is started before every test because expansion reads the feed over HTTP.
        Device.startMediaServer();
        device = new Device();
        for (Manager m : MANAGERS) {
            // Each manager's five broadcasts are registered up front, so await() and received()
            // can find any reply.
            device.listen(m.prefix + "broadcast.PLAYLIST_LOADED", m.prefix + "broadcast.PLAYLIST_NOT_LOADED",
                    m.prefix + "broadcast.PLAYLIST_EXPANDED", m.prefix + "broadcast.PLAYLIST_SAVED", m.prefix + "broadcast.ERROR");
        }
    }

    private Intent intent(Manager m, String action, String file) {
        // Builds an explicit intent to the manager's class. Every intent carries a FILENAME extra,
        // whatever its action.
        return new Intent(m.prefix + "action." + action, null, device.app, m.type).putExtra(X + "FILENAME", file);
    }

    private Intent run(Intent intent, Manager m, String broadcast) {
        // Clearing first means await() sees only the reply to this intent, not one left over from
        // an earlier call.
        device.broadcasts.clear();
        device.app.startService(intent);
        return device.await(m.prefix + "broadcast." + broadcast);
    }

    /** The skeleton a screen hands its manager before EXPAND, and the EXPAND intent it sends. */
    private Intent expand(Manager m, String screen, int files, int titles, int descriptions, int types) {
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(device.app);
        // substring(5) drops the five letters of "Audio". For "Audio585289" the folder becomes
        // "Audio585289/playlist_1024174_799988_585289", the value the expand test asserts.
        skeleton.folder = screen + "/playlist_1024174_799988_" + screen.substring(5);
        skeleton.expandMode = Playlist.ExpandMode.AUTOMATIC;
        skeleton.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        skeleton.repeatMode = Playlist.RepeatMode.OFF;
        skeleton.id = P + screen;
        // The skeleton becomes the manager's current playlist before the EXPAND intent is built.
        m.setCurrent.accept(skeleton.build());
        // The file is named after the screen, for example "Audio585285_playlist.json", which a
        // later test edits on disk. SAVE_AFTER_EXPANDING is set, so callers wait for
        // PLAYLIST_SAVED, the last reply.
        return intent(m, "EXPAND", screen + "_playlist.json").putExtra(X + "FILES_RES_ID", files)
                .putExtra(X + "TITLES_RES_ID", titles).putExtra(X + "DESCRIPTIONS_RES_ID", descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist audio585282() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(device.app);
        expander.folder = "Audio585282/playlist_1024174_799988_585282";
        // addTracks returns the expander to go on with, so the result is assigned back.
        expander = expander.addTracks(device.app, R.array.Audio585282_track_files, R.array.Audio585282_track_titles,
                R.array.Audio585282_track_descriptions, R.array.Audio585282_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = P + "Audio585282";
        return expander.build();
    }

    private static void assertEpisodes(Playlist playlist, int from) {
        // Checks that positions from and from + 1 hold episodes one and two, each marked
        // downloadable.
        for (int i = 1; i <= 2; i++) {
            AudioItem item = playlist.getItem(from + i - 1);
            assertEquals(EPISODE + i + ".mp3", item.uri);
            assertEquals(i == 1 ? "Episode One" : "Episode Two", item.title);
            assertTrue(item.isDownloadable());
        }
    }

    @Test
    public void audio585282ArraysBuildAPlaylistOfItsAssets() throws Exception {
        Playlist playlist = audio585282();

        assertEquals("Audio585282/playlist_1024174_799988_585282", playlist.folder);
        assertEquals(3, playlist.size());
        assertEquals("Quiet River", playlist.getItem(1).title);
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.getItem(i).isAsset());
            // openFd throws if the asset is missing, and the length check rejects an empty file.
            assertTrue(device.app.getAssets().openFd(playlist.folder + "/" + playlist.getUri(i)).getLength() > 0);
        }
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
        // The Audio585282 arrays give a playlist that is not expandable, while the Audio585289
        // arrays, which include the feed, give one that is.
        assertFalse(Playlist.isExpandable(device.app, R.array.Audio585282_track_types, R.array.Audio585282_track_files));
        assertTrue(Playlist.isExpandable(device.app, R.array.Audio585289_track_types, R.array.Audio585289_track_files));
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() {
        for (Manager m : MANAGERS) {
            Intent reply = run(intent(m, "LOAD", "missing.json"), m, "PLAYLIST_NOT_LOADED");
            // The manager's prefix is the assert message, so a failure names the manager that
            // failed.
            assertEquals(m.prefix, "NOT_FOUND", reply.getStringExtra(X + "STATUS"));
        }
    }

    @Test
    public void expandReadsTheFeedsEpisodes() {
        for (Manager m : MANAGERS) {
            run(expand(m, "Audio585289", R.array.Audio585289_track_files, R.array.Audio585289_track_titles,
                    R.array.Audio585289_track_descriptions, R.array.Audio585289_track_types), m, "PLAYLIST_SAVED");
            // PLAYLIST_EXPANDED arrives before the awaited PLAYLIST_SAVED, so here it is read from
            // the broadcasts already collected.
            Intent reply = device.received(m.prefix + "broadcast.PLAYLIST_EXPANDED");

            Playlist expanded = m.current.get();
            assertEquals(m.prefix, P + "Audio585289", reply.getStringExtra(X + "PLAYLIST_ID"));
            // The single feed entry is replaced by its two episodes, so the playlist holds 2
            // items.
            assertEquals(2, expanded.size());
            assertEpisodes(expanded, 0);
            assertEquals("Audio585289/playlist_1024174_799988_585289", expanded.folder);
            assertEquals(Playlist.ExpandMode.AUTOMATIC, expanded.expandMode);
        }
    }

    @Test
    public void expandTakenAfterACancelIsReportedCancelledOnce() {
        Manager m = MANAGERS.get(0);
        Intent expand = expand(m, "Audio585282", R.array.Audio585282_track_files, R.array.Audio585282_track_titles,
                R.array.Audio585282_track_descriptions, R.array.Audio585282_track_types);
        Audio585282_PlaylistManager manager = device.service(Audio585282_PlaylistManager.class);

        // The CANCEL arrives through onStartCommand with start id 1. The EXPAND is then handed
        // straight to onHandleIntent, and device.run() processes whatever that queued.
        manager.onStartCommand(new Intent(m.prefix + "action.CANCEL", null, device.app, m.type), 0, 1);
        // An EXPAND queued before the CANCEL, as the worker thread takes it next.
        manager.onHandleIntent(expand);
        device.run();

        // Exactly one broadcast is expected: an ERROR whose status is CANCELLED_EXPANDING, a
        // status that getStatus also reports afterwards.
        assertEquals(1, device.broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", device.received(m.prefix + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio585282_PlaylistManager.getStatus(device.app));
    }

    @Test
    public void savedPlaylistLoadsBack() {
        for (Manager m : MANAGERS) {
            Playlist saved = audio585282();
            saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // Index 2 is the third track, "Evening Rest", which the loaded copy must still point
            // at.
            saved.setCurrentIndex(2);
            m.setCurrent.accept(saved);
            run(intent(m, "SAVE", "saved.json"), m, "PLAYLIST_SAVED");
            // Clearing the current playlist means everything asserted below must come from the
            // file.
            m.setCurrent.accept(null);

            Intent reply = run(intent(m, "LOAD", "saved.json"), m, "PLAYLIST_LOADED");

            Playlist loaded = m.current.get();
            assertEquals(m.prefix, saved.id, reply.getStringExtra(X + "PLAYLIST_ID"));
            assertTrue(loaded.sameAs(saved));
            assertEquals("Evening Rest", loaded.getCurrentItem().title);
            assertEquals(saved.folder, loaded.folder);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        }
    }

    @Test
    public void movesFollowTheRepeatAndShuffleModes() {
        Playlist playlist = audio585282();
        // The first automatic move lands on index 0.
        assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToNext(Playlist.Trigger.MANUAL);
        playlist.moveToNext(Playlist.Trigger.MANUAL);
        // With repeat OFF, two manual moves reach index 2, and an automatic move from the last
        // track returns false and stays at 2.
        assertFalse(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 1 on an automatic move, while a manual move still advances to 2.
        assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(Playlist.Trigger.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an automatic move from index 2 back to 0.
        assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        // Shuffled, every track plays once before the end of the order.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 makes the first automatic move land on the first position of the new shuffled
        // order.
        playlist.setCurrentIndex(-1);
        boolean[] played = new boolean[3];
        int[] order = new int[3];
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
            order[i] = playlist.getCurrentIndex();
            played[order[i]] = true;
        }
        assertTrue(played[0] && played[1] && played[2]);
        assertFalse(playlist.moveToNext(Playlist.Trigger.AUTOMATIC));
        // Going back from the last shuffled track returns to order[1], so moves follow the
        // shuffled order rather than the indexes.
        playlist.moveToPrevious();
        assertEquals(order[1], playlist.getCurrentIndex());
    }

    @Test
    public void expansionKeepsOtherTracksAndAStalePlaylistStaysStaleWhenSavedAgain() throws Exception {
        Manager m = MANAGERS.get(1);
        run(expand(m, "Audio585285", R.array.Audio585285_track_files, R.array.Audio585285_track_titles,
                R.array.Audio585285_track_descriptions, R.array.Audio585285_track_types), m, "PLAYLIST_SAVED");
        Playlist expanded = m.current.get();
        // The two asset tracks keep positions 0 and 1, and the feed entry becomes episodes at 2
        // and 3, giving 4 items.
        assertEquals(4, expanded.size());
        assertEquals("first_light.mp3", expanded.getUri(0));
        assertEquals("open_fields.mp3", expanded.getUri(1));
        assertEpisodes(expanded, 2);

        // Expanded a day and an hour ago: LOAD with the default age of a day finds it STALE.
        File file = device.app.getFileStreamPath("Audio585285_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 25 * 3600 * 1000 = 90,000,000 ms, which is 25 hours earlier than now.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Intent reply = run(intent(m, "LOAD", file.getName()), m, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", reply.getStringExtra(X + "STATUS"));

        // Loaded at any age and saved again, as the screens do, it keeps its expansion time.
        run(Audio585285_PlaylistManager.createLoadIntent(device.app, file.getName()), m, "PLAYLIST_LOADED");
        run(intent(m, "SAVE", file.getName()), m, "PLAYLIST_SAVED");
        reply = run(intent(m, "LOAD", file.getName()), m, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", reply.getStringExtra(X + "STATUS"));

        // A truncated JSON array makes LOAD report ERROR_LOADING, which is distinct from NOT_FOUND
        // and STALE.
        Files.write(file.toPath(), "{\"items\": [".getBytes(StandardCharsets.UTF_8));
        reply = run(intent(m, "LOAD", file.getName()), m, "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", reply.getStringExtra(X + "STATUS"));
    }

    @Test
    public void unreadableFeedOrCancelGivesNoPlaylist() throws Exception {
        // Four cases: a missing feed, a media file that is not a feed, a port with nothing
        // listening, and the real feed cancelled before addTracks. Each build must return null.
        String[] feeds = {"http://127.0.0.1:8089/missing.xml", EPISODE + "1.mp3", "http://127.0.0.1:1/podcast.xml", FEED};
        for (int i = 0; i < feeds.length; i++) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio585289", "Podcast");
            if (feeds[i].equals(FEED)) {
                expander.cancel();
            }
            expander.addTracks(new String[] {feeds[i]}, new String[] {"Podcast"}, new String[] {""}, new String[] {"podcast"});
            assertNull(feeds[i], expander.build());
        }

        // A manager's CANCEL reaches a loader from the main thread; the load then reads nothing.
        new Playlist.PlaylistLoader(audio585282()).save(device.app, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(device.app, "saved.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(device.app));
    }
}
