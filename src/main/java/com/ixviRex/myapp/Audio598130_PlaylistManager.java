/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file and applies an age limit, EXPAND rebuilds the current playlist with tracks from
 * four resource string arrays and can then save it, and SAVE writes the current playlist to a
 * file. Each outcome goes out as a local broadcast whose action starts with PREFIX. The static
 * currentPlaylist holds the latest loaded or expanded playlist and outlives any one service
 * instance. Every status change is kept both in a field and in SharedPreferences, so the static
 * readStatus helpers can ask from other components. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker thread checks after each step.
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

/** Услуга, която зарежда, разширява и записва плейлисти */
public class Audio598130_PlaylistManager extends IntentService {
    /**
     * All action and broadcast names start with PREFIX, and getActionPrefix hands it to receivers
     * so they can match them.
     */
    private static final String PREFIX = "com.example.myapp.Audio598130.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "com.example.myapp.Audio598130.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.myapp.PlaylistManager.extra.";

    private static final String LOAD_ACTION = PREFIX + "action.LOAD";
    private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION = PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_FILES_RESID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_TITLES_RESID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RESID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_TYPES_RESID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_KEY = "STATUS";
    /**
     * 86,400,000 ms is 24 hours, the limit used when a LOAD intent carries no max-age extra.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Set in onCreate and used by every broadcast, so it is in place before any intent reaches
     * onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * The loader, the builder and the flag below are volatile because onStartCommand writes them
     * on the main thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Static, so every instance shares it and it outlives the service. LOAD and EXPAND replace it,
     * while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status. setStatus also persists it, and broadcastError reports
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /* конструктор на услугата */
    public Audio598130_PlaylistManager() { super("Audio598130_PlaylistManager"); }

    static void setCurrentPlaylist(Playlist currentPlaylist) { Audio598130_PlaylistManager.currentPlaylist = currentPlaylist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not cancelled here. A builder that is running or started is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // The loader is told to stop through its action field, not through a method call.
            loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
        }
        // The expander is cancelled even if it has only started, so a build in progress on the
        // worker thread can stop.
        if (expander != null && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();

    }

    /**
     * Runs on the main thread as each start request arrives, before the intent is queued, so a
     * CANCEL takes effect while an earlier LOAD or EXPAND is still running on the worker thread.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch first sets a working status (LOADING, EXPANDING or SAVING) and then ends on
        // a result status, so readers of the stored status can tell a running job from a finished
        // one.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) { // просто зареди плейлист от дадения файл
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // The default applies only when the extra is absent. createLoadIntent passes 0,
                // which loadPlaylist treats as no limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS); // ако плейлистът е твърде стар, да не бъде използван
                // A null or empty filename skips loading and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading returns, by the flag, the loader or a
                    // builder left from an earlier EXPAND. In that case a loaded playlist is
                    // dropped and only an error with CANCELLED_LOADING is sent.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // неуспешно зареждане - информирай получателите
                            final Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadPlaylist sets the status: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
                            broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }

                } else { // няма име на файл
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) { // разширяване на текущия плейлист с елементи от ресурсите
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing resource id extra gives 0.
                    final int filesResId  = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RESID, 0);
                    final int descsResId  = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RESID, 0);
                    final int typesResId  = intent.getIntExtra(EXTRA_PLAYLIST_TYPES_RESID, 0);
                    Playlist expanded = null;
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // The save happens only when the extra is true and the filename is not empty.
                    // A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the build returns at once, with nothing built
                    // and no save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder is kept in a field so that a CANCEL or onDestroy can
                                // cancel it while addTracks and build run. It takes id, title,
                                // description, category, author and cover from the current
                                // playlist.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    // прочети масивите
                                    final String[] files        = resources.getStringArray(filesResId);
                                    final String[] titles       = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descsResId);
                                    final String[] types        = resources.getStringArray(typesResId);
                                    // разшири плейлиста
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.cover = playlist.cover;
                                    expanded = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // Checked after the build, so a cancel during the build is reported as
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else { // not cancelled!
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist, and currentPlaylist is
                            // swapped after this.
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // The save comes after the EXPANDED broadcast and sets its own
                            // statuses, SAVING and then SAVED or ERROR_SAVING, which replace
                            // EXPANDED in storage.
                            if (saveAfterExpanding) savePlaylist(expanded, filename);
                        } else {
                            // The ERROR_EXPANDING broadcast still carries the id of the playlist
                            // that could not be expanded.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) { // запазва плейлиста под дадения файл
                // savePlaylist sets SAVING again. A null current playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                savePlaylist(playlist, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Нищо, вече е направено в onStartCommand()
            }
        }
    }

    /* Метод за зареждане на плейлист */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Replacing the field makes CANCEL and onDestroy target this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On an error, ERROR_LOADING is set. A cancelled load returns null without a new
                // status, and onHandleIntent then sets CANCELLED_LOADING.
                if (loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasError()) return null; // направи нищо!
                // Example: a timestamp 25 hours before now gives an age of 90,000,000 ms, which is
                // over the default 86,400,000, so the status is STALE and null is returned. A
                // limit of 0 or less accepts any age.
                final long age = now - loader.timestamp;
                // An age below zero, meaning timestamp is in the future, is rejected when a limit
                // applies. Example: saved one hour ago with a 24-hour limit gives FRESH.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation, so it is told even about a load that is later reported as
                    // cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else setStatus(PlaylistStatus.STALE);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to set NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /* Метод за запис на плейлист */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the old one, so a CANCEL arriving now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                // SAVED is set only when save returns without throwing. An IOException falls
                // through to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return; // успешно изпълнение
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // неуспешно записване
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError leaves out the filename extra when the filename is null.
        broadcastError(filename, null);
    }

    /**
     * Updates the field and SharedPreferences together, so the static readers in other components
     * see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored value stays after the service
     * ends, so it shows the last status written, not whether a job is running.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            final String v = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(v);
        }
        return status;
    }

    /**
     * True only for the stored EXPANDING status, so a load or save in progress gives false.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * True while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * True while the stored status is SAVING or EXPANDING. A save that runs after an expansion
     * first passes through SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD intent aimed at this service, to be passed to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio598130_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L); // бъдете без лимит за възраст
        return intent;
    }

    /* Изпраща съобщение след успешен запис */
    private void broadcastSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reports the status set just before the call. The filename and id extras are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR_BROADCAST_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Lets receivers match every action and broadcast name of this service by one prefix.
     */
    public static String getActionPrefix() { return PREFIX; }
}
