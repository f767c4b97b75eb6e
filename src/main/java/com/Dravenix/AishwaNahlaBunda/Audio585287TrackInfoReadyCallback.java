/*
 * ExpandCallback that turns a TrackInfo result for one AudioItem into the Audio585287's track-info
 * fields and dialog. It closes dialog 3 and resets the state, then copies the item's title and
 * description and the tags from trackInfo. Next it calls prepareTrackInfo, sets showingTrackInfo,
 * refreshes the views and opens dialog 2, so the views are refreshed only after every field is
 * filled.
 */
package com.Dravenix.AishwaNahlaBunda;

final class Audio585287TrackInfoReadyCallback implements ExpandCallback {
	////////////
	// Fields
	////////////
	
	final Audio585287	outer;
	final AudioItem						item;
	
	////////////
	// Methods
	////////////
	
	Audio585287TrackInfoReadyCallback(Audio585287 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		
		this.outer.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and year to empty strings; the SHOUTcast text is cleared
		// either way.
		if (trackInfo != null) {
			// Values are copied as given, so a null artist, album or year inside a non-null
			// trackInfo stays null here.
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		
		this.outer.prepareTrackInfo();
		// Set after prepareTrackInfo and before refreshTrackInfoViews and dialog 2.
		this.outer.showingTrackInfo = true;
		this.outer.refreshTrackInfoViews();
		
		this.outer.showDialog(2);
	}
}
