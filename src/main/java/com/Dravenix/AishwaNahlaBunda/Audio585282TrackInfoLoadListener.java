/*
 * Listener for one HtmlMetadataTask query, tied to the screen and item given at construction.
 * Success passes the fetched PlaylistItem, together with that item, to the screen's showTrackInfo.
 * Failure only records the URL for the two listed codes and leaves the dialogs untouched.
 */
package com.Dravenix.AishwaNahlaBunda;

/**
 * Passes the fetched playlist item to showTrackInfo for the item captured at creation.
 */
final class Audio585282TrackInfoLoadListener implements HtmlMetadataTask.PlaylistListener
{
    final Audio585282 audio;
    final AudioItem item;

    Audio585282TrackInfoLoadListener (final Audio585282 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded (final PlaylistItem result)
    {
        audio.showTrackInfo (item, result);
    }

    @Override
    public final void onMetadataError (String url, int errorCode)
    {
        // Only a stream that could not be reached or sent no status page is kept as the last bad url.
        if (errorCode == HtmlMetadataTask.ERROR_NOT_STATUS || errorCode == HtmlMetadataTask.ERROR_CONNECT)
            audio.lastBadUrl = url;
    }
}
