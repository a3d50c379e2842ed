package com.ixviRex.myapp;

/**
 * Shows dialog 2 for one item after removing dialog 3. Missing metadata becomes empty strings, so
 * no artist, album or year from an earlier track remains.
 */
final class Audio600906$17 implements MetadataCallback
{

    final Audio600906 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;

        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";

        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio600906$17(Audio600906 this0, AudioItem audioitem)
    {
        this$0 = this0;
        val$item = audioitem;
    }
}
