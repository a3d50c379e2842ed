/*
 * Ends a failed track-info lookup: the progress dialog is removed, and the
 * unable_to_get_track_info string is shown as a long toast.
 */
package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio600908$19 implements Runnable {
    final Audio600908 owner;

    Audio600908$19(Audio600908 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio600908.DIALOG_GETTING_TRACK_INFO);
        // Dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
