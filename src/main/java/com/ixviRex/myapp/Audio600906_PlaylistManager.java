/*
 * Runs playlist work on a background worker: loading a saved playlist if it is young enough,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a file. The intent's action picks the branch in onHandleIntent, while CANCEL is also caught
 * earlier in onStartCommand so it can reach work already running. Each step records a
 * PlaylistStatus in the status field and in shared preferences, where the static query methods
 * read it. Results go out as local broadcasts, and a loaded or expanded playlist becomes the
 * static currentPlaylist that later EXPAND and SAVE requests use.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600906_PlaylistManager extends IntentService {

    //broadcast events
    private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR_ACTION = "com.example.myapp.Audio600906.PlaylistManager.broadcast.ERROR";
    /**
     * Every service action is built from this prefix, and all five broadcast actions above also
     * begin with it, so one prefix test matches either kind.
     */
    private static final String SERVICE_ACTION_PREFIX = "com.example.myapp.Audio600906.PlaylistManager.";
    private static final String ACTION_LOAD = SERVICE_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = SERVICE_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = SERVICE_ACTION_PREFIX + "action.CANCEL";
    /**
     * The same extra keys are used in request intents and in the broadcasts sent back;
     * EXTRA_PLAYLIST_FILENAME appears in both.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.example.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit for LOAD in milliseconds: zero or less turns the check off, and a missing extra
     * means one day.
     */
    private static final String MAX_AGE_EXTRA_KEY = "com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.myapp.PlaylistManager.extra.STATUS";
    private static final String EXTRA_EXTERNAL_PLAYLIST_ID = "com.example.myapp.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24*60*60*1000 = 86,400,000 ms; the product fits in an int and is then widened to long.
     */
    private static final long ONE_DAY_MILLISECS = 24*60*60*1000;
    private static final String SHARED_PREFERENCES_NAME = "com.example.myapp.Audio600906.PlaylistManager";
    private static final String SHARED_PREF_STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives one service instance: IntentService stops itself once its queue is
     * empty, and a later EXPAND or SAVE runs on a new instance that still sees this playlist.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Kept in fields so the main thread can cancel them; each load or save replaces loader, and
     * each EXPAND replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio600906_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Audio600906_PlaylistManager");
    }

    /**
     * Installs the playlist that EXPAND and SAVE will use without a LOAD having run.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so they all rely on onCreate having run first.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is told to cancel unless the status says SAVING, so a
        // save under way is left to finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading()  || loader.isSaving()) {
                    loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
                }
            }
        }
        if (expander != null){
            if (expander.isRunning() || expander.isStarted()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)){
                cancelled = true;
                if (loader != null){
                    loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
                }
                if (expander != null){
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even with intents still queued;
                // onDestroy then cancels whatever is still running.
                stopSelf();
            }
        }
        // CANCEL is passed on as well, so it is queued and later reaches the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //load playlist if not too old
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // With the default of 86,400,000 ms a file saved two days ago is STALE;
                // createLoadIntent sends 0, which accepts any age.
                final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA_KEY, ONE_DAY_MILLISECS);
                if (filename != null) {
                    if (!"".equals(filename)) {
                        Playlist playlist = loadPlaylist(filename, maxAge);
                        // Cancellation is checked before the result, so a playlist that did load
                        // is dropped and reported as CANCELLED_LOADING if CANCEL arrived
                        // meanwhile.
                        if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                            return;
                        }
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers that call
                                // getCurrentPlaylist already get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_EXTERNAL_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            return;     //everything loaded
                        } else {
                            //not loaded, report the status
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist is sent: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                            return;
                        }
                    }
                }
                // Reached only when the filename is null or empty; a null name is left out of the
                // error broadcast.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)){
                //expand playlist and save result if desired
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so a concurrent setCurrentPlaylist cannot swap the
                // playlist during expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null){
                    String playlistId = playlist.id;
                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four array ids or getStringArray throws Resources.NotFoundException.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // Only the empty string fails this test, so a null filename counts as present;
                    // savePlaylist then rejects the null with ERROR_SAVING.
                    final boolean hasFilename = !"".equals(filename);
                    final boolean saveAfterExpand = hasFilename
                            && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;
                    // A CANCEL that arrived before expansion began stops here without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        //expand tracks
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before tracks are added so onStartCommand or
                                // onDestroy can cancel it while addTracks runs.
                                expander = new Playlist.PlaylistBuilder(
                                        playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(
                                            descriptionsResId);
                                    String[] audioTypes = res.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    // The new builder takes the loaded playlist's metadata before
                                    // the tracks are added.
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.cover = playlist.cover;
                                    expanded = expander.
                                            addTracks(files, titles, descriptions, audioTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build returns, so a builder cancelled mid-run is reported as
                    // CANCELLED_EXPANDING even if it produced a result.
                    if (expander != null){
                        if (expander.isCancelled()){
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        //success, broadcast and save new playlist; AudioService gets the expanded one
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the loaded playlist, so a later SAVE writes the expanded
                            // one.
                            currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_EXTERNAL_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs on the same worker thread after the EXPANDED broadcast and sends
                        // its own SAVED or error broadcast.
                        if (saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand; the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING, except on cancellation, where status stays LOADING
     * for the caller's cancel check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so the load's own duration does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()){
                    return null;
                }
                if (loader.hasError()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - loader.timestamp;
                // age >= 0 rejects a timestamp in the future. Example: now 100,000,000 and
                // timestamp 20,000,000 give age 80,000,000, under one day, so FRESH; timestamp
                // 110,000,000 gives -10,000,000, so STALE unless maxAge is 0 or less.
                if ( (maxAge <= 0) || (age >= 0 && age <= maxAge)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null) {
                if (!"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    // Replacing loader lets onStartCommand cancel the save, while onDestroy leaves
                    // it alone because status is SAVING.
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader == null) {
                        return;
                    }
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored copy agree; broadcastError
     * reads the field, so callers set status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(SHARED_PREF_STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus made after setStatus returns sees
                // the new value; its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a constant
     * name would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper.getSharedPreferences(
                        SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null){
            if (preferences.contains(SHARED_PREF_STATUS_KEY)){
                String statusStr = preferences.getString(SHARED_PREF_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusStr);
            }
        }
        return status;
    }

    /**
     * These helpers let other components ask what the service is doing without binding to it,
     * using the last persisted status, which stays set after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus st = readStatus(contextWrapper);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    /**
     * An explicit LOAD intent with maxAge 0, so the saved playlist is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(
                ACTION_LOAD, null, context, Audio600906_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(MAX_AGE_EXTRA_KEY, 0L);
        return intent;
    }

    /**
     * Sent through the local manager, so only receivers in this app's process get it.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever the field holds at send time, which tells receivers
        // which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_EXTERNAL_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the prefix shared by the service actions and the broadcast actions.
     */
    public static String getActionPrefix() {
        return SERVICE_ACTION_PREFIX;
    }
}
