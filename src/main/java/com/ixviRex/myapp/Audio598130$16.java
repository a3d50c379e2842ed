/*
 * Forwards a ShoutcastInfoTask result for one AudioItem to the owner's showTrackInfo. On an error,
 * only codes -3 and -1 keep the message in the owner's lastBadHtml.
 */
package com.ixviRex.myapp;

final class Audio598130$16 implements ShoutcastInfoTask.ResultCallback {
    final Audio598130 owner;
    final AudioItem item;

    Audio598130$16(Audio598130 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override public final void onResult(LoadResult lr) {
        owner.showTrackInfo(this.item, lr);
    }

    @Override public final void onError(String message, int code) {
        if (code == -3 || code == -1) this.owner.lastBadHtml = message;
    }
}
