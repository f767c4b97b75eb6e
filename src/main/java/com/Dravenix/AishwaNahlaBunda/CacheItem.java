/*
 * Holds the state of one audio-cache entry: a file name, whether it is cached, a status and a
 * stored position. copy returns a separate entry holding the same four values.
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * One entry of an AudioCacheMap. An empty fileName means no file has been named yet.
 */
public class CacheItem {

    public enum Status {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED}

    public String fileName = "";
    public boolean cached;
    public Status status = Status.NONE;
    /** Stored playback position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
