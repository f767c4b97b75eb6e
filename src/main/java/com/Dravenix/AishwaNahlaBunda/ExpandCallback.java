/*
 * Delivers one file's tags, or null, to the caller that asked.
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * Receives the tags of a file; null when they could not be read.
 */
public interface ExpandCallback {
    void onTrackInfo(TrackInfo info);
}
