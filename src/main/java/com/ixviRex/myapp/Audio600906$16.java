/*
 * Callback that passes a Shoutcast info result for one item to its Audio600906 owner, and keeps
 * the bad HTML on the owner for two error codes.
 */
package com.ixviRex.myapp;

final class Audio600906$16 implements ShoutcastInfoTask.ResultCallback
{

    final Audio600906 owner;
    final AudioItem item;

    @Override
    public final void onResult(LoadResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String badHtml, int code)
    {
        // Any other code is dropped and the owner is left unchanged.
        if (code == -3 ||
            code == -1)
        {
            owner.lastBadHtml = badHtml;
        }
    }

    Audio600906$16(Audio600906 owner, AudioItem audioItem)
    {
        this.owner = owner;
        item = audioItem;
    }
}
