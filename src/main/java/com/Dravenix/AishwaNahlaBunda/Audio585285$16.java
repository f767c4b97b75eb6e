package com.Dravenix.AishwaNahlaBunda;

final class Audio585285$16 implements PlaylistItemLoader.PlaylistListener {
	////////////
	// Fields
	////////////
	
	final Audio585285	outer;
	final AudioItem						val$item;
	
	////////////
	// Methods
	////////////
	
	Audio585285$16(Audio585285 $outer, AudioItem $item) {
		this.outer = $outer;
		val$item = $item;
	}

	@Override
	public final void onItemLoaded(
			PlaylistItem	item
			) {
		// Passes the captured item alongside the loaded one.
		Audio585285.access$2900(this.outer, val$item, item);
	}

	
	@Override
	public final void onError(String src, int errorCode) {
		// Only codes -1 and -3 store src as the error message.
		switch (errorCode) {
		case -1:
		case -3:
			this.outer.errorMessage = src;
			break;

		default:
			break;
		}
	}	
}
