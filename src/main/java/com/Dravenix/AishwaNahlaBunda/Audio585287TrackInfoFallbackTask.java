/*
 * Runnable that shows track info for one AudioItem when no tags were fetched. It closes dialog 3,
 * resets and refreshes the Audio585287's track-info state, fills the title and description from
 * the item and leaves the other fields empty. It then prepares the info, marks it as shown and
 * opens dialog 2.
 */
package com.Dravenix.AishwaNahlaBunda;

final class Audio585287TrackInfoFallbackTask implements Runnable {
	////////////
	// Fields
	////////////
	
	final Audio585287	outer;
	final AudioItem						item;
	
	////////////
	// Methods
	////////////

	Audio585287TrackInfoFallbackTask(Audio585287 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		// Unlike the callback path, refreshTrackInfoViews runs before the fields are filled and before
		// showingTrackInfo is set; only the title and description are filled.
		this.outer.refreshTrackInfoViews();
		
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;
		
		this.outer.prepareTrackInfo();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
