package com.ixviRex.myapp;

import android.widget.Toast;

final class Audio600906$19
implements Runnable
{
    final Audio600906 this$0;

    Audio600906$19(Audio600906 audio600906906)
    {
        this$0 = audio600906906;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The length 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
