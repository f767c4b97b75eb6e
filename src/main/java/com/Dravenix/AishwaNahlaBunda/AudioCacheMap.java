/*
 * Keeps cache entries by key in insertion order and stores them in a private binary file. Each
 * entry holds a file name, a downloaded flag, a status and a playback position. Setters create
 * missing entries on demand through obtain, and status and progress changes notify statusListener.
 * mergeFrom folds a newer map into this one and can delete a superseded download, reporting it to
 * removalListener. The static fileLock, readFile and writeFile serve the background services,
 * which take the per-file lock around each read or write.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.Context;
import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track uri to CacheItem for one cache file. Every method is synchronized, because the map is used
 * from the main thread, AsyncTasks and IntentServices.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        /**
         * removed is the result of File.delete, so false means the file existed but was not
         * deleted.
         */
        void onFileRemoved(String key, String path, boolean removed);
    }

    /** A sentinel that stays empty: changes made through it are not kept. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called only from mergeFrom, and only when an older downloaded file that still exists is
     * deleted.
     */
    public FileRemovalListener removalListener;
    /**
     * Called from setEntryState and setEntryProgress while this map's monitor is held.
     */
    public StatusListener statusListener;

    /**
     * LinkedHashMap keeps insertion order, so snapshot, writeFile and readFile keep the entries in
     * the same order across a save and a load.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(FileRemovalListener listener) {
        removalListener = listener;
    }

    /**
     * other is the newer map and wins, except that a downloaded file or a file name it lacks is
     * kept from this one. When both name different downloaded files, this map's file is deleted.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // EMPTY never takes entries, and a null or identical source leaves the map unchanged.
        if ((other == null) || (other == this) || (this == EMPTY)) {
            return;
        }
        // Iterates over a separate map built by other.snapshot, so other is locked only while that
        // map is built; its items are then stored here directly.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            final String key = entry.getKey();
            final CacheItem theirs = entry.getValue();
            final CacheItem ours = items.get(key);
            if (ours != null) {
                // Example: ours is cached as a.mp3 and theirs is not cached. The stored entry
                // takes theirs's status and progress but keeps cached=true and a.mp3.
                if (ours.cached && !theirs.cached) {
                    theirs.cached = true;
                    theirs.fileName = ours.fileName;
                } else if (theirs.fileName.length() == 0) {
                    // theirs names no file, so ours's name is kept, even when ours is not cached.
                    theirs.fileName = ours.fileName;
                } else if (ours.cached && (ours.fileName.length() > 0) && !ours.fileName.equals(theirs.fileName)) {
                    // Reached only when ours is cached and both name different files, so theirs is
                    // cached too (the first branch took the other case). Ours's file would be left
                    // orphaned, so it is deleted from the cache directory.
                    final File file = new File(getCacheDirectory(), ours.fileName);
                    if (file.exists()) {
                        final boolean removed = file.delete();
                        if (removalListener != null) {
                            removalListener.onFileRemoved(key, file.getAbsolutePath(), removed);
                        }
                    }
                }
            }
            // Keys found only in this map stay as they are; every key in other ends up with
            // other's entry, possibly patched above.
            items.put(key, theirs);
        }
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        final CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    /**
     * With no entry the result is the cache directory followed by a trailing slash, not null;
     * findCachedCopy checks hasFile before it calls this.
     */
    public synchronized String getFilePath(String key) {
        final CacheItem item = items.get(key);
        return getCacheDirectory() + "/" + ((item != null) ? item.fileName : "");
    }

    /**
     * Creates the entry if it is missing (except on EMPTY), then notifies statusListener even when
     * the status did not change.
     */
    public synchronized void setEntryState(String key, CacheItem.Status status) {
        obtain(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * A missing key reads as NONE, the same as a stored NONE.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    public synchronized String getCacheDirectory() {
        return ConnectivityHelper.getCacheDirectory().getAbsolutePath();
    }

    /** A hex MD5 of the url, with the url's file extension (".mp3" when it has none). */
    public synchronized String generateCacheKey(String url) {
        final StringBuilder key = new StringBuilder();
        try {
            // The 0xff mask turns each byte into a value from 0 to 255, so each byte prints as
            // exactly two lowercase hex digits and the digest part is always 32 characters.
            for (byte b : MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))) {
                key.append(String.format("%02x", b & 0xff));
            }
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Java platform must support MD5 and UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        // Example: a url ending in talk.ogg gives the 32 hex digits plus .ogg; a url with no
        // extension gets .mp3.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        key.append((extension != null) && (extension.length() > 0) ? "." + extension : ".mp3");
        return key.toString();
    }

    /**
     * Despite the parameter name, url is the entry key; AudioCacheUpdater passes only the base
     * name of the downloaded path as fileName.
     */
    public synchronized void setCacheKey(String url, String fileName) {
        obtain(url).fileName = fileName;
    }

    public synchronized void setEntryFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    /** The listener hears the entry's unchanged status, so the new position gets saved. */
    public synchronized void setEntryProgress(String key, int ms) {
        // The entry's status is left as it is; only the position changes.
        final CacheItem item = obtain(key);
        item.progress = ms;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.status);
        }
    }

    /**
     * Never returns null: a missing key yields CacheItem.empty().
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The caller must hold this map's monitor, and every caller is a synchronized method. On EMPTY
     * the new item is returned but never stored, so later reads never see setters applied to
     * EMPTY.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            if (this != EMPTY) {
                items.put(key, item);
            }
        }
        return item;
    }

    /**
     * Builds a new map under this map's lock, so mergeFrom and writeFile can iterate it while
     * other threads keep changing the live map.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        final Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // The private .dat file shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.

    private static final int FILE_VERSION = 1;

    /**
     * Gains one lock per distinct file name and never drops any, so a given name always maps to
     * the same lock object.
     */
    private static final Map<String, Object> fileLocks = new HashMap<>();

    /** The lock held by the Loader, the Saver and the Updater while they use the named file. */
    static Object fileLock(String fileName) {
        // The lookup and the insert run together under fileLocks, so two threads asking for a new
        // name at the same moment get the same object.
        synchronized (fileLocks) {
            Object lock = fileLocks.get(fileName);
            if (lock == null) {
                lock = new Object();
                fileLocks.put(fileName, lock);
            }
            return lock;
        }
    }

    /**
     * Reads the named private file into a new map with no listeners. A missing file throws
     * FileNotFoundException. States that nothing resumes after a restart are read as NONE.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        // openFileInput throws FileNotFoundException for a missing file; callers handle that case
        // apart from other IOExceptions.
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            final int version = in.readInt();
            // Layout: version int, count int, then for each entry the key, fileName, cached,
            // status name and progress, matching writeFile field for field.
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version + " in " + fileName);
            }
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String key = in.readUTF();
                final CacheItem item = CacheItem.empty();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    // Status is stored by enum name, so renaming a constant makes older files fail
                    // to load with an IOException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Unknown cache status in " + fileName, e);
                }
                item.progress = in.readInt();
                // Example: an entry saved as DOWNLOADING at 30000 ms comes back as NONE with
                // progress 30000 and its cached flag unchanged.
                switch (item.status) {
                    case QUEUED:
                    case DOWNLOADING:
                    case PLAYING:
                    case STREAMING:
                    case PAUSED:
                        item.status = CacheItem.Status.NONE;
                        break;
                    default:
                        break;
                }
                // If the file holds a key twice, the key keeps its first position but takes the
                // later item.
                map.items.put(key, item);
            }
        } finally {
            // Closing the outer stream also closes the file stream from openFileInput, on success
            // and on error alike.
            in.close();
        }
        return map;
    }

    /** Writes a snapshot of the map to the named private file through an AtomicFile. */
    static void writeFile(Context context, String fileName, AudioCacheMap map) throws IOException {
        // The snapshot is taken under the map's own lock, so the write sees one consistent state
        // while other threads keep changing the live map.
        final Map<String, CacheItem> entries = map.snapshot();
        final AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
        // AtomicFile writes to a separate file and replaces the old one only in finishWrite, so a
        // failed write leaves the previous contents readable.
        final FileOutputStream stream = file.startWrite();
        try {
            final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
            // Flushes the buffered data into stream before finishWrite syncs and closes it;
            // without this the end of the data could be missing.
            out.flush();
            file.finishWrite(stream);
        } catch (IOException | RuntimeException e) {
            // failWrite throws away the partial file; the exception still reaches the caller.
            file.failWrite(stream);
            throw e;
        }
    }
}
