package com.ixviRex.myapp;

final class Audio600905$18 implements Runnable {
    final Audio600905 owner;
    final AudioItem item;

    Audio600905$18(Audio600905 owner, AudioItem at) {
        super();
        this.owner = owner;
        this.item = at;
    }

    @Override
    public final void run() {  // показва диалог 2 без данни за песента
        owner.removeDialog(3);
        owner.access$4500(this.owner);
        this.owner.access$4700(owner);

        owner.infoItemTitle = item.title;
        owner.infoTrackTitle  = "";
        owner.infoTrackArtist = "";
        owner.infoTrackAlbum  = "";
        owner.infoExtra = "";
        owner.infoItemDescription = item.description;

        owner.access$4300(this.owner);

        owner.trackInfoReady = true;
        owner.showDialog(2);

    }
}
