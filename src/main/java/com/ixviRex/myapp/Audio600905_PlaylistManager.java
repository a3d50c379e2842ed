/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. LOAD reads a file through a
 * PlaylistLoader and can reject it as stale by age. EXPAND rebuilds the shared current playlist
 * from four string-array resources, and SAVE writes the current playlist to a file. Every status
 * change goes through setStatus, which also stores the status name in SharedPreferences, so the
 * static readStatus helpers can answer without a running service. Cancellation comes in on the
 * main thread through onStartCommand or onDestroy, and the worker sees it through the volatile
 * flag and through the loader and builder it marks.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600905_PlaylistManager extends IntentService
{

    /**
     * Shared by all instances. EXPAND and SAVE read it, and broadcastSuccess and broadcastExpanded
     * replace it just before sending, so receivers can fetch the new playlist with
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set through setStatus. It is volatile because onDestroy reads it on the main
     * thread while onHandleIntent writes it on the worker thread. broadcastError copies its name
     * into every error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader for the load or save in progress. Each loadPlaylist and savePlaylist call replaces
     * it, and the main thread marks it with CANCEL.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Builder from the latest EXPAND. It stays set after the expand ends, so a later LOAD on this
     * instance also checks its cancelled state.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set by a CANCEL intent and never cleared, so later LOAD and EXPAND requests that get past
     * their input checks end as cancelled on this instance. SAVE does not look at it.
     */
    private volatile boolean cancelled;

    /**
     * Broadcasts sent through it stay inside this app's process. It is set in onCreate, which
     * every broadcast helper relies on.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    public Audio600905_PlaylistManager()
    {
        super("Audio600905_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    /**
     * A save in progress is left to finish, judged by status being SAVING. A load is marked
     * CANCEL, and a started or running builder is cancelled before the service goes away.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() ||
                                   loader.isSaving()))
            {
                loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
            }
        }

        if (builder != null && (builder.isStarted() ||
            builder.isRunning()))
        {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL reaches the loader and
     * builder while onHandleIntent is still busy. The CANCEL intent is still passed to super and
     * queued, and onHandleIntent matches none of its branches for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.ixviRex.myapp.Audio600905.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.action = Playlist.PlaylistLoader.StoreAction.CANCEL;
                }

                if (builder != null)
                {
                    builder.cancel();
                }

                // stopSelf without a start id stops the service even if other requests are queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Runs on the worker thread, one intent at a time, and ignores unknown actions. Each branch
     * sets a starting status, does its work and ends with one outcome broadcast. An EXPAND that
     * also saves sends a second one.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.ixviRex.myapp.Audio600905.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME");
                // The default is one day. createLoadIntent sends 0, which turns off the
                // age check in loadPlaylist.
                long maxAge = intent.getLongExtra("com.ixviRex.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                // A null or empty filename fails at once with ERROR_LOADING, and no loader is
                // created.
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading because cancellation arrives from the main thread during
                // the load. A cancelled loader returns no playlist and leaves the status at
                // LOADING, so the status is set here.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    broadcastSuccess(playlist, filename);
                }
                else
                {
                    // No playlist without a cancel: the status set by loadPlaylist (STALE,
                    // NOT_FOUND or ERROR_LOADING) is sent along so receivers can tell why.
                    Intent notLoadedPlaylistIntent = new Intent();
                    notLoadedPlaylistIntent.setAction("com.ixviRex.myapp.Audio600905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.STATUS", status.name());
                    notLoadedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedPlaylistIntent);
                }
            }
            else if ("com.ixviRex.myapp.Audio600905.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlayList = Audio600905_PlaylistManager.getCurrentPlaylist();

                Playlist playlist = null;
                String playlistId = null;
                String filename = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descsResId = 0;
                int typesResId = 0;

                boolean saveAfterExpanding = false;

                // EXPAND needs a current playlist to supply the id, title and copied metadata.
                // Without one it reports ERROR_EXPANDING with neither filename nor id.
                if (currentPlayList != null)
                {
                    playlistId = currentPlayList.id;

                    // A missing resource-id extra defaults to 0, which names no resource, so the
                    // caller must send all four.
                    filesResId = intent.getIntExtra("com.ixviRex.myapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.ixviRex.myapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra("com.ixviRex.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResId = intent.getIntExtra("com.ixviRex.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME");

                    // A missing filename also passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.ixviRex.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlayList.id);
                    return;
                }
                else if (currentPlayList != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The result keeps the current playlist's id, title and the four metadata
                        // fields copied below. Only the tracks come from the resource arrays.
                        builder = new Playlist.PlaylistBuilder(currentPlayList.id, currentPlayList.title);

                        if (builder != null)
                        {
                            String[] paths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);

                            builder.description = currentPlayList.description;
                            builder.category = currentPlayList.category;
                            builder.author = currentPlayList.author;
                            builder.cover = currentPlayList.cover;

                            playlist = builder.addTracks(paths, titles, descriptions, types).build();
                        }
                    }
                }

                // builder.cancel can run on the main thread during the build. A cancelled build
                // ends as CANCELLED_EXPANDING even if a playlist came back.
                if (builder != null && builder.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist that broadcastExpanded
                    // installs right after.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);
                    // The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING
                    // status replaces EXPANDED and a second broadcast follows.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.ixviRex.myapp.Audio600905.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. A null playlist or filename ends as
                // ERROR_SAVING.
                Playlist current = Audio600905_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME");
                savePlaylist(current, filename);
            }
        }
    }


    /**
     * Returns the playlist only when the load neither errors nor is cancelled and passes the age
     * test. Otherwise it returns null and the status tells why, except after a plain cancel, which
     * leaves LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not make the file look
                // older.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.hasError())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!loader.isCancelled() &&
                    !loader.hasError())
                {
                    // Example: a maxAge of one day (86,400,000 ms) and a file saved 25 hours
                    // earlier give an age of 90,000,000, which is above the limit, so the result
                    // is STALE. A timestamp ahead of now gives a negative age and is also stale.
                    long age = now - loader.timestamp;

                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    { // stale playlist
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    { // fresh playlist
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED
                        // and installs the playlist as current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException extends IOException, so its catch comes first and a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Writes through a new PlaylistLoader kept in the loader field, so a CANCEL intent can mark
     * it, while onDestroy leaves it alone during SAVING. Each call ends with one broadcast:
     * PLAYLIST_SAVED on success, or ERROR with ERROR_SAVING for bad input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // if reached here, then ok
                broadcastSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // error saving
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Stores the name synchronously with commit, so readStatus called right after sees it, and the
     * value outlives the service. broadcastError reads the field, so callers set the status before
     * broadcasting.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }


    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.ixviRex.myapp.Audio600905.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored. After that it returns the last status any
     * instance wrote, which stays in place even after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences("com.ixviRex.myapp.Audio600905.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Answers from the stored status alone and is true only for EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;

        switch (readStatus(context))
        {
            case EXPANDING:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * True for LOADING or EXPANDING. FRESH, STALE, the saved states and every error or cancel
     * state give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        switch (readStatus(context))
        {
            case LOADING:
            case EXPANDING:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * True for SAVING or EXPANDING only, read from the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        PlaylistStatus status = readStatus(context);

        switch (status)
        {
            case SAVING:
            case EXPANDING:
                result = true;
                break;
            default:
                break;
        }

        return result;
    }


    /**
     * The intent names this class, so it is delivered to this service and handled by the LOAD
     * branch of onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.ixviRex.myapp.Audio600905.PlaylistManager.action.LOAD", null, context, Audio600905_PlaylistManager.class);
        intent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Installs the playlist as current before sending and sends only its id, so receivers fetch
     * the playlist itself through getCurrentPlaylist.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent expandedPlaylistIntent = new Intent();

            expandedPlaylistIntent.setAction("com.ixviRex.myapp.Audio600905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio600905_PlaylistManager.setCurrentPlaylist(playlist);
            expandedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            broadcaster.sendBroadcast(expandedPlaylistIntent);
        }
    }


    private void broadcastSaved(String filename)
    {
        Intent savedPlaylistIntent = new Intent();

        savedPlaylistIntent.setAction("com.ixviRex.myapp.Audio600905.PlaylistManager.broadcast.PLAYLIST_SAVED");

        savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(savedPlaylistIntent);
    }


    /**
     * Carries the name of the status field, so callers set the status first. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixviRex.myapp.Audio600905.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            errorIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Follows the same order as broadcastExpanded: the playlist becomes current before
     * PLAYLIST_LOADED is sent with the filename and id.
     */
    private void broadcastSuccess(Playlist playlist, String filename)
    {
        Intent loadedPlaylistIntent = new Intent();

        loadedPlaylistIntent.setAction("com.ixviRex.myapp.Audio600905.PlaylistManager.broadcast.PLAYLIST_LOADED");

        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

        Audio600905_PlaylistManager.setCurrentPlaylist(playlist);

        loadedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", filename);
        loadedPlaylistIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

        broadcaster.sendBroadcast(loadedPlaylistIntent);
    }

    /**
     * All action and broadcast strings here share this prefix. The extra keys begin with a
     * different one and do not match it.
     */
    public static String getActionPrefix() { return "com.ixviRex.myapp.Audio600905.PlaylistManager."; }


}
