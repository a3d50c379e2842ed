/*
 * Runnable that shows the track-info dialog for one item using only its title and description,
 * with every other info field empty.
 */
package com.ixviRex.myapp;

final class Audio600906$18
implements Runnable
{
    final Audio600906 owner;
    final AudioItem item;

    Audio600906$18(Audio600906 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same steps as Audio600906$17 with a null result, so both paths leave the owner in the
        // same state.
        owner.removeDialog(Audio600906.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600906.DIALOG_TRACK_INFO);
    }
}
