/*
 * Listener for an HtmlMetadataTask on behalf of one AudioItem: a loaded PlaylistItem is handed,
 * together with that item, to the Audio585285's showTrackInfo, while errors only update its
 * lastBadUrl.
 */
package com.Dravenix.AishwaNahlaBunda;

final class Audio585285TrackInfoLoadListener implements HtmlMetadataTask.PlaylistListener {
	////////////
	// Fields
	////////////
	
	final Audio585285	outer;
	final AudioItem						item;
	
	////////////
	// Methods
	////////////
	
	Audio585285TrackInfoLoadListener(Audio585285 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(
			PlaylistItem	result
			) {
		// Passes the captured item alongside the loaded one.
		this.outer.showTrackInfo(item, result);
	}

	
	@Override
	public final void onMetadataError(String url, int errorCode) {
		// Only a stream that could not be reached or sent no status page is kept as the last bad url.
		switch (errorCode) {
		case HtmlMetadataTask.ERROR_CONNECT:
		case HtmlMetadataTask.ERROR_NOT_STATUS:
			this.outer.lastBadUrl = url;
			break;

		// Other error codes are dropped; this method neither shows nor closes anything, so any
		// open dialog stays as it was.
		default:
			break;
		}
	}	
}
