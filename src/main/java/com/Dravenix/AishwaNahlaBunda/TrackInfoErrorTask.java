/*
 * Runnable that closes dialog 3 on the Audio585289 activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
    final Audio585289 outer;

    TrackInfoErrorTask(Audio585289 activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
