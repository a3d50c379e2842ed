package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio600908$19 implements Runnable {
    final Audio600908 owner;

    Audio600908$19(Audio600908 audio600908) {
        this.owner = audio600908;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
