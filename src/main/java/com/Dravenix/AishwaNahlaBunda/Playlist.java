/*
 * Holds a screen's tracks, the current index and the shuffle and repeat modes, and steps through
 * the tracks in play order: index order, or a stored random permutation under SHUFFLE.
 * PlaylistExpander builds a Playlist from resource arrays or, on a worker thread, by replacing
 * each podcast feed with the episodes it reads over HTTP. PlaylistLoader writes a Playlist to a
 * private JSON file and reads it back, and another thread can set its state to CANCELLED to stop a
 * load. The shuffle order is never stored, so each load or build draws a new one.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one screen, with the current index and the play order. Built by PlaylistExpander
 * from the screen's four track arrays, stored and read back by PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** AUTOMATIC: AudioService moves on when a track ends. */
    public enum ExpandMode {AUTOMATIC}

    /** MANUAL from the screens, AUTOMATIC from AudioService at a track's end. */
    public enum Trigger {MANUAL, AUTOMATIC}

    public String id;
    public String folder;
    public ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String title;

    private final List<AudioItem> items;
    /**
     * -1 means no current track; getItem and getCurrentItem then return null.
     */
    private int currentIndex = -1;
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    private List<Integer> shuffleOrder;
    /** When the tracks were expanded; saved as the file's timestamp. */
    private long expansionTime;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** The arguments are types, then files. True if any track is a podcast feed. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // A token that names no AudioItem.Type makes typeOf throw IllegalArgumentException, which
        // is not caught here.
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (typeOf(type) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is handed over; there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public String getUri(int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, so the result is -1.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are null are never the same.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** A playlist with the same id, the same uris in the same order and the same current index. */
    public boolean sameAs(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        final Playlist other = (Playlist) o;
        // A different size or current index rules the playlist out before any uri is compared.
        if ((other.size() != size()) || (other.currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /** The same uris are played in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        // Uris are compared position by position in each playlist's own play order, so two
        // shuffled copies match only if their permutations line up. Under SHUFFLE, playOrder may
        // draw a new order for either playlist.
        final List<Integer> ours = playOrder();
        final List<Integer> theirs = other.playOrder();
        for (int i = 0; i < ours.size(); i++) {
            if (!items.get(ours.get(i)).uri.equals(other.items.get(theirs.get(i)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, followed while shuffleMode is SHUFFLE. */
    public void shuffle() {
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // The order is a permutation of 0..size-1; for three items it might be [2, 0, 1].
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one drawn for a different item count, is redrawn, so a shuffled
            // order always covers every index exactly once.
            if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Outside SHUFFLE, a new index order 0..size-1 is built on each call.
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** The track before the current one in play order; from the first, the last only under ALL_TRACKS. */
    public void moveToPrevious() {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return;
        }
        // Works on positions in play order, not on item indexes. With order [2, 0, 1] and current
        // index 0, the position is 1 and the previous track is index 2.
        final int position = order.indexOf(currentIndex);
        // No current track, or an index not in the order, starts at the first track of the play
        // order.
        if (position == -1) {
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        }
    }

    /**
     * The track after the current one in play order. A track that ends under ONE_TRACK plays again;
     * after the last, ALL_TRACKS starts over, otherwise this returns false and nothing moves.
     */
    public boolean moveToNext(Trigger trigger) {
        final List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        final int position = order.indexOf(currentIndex);
        // Without a current track the first track of the play order is chosen, even under
        // ONE_TRACK.
        if (position == -1) {
            currentIndex = order.get(0);
        } else if ((repeatMode == RepeatMode.ONE_TRACK) && (trigger == Trigger.AUTOMATIC)) {
            return true;
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            // currentIndex stays on the last track when false is returned.
            return false;
        }
        return true;
    }

    private static AudioItem.Type typeOf(String token) {
        // Tokens are trimmed and upper-cased, so " podcast " gives PODCAST; an unknown name throws
        // IllegalArgumentException.
        return AudioItem.Type.valueOf(token.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Builds a Playlist from the four track arrays. Screens use addTracks(Context, ...), which
     * keeps podcast entries as they are; the managers' worker threads use addTracks(String[]...),
     * which replaces each podcast feed with one file track per item enclosure.
     */
    public static class PlaylistExpander {

        public String id;
        public String folder;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * True until addTracks(String[]...) or build has been called.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * volatile because cancel is called from another thread while addTracks runs.
         */
        private volatile boolean cancelled;
        /**
         * Set by readFeed on a network or XML error. It stops the remaining tracks and makes build
         * return null.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Called from another thread; addTracks stops at the next feed or item. */
        public void cancel() {
            cancelled = true;
        }

        /** The tracks as listed, without reaching the network. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            final Resources res = context.getResources();
            final String[] fileArray = res.getStringArray(files);
            final String[] titleArray = res.getStringArray(titles);
            final String[] descriptionArray = res.getStringArray(descriptions);
            final String[] typeArray = res.getStringArray(types);
            // Every array is indexed by the position in files, so the others need at least as many
            // entries as files. This overload leaves pending and running as they are.
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(typeOf(typeArray[i]), fileArray[i], titleArray[i], descriptionArray[i]));
            }
            return this;
        }

        /** The tracks with each podcast feed read over HTTP and replaced by its episodes. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // pending drops and running rises before the loop, so another thread can see that the
            // expansion has begun.
            pending = false;
            running = true;
            try {
                // Stops at the first cancel or failed feed; tracks read before it stay in items,
                // but build then returns null.
                for (int i = 0; (i < files.length) && !cancelled && !failed; i++) {
                    final AudioItem.Type type = typeOf(types[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } finally {
                // running is cleared even when typeOf throws for an unknown type.
                running = false;
            }
            return this;
        }

        private void readFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                final int code = connection.getResponseCode();
                if ((code < 200) || (code > 299)) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                try (InputStream in = connection.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding leaves the parser to detect it from the document.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    // cancel is checked at every parser event, so a long feed stops partway
                    // through.
                    for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            final String tag = parser.getName();
                            if ("item".equals(tag)) {
                                // Each item tag starts a new FILE track. Title, description and
                                // enclosure tags outside an item, such as the channel's own title,
                                // are ignored because episode is null.
                                episode = new AudioItem(AudioItem.Type.FILE, null, null, null);
                            } else if ((episode != null) && "title".equals(tag)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag.
                                episode.title = parser.nextText();
                            } else if ((episode != null) && "description".equals(tag)) {
                                episode.description = parser.nextText();
                            } else if ((episode != null) && "enclosure".equals(tag)) {
                                // The enclosure's url attribute becomes the track's uri; a later
                                // enclosure in the same item overwrites it.
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        } else if ((event == XmlPullParser.END_TAG) && "item".equals(parser.getName())) {
                            // An item without an enclosure url is dropped.
                            if ((episode != null) && (episode.uri != null)) {
                                items.add(episode);
                            }
                            episode = null;
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // The error is not rethrown; failed makes the outer loop and build see it.
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The playlist, or null when a feed could not be read or parsed, or when cancelled. */
        public Playlist build() {
            pending = false;
            if (failed || cancelled) {
                return null;
            }
            // Copies the items, so a later addTracks on this expander does not change the built
            // playlist.
            final Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.folder = folder;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The build time becomes the expansion time that PlaylistLoader saves as timestamp.
            playlist.expansionTime = System.currentTimeMillis();
            // A shuffled playlist gets its random order now, so the play order is ready before the
            // first move.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads a playlist from, or writes one to, a JSON file in the app's private files. */
    public static class PlaylistLoader {

        public enum LoaderState {IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * Lets state be changed with compare-and-set. The updater needs the field to be a volatile
         * LoaderState named state.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /** The managers set CANCELLED from another thread; a load in progress then gives up. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The stored expansion time of the playlist that was read. */
        public long timestamp;

        /**
         * Set by the constructor for a save, or by a load that finishes as LOADED.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Null until a load succeeds, unless a playlist was passed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** FileNotFoundException when there is no such file; IOException when it can't be read as a playlist. */
        public void load(Context context, String file) throws IOException {
            // Only an IDLE loader loads. A second call, or one after a cancel or a save, returns
            // at once without an error and without changing anything.
            if (!STATE.compareAndSet(this, LoaderState.IDLE, LoaderState.LOADING)) {
                return;
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(file)) {
                    final byte[] buffer = new byte[8192];
                    // Cancellation is checked after each 8192-byte chunk. A cancelled load returns
                    // with state left CANCELLED and playlist unchanged.
                    for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                // The whole file is read before parsing and decoded as UTF-8, the charset save
                // writes.
                final JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
                    final JSONObject o = array.getJSONObject(i);
                    // type and uri are required, so a missing one throws JSONException and the
                    // load fails as malformed. An unknown type name throws
                    // IllegalArgumentException and is handled the same way.
                    final AudioItem item = new AudioItem(AudioItem.Type.valueOf(o.getString("type")), o.getString("uri"),
                            o.optString("title", null), o.optString("description", null));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                if (isCancelled()) {
                    return;
                }
                final Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                // An absent mode comes back as null; a name that matches no constant throws
                // IllegalArgumentException and fails the load.
                p.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                p.shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
                p.repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
                // currentIndex and timestamp are required, so a file without them is malformed.
                p.currentIndex = json.getInt("currentIndex");
                p.expansionTime = json.getLong("timestamp");
                // The shuffle order is not stored, so a loaded SHUFFLE playlist gets a new random
                // order.
                if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                    p.shuffle();
                }
                // Publishes the result only if no cancel arrived after the last check; otherwise
                // the parsed playlist is dropped.
                if (STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.LOADED)) {
                    timestamp = p.expansionTime;
                    playlist = p;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // FAILED is set only from LOADING, so a cancel made during the load is kept.
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                // JSON errors and bad enum names both reach the caller as IOException, with the
                // original exception as cause.
                throw new IOException("malformed playlist " + file, e);
            } catch (IOException e) {
                // A missing file arrives here as FileNotFoundException and is rethrown unchanged.
                STATE.compareAndSet(this, LoaderState.LOADING, LoaderState.FAILED);
                throw e;
            }
        }

        /** The timestamp written is the playlist's expansion time, so a re-save doesn't make it fresh. */
        public void save(Context context, String file) throws IOException {
            // Set directly, not by compare-and-set, so a save runs from any state, including after
            // a load or a cancel.
            state = LoaderState.SAVING;
            try {
                final JSONObject json = new JSONObject();
                // Needs the playlist given to the constructor or loaded earlier; otherwise this
                // first access throws NullPointerException.
                json.put("timestamp", playlist.expansionTime);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                // put with a null value removes the key, so unset modes and a null id, title or
                // folder are absent from the file, and load reads them back as null.
                json.put("expandMode", (playlist.expandMode != null) ? playlist.expandMode.name() : null);
                json.put("shuffleMode", (playlist.shuffleMode != null) ? playlist.shuffleMode.name() : null);
                json.put("repeatMode", (playlist.repeatMode != null) ? playlist.repeatMode.name() : null);
                json.put("currentIndex", playlist.currentIndex);
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("type", item.type.name());
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // SAVED is set only from SAVING, so a cancel made during the save is kept.
                STATE.compareAndSet(this, LoaderState.SAVING, LoaderState.SAVED);
            } catch (JSONException e) {
                // Unlike a load, a failed save sets FAILED from any state before the error is
                // rethrown as IOException.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }
}
