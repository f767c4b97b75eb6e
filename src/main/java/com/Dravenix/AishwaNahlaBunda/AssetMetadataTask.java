/*
 * Reads the artist, album and year tags of one asset file and passes the result to the
 * ExpandCallback given at construction. doInBackground points a MediaMetadataRetriever at the
 * descriptor's region, and its finally block closes the descriptor and releases the retriever on
 * every path. onPostExecute then forwards the TrackInfo, or null after a read failure.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year from an asset file. Delivers null when they can't be read.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final ExpandCallback callback;

    public AssetMetadataTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; calling execute with none throws
        // ArrayIndexOutOfBoundsException.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor covers a region inside a
            // larger file, not a whole file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** ARTIST, ALBUM and YEAR of the retriever's source; a missing tag becomes "". */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        final TrackInfo info = new TrackInfo();
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure while releasing is swallowed, so it cannot replace the value returned from
            // the try block.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String orEmpty(String text) {
        return (text != null) ? text : "";
    }
}
