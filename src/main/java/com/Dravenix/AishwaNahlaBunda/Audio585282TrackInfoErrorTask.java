/*
 * Runnable that acts on the screen fixed at construction: it drops that screen's progress dialog
 * and shows a long error toast, so it has to run on the screen's UI thread.
 */
package com.Dravenix.AishwaNahlaBunda;

import android.widget.Toast;

final class Audio585282TrackInfoErrorTask implements Runnable
{
    final Audio585282 audio;

    Audio585282TrackInfoErrorTask (final Audio585282 audio)
    {
        this.audio = audio;
    }

    /**
     * Closes dialog 3, then shows a long toast saying track info could not be fetched.
     */
    @Override
    public final void run ()
    {
        audio.removeDialog (3);
        Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show ();
    }
}
