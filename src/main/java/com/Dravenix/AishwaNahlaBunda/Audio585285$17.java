package com.Dravenix.AishwaNahlaBunda;

final class Audio585285$17 implements ExpandCallback {
	////////////
	// Fields
	////////////
	
	final Audio585285	outer;
	final AudioItem						val$item;
	
	////////////
	// Methods
	////////////
	
	Audio585285$17(Audio585285 $outer, AudioItem $item) {
		this.outer = $outer;
		val$item = $item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio585285.access$4500(this.outer);
		
		this.outer.url = val$item.url;
		// A null trackInfo clears artist, album and title to empty strings; genre is cleared
		// either way.
		if (trackInfo != null) {
			this.outer.artist = trackInfo.artist;
			this.outer.album = trackInfo.album;
			this.outer.title = trackInfo.title;
		} else {
			this.outer.artist = "";
			this.outer.album = "";
			this.outer.title = "";
		}
		this.outer.genre = "";
		this.outer.coverUrl = val$item.coverUrl;
		
		Audio585285.access$4300(this.outer);
		// Set after access$4300 and before access$4700 and dialog 2.
		this.outer.trackInfoReady = true;
		Audio585285.access$4700(this.outer);
		
		this.outer.showDialog(2);
	}
}
