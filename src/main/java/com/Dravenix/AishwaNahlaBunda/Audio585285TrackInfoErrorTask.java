/*
 * Runnable that reports a failed track-info lookup on the Audio585285 it holds: it closes dialog
 * 3, then shows a long toast using that same object as the context.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.widget.Toast;

final class Audio585285TrackInfoErrorTask implements Runnable {
	////////////
	// Fields
	////////////
	
	final Audio585285	outer;
	
	////////////
	// Methods
	////////////

	Audio585285TrackInfoErrorTask(Audio585285 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then shows a long toast that track info failed.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
