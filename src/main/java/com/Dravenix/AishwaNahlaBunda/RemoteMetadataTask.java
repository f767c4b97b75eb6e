/*
 * Fetches a remote file's tags on a background thread and hands them to an ExpandCallback when
 * done. The tags are read by AssetMetadataTask's shared reader, and the retriever is released on
 * every path.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year from a remote audio file. Delivers null when they can't be read.
 */
public class RemoteMetadataTask extends MetadataTask<String, TrackInfo> {

    private final ExpandCallback callback;

    public RemoteMetadataTask(ExpandCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is used, and it is opened with an empty request-header map.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return AssetMetadataTask.readTrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            AssetMetadataTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
