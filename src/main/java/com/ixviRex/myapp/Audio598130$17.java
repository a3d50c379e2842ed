package com.ixviRex.myapp;

final class Audio598130$17 implements MetadataCallback {
    final Audio598130 owner;
    final AudioItem item;

    Audio598130$17(Audio598130 owner, AudioItem audioItem) {
        super();
        this.owner = owner;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed first. Null metadata leaves the track fields as empty strings, never
     * null. All info fields and trackInfoReady are set before showDialog(2).
     */
    @Override public final void onMetadata(TrackInfo metadata) {
        this.owner.removeDialog(3);
        owner.access$4500(this.owner);
        owner.infoItemTitle = item.title;
        if (metadata != null) {
            owner.infoTrackTitle  = metadata.title;
            owner.infoTrackArtist = metadata.artist;
            owner.infoTrackAlbum  = metadata.album;
        } else {
            owner.infoTrackTitle  = "";
            owner.infoTrackArtist = "";
            owner.infoTrackAlbum  = "";
        }
        owner.infoExtra = "";
        owner.infoItemDescription = item.description;
        owner.access$4300(this.owner);
        owner.trackInfoReady = true;
        this.owner.access$4700(owner);
        owner.showDialog(2);
    }
}
