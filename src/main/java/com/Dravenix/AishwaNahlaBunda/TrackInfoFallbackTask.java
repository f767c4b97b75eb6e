/*
 * Runnable that shows track info built from the AudioItem alone: after closing dialog 3 and
 * clearing and refreshing the panel, it sets the title and description from the item, blanks the
 * other fields, updates the views, marks track info as shown and opens dialog 2.
 */
package com.Dravenix.AishwaNahlaBunda;

final class TrackInfoFallbackTask implements Runnable
{
    final Audio585289 outer;
    final AudioItem audioItem;

    TrackInfoFallbackTask(Audio585289 activity, AudioItem audioItem) {
        super();
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshTrackInfoPanel();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
