package com.ixviRex.myapp;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing every field
 * set from fetched metadata.
 */
final class Audio600906$18
implements Runnable
{
    final Audio600906 this$0;
    final AudioItem val$item;

    Audio600906$18(Audio600906 audio600906, AudioItem audioItem)
    {
        this$0 = audio600906;
        val$item = audioItem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.trackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
