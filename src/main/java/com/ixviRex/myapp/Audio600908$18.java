package com.ixviRex.myapp;

final class Audio600908$18 implements Runnable {
    final Audio600908 owner;
    final AudioItem item;

    Audio600908$18(Audio600908 audioitem, AudioItem audioitem1) {
        this.owner = audioitem;
        this.item = audioitem1;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
