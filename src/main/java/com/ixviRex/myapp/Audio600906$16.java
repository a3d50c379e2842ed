package com.ixviRex.myapp;

/**
 * Result callback bound to one item. It forwards load results to the outer activity.
 */
final class Audio600906$16 implements ShoutcastInfoTask.ResultCallback
{

    final Audio600906 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(LoadResult result)
    {
        this$0.fetchTrackInfo(val$item, result);
    }

    @Override
    public final void onError(String badHtml, int result)
    {
        // Only result codes -3 and -1 keep the returned HTML.
        if (result == -3 ||
            result == -1)
        {
            this$0.lastBadHtml = badHtml;
        }
    }

    Audio600906$16(Audio600906 this0, AudioItem audioitem)
    {
        this$0 = this0;
        val$item = audioitem;
    }
}
