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
    public final void onMetadataError(String s, int errorId) {
        // Only error IDs -3 and -1 keep the returned text; other errors leave lastMetadataHtml
        // unchanged.
        if(errorId == -3 || errorId == -1) {
        	outer.lastMetadataHtml = s;
        }
    }
}
