/*
 * Reads a saved cache map from app-private storage on the IntentService worker thread, hands it to
 * AudioCacheService.registerCache and reports the outcome through LocalBroadcastManager. The
 * action is a fixed prefix plus the result word, so receivers tell outcomes apart by action alone.
 * AudioCacheUpdater also calls load directly.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory into a new AudioCacheMap,
 * registers it with AudioCacheService under FILENAME, and answers with a LOADED, FILE_NOT_FOUND
 * or ERROR broadcast that echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
        // Starts as LOADED and is changed only by a catch, so a broadcast always goes out, even
        // when reading fails.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.example.myapp.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.myapp.extra.FILENAME", filename);
        // Passed through unchanged so the receiver knows what to do with the loaded map; false
        // when the request lacks it.
        broadcastIntent.putExtra("com.example.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Reads a map that AudioCacheSaver.save wrote; FileNotFoundException when there is none. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // No delete listener, so items that readFrom evicts because of the current size limit lose
        // their files without notice.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        FileInputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            cache.readFrom(in);
        } finally {
            in.close();
        }
        return cache;
    }
}
