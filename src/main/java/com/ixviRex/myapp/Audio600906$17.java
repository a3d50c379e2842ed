/*
 * Metadata callback that fills the owner's track-info fields for one item and swaps the progress
 * dialog for the track-info dialog.
 */
package com.ixviRex.myapp;

final class Audio600906$17 implements MetadataCallback
{

    final Audio600906 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        // The progress dialog is removed and the pending task and item are cleared before the info
        // dialog opens.
        owner.removeDialog(Audio600906.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result still shows the dialog, with empty artist, album and year rather than
            // null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // On this path the Shoutcast field is always blank.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        // The scroll position goes back to the top for each new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600906.DIALOG_TRACK_INFO);
    }

    Audio600906$17(Audio600906 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }
}
