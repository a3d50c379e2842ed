package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio600905$19 implements Runnable {
    final Audio600905 owner;

    Audio600905$19(Audio600905 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {  // съобщава, че данните за песента не могат да бъдат получени
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
