/*
 * Holds one immutable snapshot of a stream server's status figures and its current song title. A
 * single shared instance with all counts at zero and an empty title stands for "no status".
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * The status a SHOUTcast v1 server reports on /7.html.
 */
public class PlaylistItem {

    private static final PlaylistItem EMPTY = new PlaylistItem(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is online. */
    public final int streamStatus;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The parameters are not in field order: currentListeners comes before streamStatus, and
     * uniqueListeners comes fifth, so callers must pass the arguments in this order.
     */
    PlaylistItem(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as empty, so getSongTitle never returns null.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /** The single "no status" item; compare by reference. */
    public static PlaylistItem empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
