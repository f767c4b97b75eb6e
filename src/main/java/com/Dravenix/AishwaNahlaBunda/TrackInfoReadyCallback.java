/*
 * Callback that shows one AudioItem's expand result on the Audio585289 activity: it closes dialog
 * 3, clears old info, takes title and description from the item and artist, album and year from
 * the TrackInfo, blanking them when it is null, then updates the views and panel and opens dialog
 * 2.
 */
package com.Dravenix.AishwaNahlaBunda;

final class TrackInfoReadyCallback implements ExpandCallback
{
    final Audio585289 outer;
    final AudioItem audioItem;

    TrackInfoReadyCallback(Audio585289 activity, AudioItem audioItem) {
        super();
        outer = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = audioItem.title;

        if(info == null) {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        } else {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoPanel();
        outer.showDialog(2);
    }
}
