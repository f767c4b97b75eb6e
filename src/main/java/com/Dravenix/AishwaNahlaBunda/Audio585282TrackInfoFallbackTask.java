/*
 * Runnable that replaces the progress dialog with the track info dialog when no metadata can be
 * read, filling it from the captured item's title and description alone. It writes the screen's
 * fields directly and shows a dialog, so it must run on the screen's UI thread.
 */
package com.Dravenix.AishwaNahlaBunda;

final class Audio585282TrackInfoFallbackTask implements Runnable
{
    final Audio585282 audio;
    final AudioItem item;

    Audio585282TrackInfoFallbackTask (final Audio585282 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback that shows only title and description. Every other field, including infoShoutcast,
     * is set to an empty string.
     */
    @Override
    public final void run ()
    {
        audio.removeDialog (3);
        audio.resetTrackInfo ();
        audio.refreshTrackInfoViews ();
        audio.infoTitle = item.title;
        audio.infoArtist = audio.infoAlbum = audio.infoYear = audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfo ();
        audio.showingTrackInfo = true;
        audio.showDialog (2);
    }
}
