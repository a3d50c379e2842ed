package com.ixviRex.myapp;

final class Audio600905$17 implements MetadataCallback {
    final Audio600905 owner;
    final AudioItem item;

    Audio600905$17(Audio600905 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed first. Null metadata leaves the track fields as empty strings, never
     * null. All info fields and showingTrackInfo are set before showDialog(2).
     */
    @Override public final void onMetadata(TrackInfo metadata) {
        this.owner.removeDialog(3);
        owner.currentInfoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoYear = metadata.year;
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum  = metadata.album;
        } else {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
