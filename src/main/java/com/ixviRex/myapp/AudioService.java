package com.ixviRex.myapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// The playback service (placeholder: only the player state until the service is written).
public class AudioService extends Service {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
