/*
 * Saves a registered cache map on the IntentService worker thread and reports the result locally.
 * save and startForeground are shared with AudioCacheUpdater, and the service goes to the
 * foreground in onCreate, before any intent is handled.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file in the app's files directory,
 * and answers with a SAVED or ERROR broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called at creation so the notification is up before the first intent is handled.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
        String result = "SAVED";
        try {
            // A missing registration becomes an IOException, so it gets the same ERROR broadcast
            // as a failed write.
            if (cache == null) {
                throw new IOException("No cache registered for " + filename);
            }
            save(this, filename, cache);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.example.myapp.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Writes the map to a temporary file, then puts it in place of the file named filename. */
    static synchronized void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Writing goes to a separate file, so a failure part way leaves the previous cache file
        // whole.
        File tempFile = new File(file.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
            cache.writeTo(out);
        } finally {
            // Closed even when writeTo throws; the leftover temp file is then overwritten by the
            // next save.
            out.close();
        }
        // renameTo reports failure only by its return value, so that value becomes an IOException
        // here.
        if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /**
     * Shows the notification that a service started with startForegroundService must show, in
     * the channel AudioCacheService, which starts it, has made.
     */
    static void startForeground(Service service) {
        // Saver and Updater both pass through here, so they use the same notification id and
        // channel.
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }
}
