package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio598130$19 implements Runnable {
    final Audio598130 owner;

    Audio598130$19(Audio598130 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {  // съобщава, че данните за песента не могат да бъдат получени
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
