/*
 * Runs playlist work on an IntentService worker thread: it loads a stored playlist and checks its
 * age, expands the current playlist with tracks taken from string-array resources, and saves a
 * playlist to a file. Each request arrives as an Intent whose action and extras come from the
 * constants below. Results go out as local broadcasts carrying a filename, a playlist id or a
 * status name. The last playlist loaded or expanded is kept in a static field shared across the
 * package, and every status change is also written to shared preferences so other components can
 * poll it through getStatus and the isBusy helpers.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread
 * and reports its progress through local broadcasts and shared preferences.
 */
public class Audio600908_PlaylistManager extends IntentService {

    /* Common action prefix to all Intents querying or manipulating the Playlist. */
    public static String getActionPrefix() {
        // Every action string below starts with this prefix. The preferences file name is derived
        // from it by dropping the trailing dot, so changing the prefix renames both.
        return "com.ixviRex.myapp.Audio600908.PlaylistManager.";
    }

    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand as soon as
     * it arrives.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * MAX_AGE is in milliseconds, and the four RES_ID extras hold string-array resource ids read
     * when expanding.
     */
    private static final String EXTRA_FILENAME = "com.ixviRex.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixviRex.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixviRex.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixviRex.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixviRex.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixviRex.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixviRex.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.ixviRex.myapp.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell which
     * failure happened.
     */
    private static final String EXTRA_STATUS = "com.ixviRex.myapp.PlaylistManager.extra.STATUS";

    /**
     * Local broadcast actions for receivers in this app; each is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Replaced on a successful load or expansion, and read by the EXPAND and SAVE requests and by
     * getCurrent.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last status written to preferences; the error and not-loaded broadcasts read it
     * for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static void setCurrent(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrent() {
        return currentPlaylist;
    }


    public Audio600908_PlaylistManager() {
        super("Audio600908_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader is left alone so the file write is not cut short;
        // otherwise an active load or save is told to cancel.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader!=null && (loader.isLoading() || loader.isSaving())) {
                loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
            }
        }
        // The builder is cancelled whatever the status, so an unfinished expansion is stopped.
        if (builder!=null && (builder.isStarted() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent!=null) {
            final String action = intent.getAction();
            // IntentService queues intents and runs them one at a time, so a cancel handled only
            // in onHandleIntent would arrive after the work it should stop. Setting the flag and
            // the loader's and builder's cancel state here lets the running handler notice and
            // bail out.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader!=null) loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
                if (builder!=null) builder.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the intent, CANCEL included, and onHandleIntent then ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000
                // ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // An empty or missing filename ends the request with an ERROR_LOADING error
                // broadcast before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of the three cancel signals beats the result, so a playlist read just before
                // a cancel is dropped and not broadcast.
                if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist!=null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    // The receiver learns why from the status extra: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastNotLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so the rest of this branch works on one playlist even if the
                // static field changes meanwhile.
                final Playlist playlist_shallow = currentPlaylist;
                if (playlist_shallow == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = playlist_shallow.id;
                // Each id names a string array; the four arrays go to addTracks together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when the extra is true and the filename is not empty. A
                // missing filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                } else if (playlist_shallow !=null) {
                    Resources resources = getResources();
                    if (resources!=null) {
                        Playlist playlist_expanded=null;
                        // The builder starts from the shallow playlist's id and title, and the
                        // copied header fields follow, so the expanded playlist keeps the same id
                        // with tracks added.
                        this.builder = new Playlist.PlaylistBuilder(playlist_shallow.id, playlist_shallow.title);
                        if (this.builder!=null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // copy the remaining fields of the shallow playlist onto the builder
                            this.builder.description = playlist_shallow.description;
                            this.builder.category = playlist_shallow.category;
                            this.builder.author = playlist_shallow.author;
                            this.builder.cover = playlist_shallow.cover;
                            // addTracks returns the builder, and build() produces the new
                            // playlist; a cancel arriving during this call is caught by the
                            // isCancelled check below.
                            playlist_expanded = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        playlist = playlist_expanded;
                    } else playlist = null;
                } else playlist = null;
                // Checked before the result, so a cancel during building is reported as
                // CANCELLED_EXPANDING even if a playlist came back.
                if (this.builder!=null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist here, before broadcastExpanded
                        // replaces currentPlaylist with it.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // The save runs after the expanded broadcast, so preferences move from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, which may be the
                // result of a load or expand queued ahead of it.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist or null. On null, the reason is left in the status
     * (ERROR_LOADING, STALE or NOT_FOUND). After a cancel the status stays LOADING, and the caller
     * sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                Playlist playlist = null;
                // The clock is read before load, so the age is measured from when the request
                // started, not from when reading finished.
                long currentTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled()) return playlist;
                if (this.loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                // currentTime gives fetchAge 90,000,000, which is over the limit, so the status is
                // STALE. A negative age, meaning a timestamp later than the clock, also counts as
                // stale. A maxAgeMillis of 0 or less skips the check.
                long fetchAge = currentTime - this.loader.timestamp;
                if (maxAgeMillis > 0 && (fetchAge<0 || fetchAge>maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a fresh playlist is built and handed to AudioService; the caller then
                // broadcasts it and makes it current.
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Sends exactly one broadcast: SAVED on success, or ERROR with status ERROR_SAVING when the
     * playlist or filename is null or empty, or when save throws IOException. The loader field is
     * replaced so onDestroy and a cancel see the save in progress.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; every status change goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // The preferences file is the action prefix without its trailing dot,
        // "com.ixviRex.myapp.Audio600908.PlaylistManager". getStatus must build the same name.
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows.
                editor.commit();

            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; writeStatus stores the constant's name(),
     * which valueOf maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")), MODE_PRIVATE);
        if (sharedPreferences!=null && sharedPreferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both loading and saving, since an expansion replaces the
     * current playlist and may end in a save.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load returns the
     * stored playlist whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio600908_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Either identifier may be null and is then left out. The status extra is the current status
     * field, so callers set the status first.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        this.broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes current just before the broadcast, so a receiver
            // calling getCurrent sees it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist!=null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist becomes current before receivers are told, so getCurrent returns
            // it when they react.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Sends nothing when given a playlist; the caller passes null, and the status extra names the
     * cause.
     */
    private void broadcastNotLoaded(Playlist playlist, String filename) {
        if (playlist==null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(intent);
        }
    }


}
