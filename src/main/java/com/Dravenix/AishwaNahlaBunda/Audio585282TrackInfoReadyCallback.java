/*
 * Callback for a tag read on one item, tied to the screen and item given at construction. It opens
 * the track info dialog whether or not tags were read, so a failed read still shows the item's
 * title and description.
 */
package com.Dravenix.AishwaNahlaBunda;

final class Audio585282TrackInfoReadyCallback implements ExpandCallback
{
    final Audio585282 audio;
    final AudioItem item;

    Audio585282TrackInfoReadyCallback (final Audio585282 audio, final AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 opens, and the old fields are reset before the new
     * values are set.
     */
    @Override
    public final void onTrackInfo (TrackInfo info)
    {
        audio.removeDialog (3);
        audio.resetTrackInfo ();
        audio.infoTitle = item.title;

        // info is null when the read failed, since AssetMetadataTask returns null on a retriever
        // error.
        if (info != null)
        {
            audio.infoArtist = info.artist;
            audio.infoAlbum = info.album;
            audio.infoYear = info.year;
        }
        else
            audio.infoArtist = audio.infoAlbum = audio.infoYear = "";

        // Always empty on this path.
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfo ();
        audio.showingTrackInfo = true;

        audio.refreshTrackInfoViews ();
        audio.showDialog (2);
    }
}
