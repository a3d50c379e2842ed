/*
 * Receives track metadata for one AudioItem, removes the DIALOG_GETTING_TRACK_INFO dialog, clears
 * the owner's pending task and item, fills the owner's track-info fields from the item and the
 * metadata, and shows DIALOG_SHOWING_TRACK_INFO.
 */
package com.ixviRex.myapp;

final class Audio600908$17 implements MetadataCallback {
    final Audio600908 owner;
    final AudioItem item;

    Audio600908$17(Audio600908 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        owner.removeDialog(Audio600908.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the info dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The new info opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600908.DIALOG_SHOWING_TRACK_INFO);
    }
}
