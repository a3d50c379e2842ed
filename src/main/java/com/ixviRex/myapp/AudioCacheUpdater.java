/*
 * Applies one finished download to a cache map and writes it back on the IntentService worker
 * thread. It prefers the map registered with AudioCacheService under the file name, falls back to
 * AudioCacheLoader.load and starts from an empty map when no file exists. It then saves through
 * AudioCacheSaver.save.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME
 * that is no longer AudioCacheService's current one, and answers with a SAVED or ERROR broadcast
 * that echoes the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same foreground notification as AudioCacheSaver.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.myapp.extra.KEY");
        String result = "SAVED";
        try {
            // The map still in memory is the newest; otherwise the file's, or a new one
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a fresh map with the service's size limit is
                    // filled and saved, which creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                }
            }
            // Path and flag are set before the status because setStatus notifies statusListener,
            // which then sees a complete item. The first setter creates the entry when it is
            // missing; in a full map that evicts the least recently used item and deletes its
            // file.
            cache.setLocalPath(key, intent.getStringExtra("com.example.myapp.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // When the map came from the registry, the change is also visible in memory without a
            // reload.
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.example.myapp.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
