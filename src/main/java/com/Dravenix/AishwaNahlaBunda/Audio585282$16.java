package com.Dravenix.AishwaNahlaBunda;

/**
 * Passes the fetched playlist item to showTrackInfo for the item captured at creation.
 */
final class Audio585282$16 implements HtmlMetadataTask.PlaylistListener
{
    final Audio585282 audio;
    final AudioItem item;

    Audio585282$16 (final Audio585282 audio, final AudioItem item)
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
    public final void onMetadataError (String errorMessage, int statusCode)
    {
        // Only statuses -3 and -1 keep the message. Other errors are dropped.
        if (statusCode == -3 || statusCode == -1)
            audio.lastBadHtml = errorMessage;
    }
}
