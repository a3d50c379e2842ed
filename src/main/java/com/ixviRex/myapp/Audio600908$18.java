/*
 * Fills the owner's track-info fields with only the item's title and description, leaving artist,
 * album, year and the Shoutcast field blank, then swaps the progress dialog for
 * DIALOG_SHOWING_TRACK_INFO, just as the metadata callback does for a null result.
 */
package com.ixviRex.myapp;

final class Audio600908$18 implements Runnable {
    final Audio600908 owner;
    final AudioItem item;

    Audio600908$18(Audio600908 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio600908.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio600908.DIALOG_SHOWING_TRACK_INFO);
    }
}
