/*
 * Runnable that closes the progress dialog and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio600906$19
implements Runnable
{
    final Audio600906 owner;

    Audio600906$19(Audio600906 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // The info dialog is not opened, and the track-info fields keep their old values.
        owner.removeDialog(Audio600906.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
