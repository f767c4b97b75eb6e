package com.Dravenix.AishwaNahlaBunda;

final class Audio585285$18 implements Runnable {
	////////////
	// Fields
	////////////
	
	final Audio585285	outer;
	final AudioItem						val$item;
	
	////////////
	// Methods
	////////////

	Audio585285$18(Audio585285 $outer, AudioItem $item) {
		this.outer = $outer;
		val$item = $item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio585285.access$4500(this.outer);
		// Unlike the callback path, access$4700 runs before the fields are filled and before
		// trackInfoReady is set; all text fields end up empty.
		Audio585285.access$4700(this.outer);
		
		this.outer.url = val$item.url;
		this.outer.artist = "";
		this.outer.album = "";
		this.outer.title = "";
		this.outer.genre = "";
		this.outer.coverUrl = val$item.coverUrl;
		
		Audio585285.access$4300(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}
