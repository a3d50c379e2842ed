/*
 * Forwards a ShoutcastInfoTask result for one AudioItem to the owner's showTrackInfoDialog; on
 * error it keeps the message in owner.lastBadHtml only for codes -3 and -1, and ignores other
 * codes.
 */
package com.ixviRex.myapp;

final class Audio600908$16 implements ShoutcastInfoTask.ResultCallback {
    final Audio600908 owner;
    final AudioItem item;

    Audio600908$16(Audio600908 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onResult(LoadResult loadresult) {
        owner.showTrackInfoDialog(item, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1)
            owner.lastBadHtml = message;
    }
}
