/*
 * Closes dialog 3 and clears the owner's pending task and item. Fills the track-info fields from
 * the item, leaving year, artist, album and Shoutcast text empty, resets the scroll to zero, then
 * shows dialog 2.
 */
package com.ixviRex.myapp;

final class Audio598130$18 implements Runnable {
    final Audio598130 owner;
    final AudioItem item;

    Audio598130$18(Audio598130 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {  // показва диалог 2 без данни за песента
        owner.removeDialog(3);
        owner.currentInfoTask = null; owner.pendingItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum  = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.showDialog(2);

    }
}
