/*
 * Keeps one active AudioCacheMap of downloaded audio items and runs the worker services
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by starting them with
 * intents and listening for their local broadcasts. startDownload marks an item queued, shows a
 * foreground notification and records the URI as pending. The receivers then update item status,
 * re-broadcast each event under AudioCache actions, and drop the foreground state when the last
 * pending download ends, saving first if updates are newer than the last save. Maps are shared by
 * filename through a static registry, so switching files saves the current map and reuses or loads
 * another. Receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.ixviRex.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that maintains an AudioCacheMap. The service can be configured with
 * registerCache and the cache can be retrieved with getRegisteredCache.
 * When a new cache map is being registered for a new file, the previous cache map
 * is saved first.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Process-local broadcast bus. Every outgoing event and every receiver registration in this
     * class goes through it. It is set in onCreate, so broadcasts cannot be sent before the
     * service is created.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static registry of maps keyed by filename, shared by all instances and by static callers. It
     * stays null until the first registerCache call, so getRegisteredCache returns null until
     * then. Because it is static, entries outlive a destroyed service.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * The active map that every accessor and receiver works on. onDestroy sets it to null, and the
     * public accessors then return neutral defaults.
     */
    private AudioCacheMap cache;
    /**
     * Filename the active map belongs to, or empty before any switch. startDownload stamps it on
     * each download so the downloader's replies can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * File the saver is currently writing. startSaving skips a request for the same name, and the
     * saver receiver acts only on replies that carry this name. It is reset to "" once the save
     * ends.
     */
    private String savingFilename;
    /**
     * File the loader is currently reading. It is matched against loader replies in the same way
     * as savingFilename, and cleared when the load ends.
     */
    private String loadingFilename;
    /**
     * A load to start once the current save finishes. The saver receiver starts it and clears it.
     * startLoading and the loader receiver also clear it when that file is loaded.
     */
    private String pendingLoadFilename = "";
    /**
     * Time of the last change to the active map, stamped by cacheListener and by the loader
     * receiver.
     */
    private long lastUpdateTime;
    /**
     * Time of the last save confirmed by a SAVED broadcast. hasUnsavedChanges compares this time
     * with lastUpdateTime.
     */
    private long lastSaveTime;

    /** Keep track of files that are downloading in the background */
    private Set<String> pendingDownloads;

    /**
     * Number of downloads currently holding the service in the foreground. It is clamped back to
     * zero whenever a decrement would take it below one.
     */
    private int foregroundCount;

    /**
     * System notification service, used to update the download progress notification in place.
     */
    private NotificationManager notificationManager;
    /**
     * Lazily built by getNotificationBuilder and then reused. Each progress update changes the
     * same builder and rebuilds it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver field is non-null only while that receiver is registered. onCreate and
     * onDestroy use this to avoid registering a receiver twice or unregistering it twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener. cacheListener forwards each status change of the active map to it
     * when it is non-null.
     */
    private StatusListener statusListener;

    /**
     * Handles the FileDownloader broadcasts DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
     * ERROR, turning them into item status changes, AudioCache re-broadcasts and foreground
     * bookkeeping.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes back the AUDIO_CACHE_FILENAME that startDownload stamped, so a
            // match means the download was started for the active map. A missing filename never
            // matches.
            boolean currentCache = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.example.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Events for a download started under another cache file are still applied to
                    // the active map when that map tracks the URI. Events for URIs the active map
                    // does not know are ignored here.
                    if (currentCache || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Records the URI as pending even if startDownload did not, so that its
                        // later end still releases one unit of foreground count. A URI already in
                        // the set is not added twice.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.example.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        // The flag is set before the status changes to DOWNLOADED. This way the
                        // status listener already sees the item flagged when the status change is
                        // broadcast.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // On autoplay the caller's PendingIntent is fired once the file is local.
                        // A PendingIntent that was cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the removal below, because once the URI leaves
                        // pendingDownloads, isPending returns false and the foreground count would
                        // never drop.
                        boolean isPending = currentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it is empty, so "no pending downloads"
                                // is represented as null. isPending and addPending both handle
                                // that case.
                                pendingDownloads = null;
                            }
                        }
                        // Notify everyone that we downloaded the file to local storage here...
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started give foregroundCount 2. When the first
                        // one finishes, the count falls to 1 and the notification stays. When the
                        // second finishes, the count reaches 0: unsaved changes are saved and
                        // stopForeground(true) removes the notification.
                        if (isPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                // Save any changes to the AudioCache, if any
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started under another cache file, so AudioCacheUpdater is
                    // asked to record it in that file. All original extras, including autoplay,
                    // are copied, and the filename, key and path are then set explicitly. The
                    // updater reports back through AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        // All four values must be non-empty; otherwise there is nothing the
                        // updater could record, and the event is dropped.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent addToCacheIntent = new Intent("com.example.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                addToCacheIntent.putExtras(intent.getExtras());
                            }
                            addToCacheIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            addToCacheIntent.putExtra("com.example.myapp.extra.KEY", fromUri);
                            addToCacheIntent.putExtra("com.example.myapp.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, addToCacheIntent);
                        }
                    }
                }
            }
            else if ("com.example.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.example.myapp.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.myapp.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.myapp.extra.TO_PATH");
                        String toFilename = "";
                        if (toPath != null) {
                            // Takes the last path segment for display. Example:
                            // "/data/cache/song.mp3" gives "song.mp3". A path with only
                            // backslashes, "a\b.mp3", gives "b.mp3". A bare "song.mp3" is used
                            // whole.
                            int filenameOffset = toPath.lastIndexOf('/');
                            if (filenameOffset < 0) {
                                filenameOffset = toPath.lastIndexOf('\\');
                            }
                            if (filenameOffset >= 0) {
                                toFilename = toPath.substring(filenameOffset + 1);
                            }
                            else {
                                toFilename = toPath;
                            }
                        }
                        // The bar is determinate, with totalBytes as its maximum and progressBytes
                        // as the current value.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toFilename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posted under the same id that startForeground uses, so it replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (currentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save any changes to the AudioCache, if any
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cache.isTracked(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.myapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Notify everyone of the error in the downloader here...
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra("com.example.myapp.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.example.myapp.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Foreground bookkeeping is the same as for DOWNLOADED and CANCELLED: the
                        // pending URI is released, and at zero the map is saved and the
                        // notification removed.
                        if (currentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save any changes to the AudioCache, if any
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call also calls startForeground with the same notification id, so the newest
     * notification replaces the one already shown.
     */
    private void showForegroundNotification(Notification notification) {
        // foregroundCount counts downloads still holding the service in the foreground. Each
        // download that startDownload starts adds one. Each pending download that finishes,
        // is cancelled or fails removes one. The notification is dropped only when the count
        // reaches zero.
        ++foregroundCount;
        // Show the notification
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Handles AudioCacheSaver replies. Replies whose filename differs from savingFilename are
     * ignored. After SAVED, CANCELLED or ERROR, the saving slot is freed and any load waiting in
     * pendingLoadFilename is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save advances lastSaveTime. After a cancelled or failed
                    // save, hasUnsavedChanges stays true, so the next saveIfModified tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        // Cleared here as well because startLoading returns without clearing it
                        // when that file is already the one being loaded.
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        startLoading(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Each reply carries a MERGE_AND_DELETE extra that tells
     * whether it answers mergeAndDelete or an ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map registered under the loaded filename becomes the active
                    // map, the current map's items are merged into it, and it is re-registered
                    // under currentFilename. The loaded file is then deleted and dropped from the
                    // registry.
                    if (mergeAndDelete) {
                        // The loaded cache is merged into the current one and its file is deleted.
                        // Check again that the loaded file is not the current cache, otherwise leave it alone.
                        if (!filename.equals(currentFilename)) {
                            // Uses the map registered under the loaded filename. If none is
                            // registered, the merge path does nothing and no LOADED broadcast is
                            // sent.
                            AudioCacheMap mergeFrom = getRegisteredCache(filename);
                            if (mergeFrom != null) {
                                // Listeners are attached before the map becomes active, so its
                                // status changes and delete results are reported by this service.
                                mergeFrom.deleteListener = deleteCallback;
                                mergeFrom.statusListener = cacheListener;
                                if (mergeFrom != cache && cache != null) {
                                    mergeFrom.merge(cache); // Will pick up all of the items that were downloaded in the brief time between when the load was fired and when the cache actually got replaced
                                }
                                cache = mergeFrom;
                                registerCache(currentFilename, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted asynchronously by
                                // FileDeleteTask, and its result is not used.
                                File existingLocalFile = getFileStreamPath(filename);
                                final String existingLocalPath = existingLocalFile.getAbsolutePath();
                                if (existingLocalFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    }).execute(existingLocalPath);
                                }

                                // Remember so that we don't run an audio cache loader instance to find it again
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                if (sCaches != null) {
                                    sCaches.remove(filename);
                                }

                                // Stamping an update makes hasUnsavedChanges true, so the merged
                                // content is written to currentFilename by the next
                                // saveIfModified.
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // An ordinary load is applied only if it is still for the current file; a
                        // reply for a file switched away from is ignored. setCurrentCache with
                        // force=true merges the current map into the loaded one.
                        if (filename.equals(currentFilename)) {
                            setCurrentCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after setCurrentCache has run. If no map is registered
                            // and loadingFilename still names this file, the startLoading that
                            // setCurrentCache calls is skipped rather than starting a second load.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded into another cache file. Replies
     * are identified by the KEY extra, which holds the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.myapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Whichever branch is taken, exactly one DOWNLOADED broadcast is sent per
                    // SAVED reply. A pending URI also gives up its share of the foreground count.
                    boolean downloaded = false;
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                            // Notify everyone that we downloaded the file to local storage here...
                            broadcastDownloaded(fromUri, toPath);
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Save any changes to the AudioCache, if any
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                        else {
                            downloaded = true;
                        }
                    }
                    else {
                        downloaded = true;
                    }
                    if (downloaded) {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save any changes to the AudioCache, if any
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.example.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.myapp.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isPending = isPending(fromUri);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            // Save any changes to the AudioCache, if any
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the active map under currentFilename when it changed after the last confirmed save.
     * startSaving ignores the request when currentFilename is empty.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * The map is registered under the filename before AudioCacheSaver starts, so it can be reached
     * by name through getRegisteredCache while it is being saved. A second request for the file
     * already being saved is dropped. The saver is started as a foreground service.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFilename)) {
                Intent audioCacheSaver = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                audioCacheSaver.putExtra("com.example.myapp.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, audioCacheSaver);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that file is already being loaded. The loader's
     * reply arrives at AudioCacheLoaderReceiver. An empty or null name is ignored.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent audioCacheLoader = new Intent(this, AudioCacheLoader.class);
                audioCacheLoader.putExtra("com.example.myapp.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(audioCacheLoader);
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Registering a cache allows other parts of the system to get a reference to it
     * before it's saved.
     * @param filename The URI or filename that identifies the file that we can pull data out of this cache for
     * @param cache The AudioCacheMap that will temporarily contain information about this Uri, or null to unregister it
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        // An empty or null name is ignored. The registry is created lazily on the first valid
        // call.
        if (filename != null && filename.length() > 0) {
            if (sCaches == null) {
                sCaches = new ConcurrentHashMap<>();
            }
            if (sCaches != null) {
                if (cache != null) {
                    sCaches.put(filename, cache);
                }
                else {
                    sCaches.remove(filename);
                }
            }
        }
    }


    public static AudioCacheMap getRegisteredCache(String filename) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        if (filename != null && filename.length() > 0 && sCaches != null) {
            return sCaches.get(filename);
        }
        return null;
    }

    /**
     * Attached to every map this service owns. It turns each delete outcome into either a DELETED
     * broadcast or an ERROR broadcast carrying a formatted message with the local path.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDelete(final String srcUri, final String localPath, final boolean result) {
            if (result) {
                broadcastDeleted(srcUri, localPath);
            }
            else {
                broadcastErrorFor(srcUri, getString(R.string.unable_to_delete_file, localPath));
            }
        }
    };
    /**
     * Attached as the status listener of the active map. Each status change stamps lastUpdateTime,
     * which is what makes hasUnsavedChanges true, and is then re-broadcast and forwarded to
     * statusListener.
     */
    private StatusListener cacheListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    static int getMaxCacheSize() {
        // Passed as the first constructor argument of every AudioCacheMap this service creates.
        return 1024;
    }

    private AudioCacheMap createCache() {
        // A new map gets only the delete listener. Callers attach cacheListener themselves, as
        // onCreate and setCurrentCache do.
        return new AudioCacheMap(getMaxCacheSize(), deleteCallback);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create the notification channel, if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder, or
            // notifications on Android O and later would have no channel. The channel is low
            // importance, hidden on the lock screen, and has no badge, lights or vibration.
            NotificationChannel statusChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            statusChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            statusChannel.setShowBadge(false);
            statusChannel.enableLights(false);
            statusChannel.enableVibration(false);
            notificationManager.createNotificationChannel(statusChannel);
        }

        // The shared EMPTY map is never used as the active map; a private map is created in its
        // place.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = createCache();
        }
        cache.statusListener = cacheListener;

        // Each receiver is registered only once, guarded by its field. Its action filters list
        // exactly the actions that its onReceive handles, plus CATEGORY_DEFAULT, which every
        // broadcast in this flow carries.
        if (downloaderReceiver == null) {
            IntentFilter downloadIntentFilter = new IntentFilter("com.example.myapp.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.example.myapp.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.example.myapp.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.example.myapp.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.example.myapp.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.example.myapp.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.example.myapp.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.example.myapp.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // The saving and loading slots start empty here, so the first request for any file
                // is accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.example.myapp.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.example.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.example.myapp.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.example.myapp.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.example.myapp.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.example.myapp.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action. The START action only keeps the service started, which
        // startDownload relies on. START_NOT_STICKY means the system does not restart the service
        // with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.example.myapp.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.myapp.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
            // SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no filename extra is
            // given. With ONLY_IF_CHANGED, a save happens only when hasUnsavedChanges is true.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.myapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.myapp.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoading(filename);
        }
        else if (action.equals("com.example.myapp.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.example.myapp.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD and DELETE forward their extras to startDownload and deleteCachedFile, the
            // same methods exposed to bound clients.
            String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.myapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.myapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.myapp.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.myapp.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.myapp.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that exposes this instance through AudioCacheApi.
        return new ServiceBinder<AudioCacheApi>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind be called the next time a client binds to the service
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker reply reaches the service while it is
        // torn down. The saver started by the saveIfModified below therefore reports to no
        // receiver in this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfModified();
        // The map may stay referenced in the static registry after the service is gone. Detaching
        // the listeners keeps later status changes and delete results from calling into this
        // destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * All broadcasts below go through the local broadcast manager with CATEGORY_DEFAULT. They
     * reach only receivers in this process whose filters include that category.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.myapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when startDownload finds the file already on disk, so no download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.myapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.CacheItemStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status is sent as the enum constant's name, so receivers can rebuild it with
        // CacheItemStatus.valueOf.
        broadcastIntent.putExtra("com.example.myapp.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.myapp.extra.FILE", fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.myapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.myapp.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // A generic error carries an empty FILE, which distinguishes it from broadcastErrorFor,
        // which names the file and adds a message.
        broadcastIntent.putExtra("com.example.myapp.extra.FILE", "");

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.myapp.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra("com.example.myapp.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.myapp.extra.FILE", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A located file that we are in the process of switching to
     * @param filename The file that this service should switch to
     * @param force Whether the current cache is merged into the registered one
     */
    private void setCurrentCache(String filename, boolean force) {
        // When no map is registered for the file, a new map is registered under that name and a
        // load is started; the LOADED reply later calls this method again with force=true. When a
        // map is registered, it gets this service's listeners, absorbs the current map only if
        // force is set, and becomes active.
        AudioCacheMap newCache = getRegisteredCache(filename);
        if (newCache == null) {
            cache = createCache();
            cache.statusListener = cacheListener;
            registerCache(filename, cache);
            startLoading(filename);
        }
        else {
            newCache.deleteListener = deleteCallback;
            newCache.statusListener = cacheListener;
            if (force) {
                if (cache != null && newCache != cache) {
                    newCache.merge(cache);
                }
            }
            cache = newCache;
        }
        currentFilename = filename;
    }


    /**
     * A located file that we are in the process of switching to
     * @param filename The target file within the play list that is becoming the new audio cache.
     */
    public final void switchCache(String filename) {
        // Switching to the current file does nothing. When the service already has a named file,
        // that file is saved first and the new map is adopted without merging. When the active map
        // has no file yet, its items are merged into the new file's map.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    saveCurrentCache();
                    setCurrentCache(filename, false);
                }
                else {
                    setCurrentCache(filename, true);
                }
            }
            else {
                setCurrentCache(filename, false);
            }
        }
    }

    private void saveCurrentCache() {
        // The map is registered under its filename before saving, so it stays reachable by that
        // name while the switch replaces the active map.
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        // Example: a status change at time 1000 after a confirmed save at 900 gives 1000 > 900, so
        // changes are unsaved. Equal times count as saved.
        return lastUpdateTime > lastSaveTime;
    }

    private void addPending(String uri) {
        // The set is created on demand because it is dropped whenever it becomes empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    final boolean isPending(String uri) {
        // A null set or a null uri both mean not pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    public final boolean download(String fullUri) {
        // Plain download: no overwrite and no autoplay.
        return startDownload(fullUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared. Because setContentText and setProgress change it in place, each
        // build carries the last values set; startDownload resets the text to "" before showing
        // it.
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true) // Ongoing notifications are not affected by the "Clear all" button
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Returns true when the URI is already pending, when its cached file already exists and
     * overwrite is false, or when a new download was queued. Returns false when there is no active
     * map, the URI is empty, or storage is not writable.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if the download has already been initiated
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cache.isInCache(fromUri)) {
                // If the cached file is still there, we don't download it
                String toPath = cache.getLocalPath(fromUri);
                // When the map lists the item but its file is missing on disk, execution falls
                // through and the file is downloaded again.
                if (new File(toPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            if (CachePrefs.isStorageWritable()) {
                // Write a music item into the cache, and track that it is being downloaded
                cache.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                File cacheDir = new File(cache.getCacheDirectory());
                // mkdirs just in case it was deleted by hand
                cacheDir.mkdirs();

                // The local path is made and stored first, and the downloader is then sent the
                // stored value.
                String toPath = cache.makeLocalPath(fromUri);
                cache.setLocalPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.myapp.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.myapp.extra.TO_PATH", cache.getLocalPath(fromUri));
                downloadIntent.putExtra("com.example.myapp.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.myapp.extra.AUTOPLAY", autoplay);
                // The current filename is stamped on the download, so FileDownloaderReceiver can
                // tell whether a reply belongs to the active map.
                downloadIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.myapp.extra.OVERWRITE", false); // Overwrite is currently accomplished by deleting the file before

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                // Reject web pages, which are not something we can play
                downloadIntent.putStringArrayListExtra("com.example.myapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Going to the foreground adds one to foregroundCount. The matching decrement
                // happens when this URI finishes, is cancelled or fails.
                showForegroundNotification(
                        getNotificationBuilder()
                                .setContentText("")
                                .build()
                );
                // Started as well as bound, so that the download outlives the screens' binding
                startService(new Intent("com.example.myapp.AudioCache.action.START", null, this, AudioCacheService.class));
                startService(downloadIntent);
                // The URI is added to the pending set only after the downloader starts. Its
                // replies are delivered later through the broadcast manager, by which time the URI
                // is in the set.
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    public final void cancelDownload(String srcUri) {
        if (cache != null && srcUri != null && srcUri.length() > 0) {
            CacheItem.CacheItemStatus status = cache.getStatus(srcUri);
            // Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
            // then updates the status and releases foreground state.
            if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.myapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.myapp.extra.FROM_URI", srcUri);
                cancelIntent.putExtra("com.example.myapp.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true whenever the item is in the cache, even if there is no local path or no file on
     * disk. Once deletion succeeds, the item is unflagged, set to READY and reported as DELETED; a
     * failure is reported as an ERROR with the path.
     */
    public final boolean deleteCachedFile(String srcUri) {
        if (cache != null) {
            if (srcUri != null && srcUri.length() > 0) {
                if (CachePrefs.isStorageWritable()) {
                    if (cache.isInCache(srcUri)) {
                        final String localPath = cache.getLocalPath(srcUri);
                        if (localPath != null && localPath.length() > 0) {
                            File cachedFile = new File(localPath);
                            if (cachedFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleted(boolean result) {
                                        if (result) {
                                            cache.setFlag(srcUri, false);
                                            cache.setStatus(srcUri, CacheItem.CacheItemStatus.READY);
                                            broadcastDeleted(srcUri, localPath);
                                        }
                                        else {
                                            broadcastErrorFor(srcUri, getString(R.string.unable_to_delete_file, localPath));
                                        }
                                    }
                                }).execute(localPath);
                            }
                            else {
                                // If the file didn't exist anyway, reset its entry in our cache
                                cache.setFlag(srcUri, false);
                                cache.setStatus(srcUri, CacheItem.CacheItemStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like the accessors below, this returns a neutral default ("" here) when there is no active
     * map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String srcUri) {
        if (cache != null) {
            return cache.getItem(srcUri);
        }
        // Without an active map, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean isTracked(String srcUri) {
        if (cache != null) {
            return cache.isTracked(srcUri);
        }
        return false;
    }

    public final boolean isInCache(String srcUri) {
        if (cache != null) {
            return cache.isInCache(srcUri);
        }
        return false;
    }

    public final void setFlag(String srcUri, boolean flag) {
        if (cache != null) {
            cache.setFlag(srcUri, flag);
        }
    }

    public final void setProgress(String srcUri, int progress) {
        if (cache != null) {
            cache.setProgress(srcUri, progress);
        }
    }

    public final void setStatus(String srcUri, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatus(srcUri, status);
        }
    }

    public final void setStatusWithProgress(String srcUri, int progress, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setStatusWithProgress(srcUri, progress, status);
        }
    }

    public final String getLocalPath(String srcUri) {
        if (cache != null) {
            return cache.getLocalPath(srcUri);
        }
        return "";
    }

    public final String getTempPath(String srcUri) {
        if (cache != null) {
            return cache.getTempPath(srcUri);
        }
        return "";
    }

    /**
     * Stores "notfound_" + filename as true in the private "AudioCacheService" preferences,
     * written asynchronously by apply. The mark survives restarts, and nothing in this class
     * clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String filename) {
        // Defaults to false for an empty name or a name that was never marked.
        boolean exists = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                exists = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return exists;
    }

    public final void mergeAndDelete(String filename) {
        // Skipped for an empty name, a file already marked not found, or the current file, since
        // merging the current file into itself and deleting it would lose it. The loader's reply
        // is handled in the merge branch of AudioCacheLoaderReceiver.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent audioCacheLoader = new Intent(this, AudioCacheLoader.class);
            audioCacheLoader.putExtra("com.example.myapp.extra.FILENAME", filename);
            audioCacheLoader.putExtra("com.example.myapp.extra.MERGE_AND_DELETE", true);
            startService(audioCacheLoader);
        }
    }
}
