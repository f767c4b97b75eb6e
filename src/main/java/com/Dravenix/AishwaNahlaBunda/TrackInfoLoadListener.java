package com.Dravenix.AishwaNahlaBunda;

final class TrackInfoLoadListener implements HtmlMetadataTask.PlaylistListener
{
    final Audio585289 outer;
    final AudioItem audioItem;

    TrackInfoLoadListener(Audio585289 activity, AudioItem audioItem) {
        super();
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(PlaylistItem item) {
        outer.onTrackInfoReady(audioItem, item);
    }

    @Override
    public final void onMetadataError(String url, int errorId) {
        // Only a stream that could not be reached or sent no status page is kept; other errors
        // leave lastBadUrl unchanged.
        if(errorId == HtmlMetadataTask.ERROR_NOT_STATUS || errorId == HtmlMetadataTask.ERROR_CONNECT) {
        	outer.lastBadUrl = url;
        }
    }
}
