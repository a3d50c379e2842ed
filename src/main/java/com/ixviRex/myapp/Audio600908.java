/*
 * Shows one playlist's tracks in a RecyclerView and drives playback by sending start-service
 * intents, whose actions come from a bound AudioService, while a bound AudioCacheService tracks
 * downloads. The list is built from resource arrays when it is fixed. When it is expandable it
 * comes from Audio600908_PlaylistManager, which answers load, expand and save requests with local
 * broadcasts that install the result in the playlist field and the adapter. The playlist,
 * audioService and cacheService fields are shared by the service callbacks, the receivers, the
 * menus and CacheSyncTask, which runs in the background. onStart binds both services and registers
 * the receivers, and onStop saves, cancels, unbinds and unregisters, so service-dependent work
 * happens between the two. Setting a track as ringtone, notification or alarm passes through the
 * write-settings screen and then the storage permission, with the choice kept in two pending
 * fields between the asynchronous steps.
 */
package com.ixviRex.myapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixviRex.myapp.Playlist.RepeatMode;
import com.ixviRex.myapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Lists the tracks of the Audio600908 playlist and controls their playback through {@link AudioService}.
 */
public class Audio600908 extends AndromoActivity
        implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    private static boolean debug = true;
    /** Checks whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    // Analytics

    /** Returns the analytics event name for this activity. */
    private static String getEventName() {
        // Lowercasing the concatenation always yields the same name, "audio_event", so the method
        // needs no instance state and is static.
        return ("Audio" + "_event").toLowerCase();
    }

    // For activity setup

    int appNameIndex = -1; // from AppInfo
    // Receivers and local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null only between onStart and onStop. onStart registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null, so the same receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // For AudioService interaction
    private int pendingRequestCode = -1; // request code of a pending permission request
    /**
     * Holds the track chosen for a ringtone, notification or alarm while a dialog, a runtime
     * permission request or the write-settings screen is pending. Together with
     * pendingRequestCode, a value of -1 means nothing is pending, and each path that ends the
     * request resets both fields.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in every onStart, so STREAM only holds until the first start.
     */
    private PlayerMode playbackType = PlayerMode.STREAM;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, passing this activity and the fixed key
        // "material".
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reads the title from the same string resource that the toolbar shows in
        // onCreate.
        return getString(R.string.Audio600908_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Async tasks
    private CacheSyncTask cacheSyncTask;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Both colors start as white with alpha 0xDF. applyToolbarColors may replace them with theme
     * or swatch colors before they tint the controls and the shuffle and repeat indicators.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Assigned only by onToolbarSwatchReady, and only when the swatch it receives is not white.
     */
    private int swatchColor;

    /**
     * serviceBound turns true in onServiceConnected. bindPending marks a bindService call whose
     * connection may not have arrived yet, so onStart does not bind a second time and onStop still
     * unbinds a connection that has not connected.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags decide which context menu entries onTrackContextMenu adds and whether
     * onContextItemSelected acts on them. showShareAction decides whether the toolbar keeps its
     * share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each blinker run. When true, the next run makes the current-time view visible
     * again.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so it binds to that thread's
     * Looper. Runnables posted to it from the track info callbacks therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Read from the default display in onCreate.
     */
    private int displayRotation = -1;

    /** Used to auto-play a track after the playlist is loaded/expanded. */
    private int autoPlayTrack = -1;
    /** Used to auto-play the first track after the playlist is loaded/expanded. Set if true. */
    private boolean playlistLoadPending;
    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * selects loading the saved file over building from resources, decides whether onRestart and
     * onStop talk to the manager, and is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;

    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and the content ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Taken from the binder in onServiceConnected. It is null before the first connection and
     * after onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. The context menu commands fall back to start-service
     * intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private AudioCacheApi cacheClient;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's queue,
     * and the manager broadcasts replace it with the loaded or expanded list. Each replacement is
     * followed by handing the list to the adapter.
     */
    private Playlist playlist;

    /**
     * Connection callbacks arrive on the main thread, so they may touch views and fields directly.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service comes from its
            // serviceReference. The null checks below allow audioService to be null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Refreshes the controls using the playlist the activity already holds, before any
            // queue is adopted.
            refreshPlayerUi();
            isSeekLoggingEnabled();
            // A paused session of this list makes the current-time view blink, the same cue a
            // Paused state broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                // A non-empty service queue replaces the activity's list only when matches returns
                // true. A non-matching, non-empty queue is left alone, and the activity keeps its
                // own list. A missing or empty queue is replaced by this activity's playlist.
                if (queue != null && queue.size() != 0) {
                    if (playlist.matches(queue)) {
                        // Adopt the service's queue as the playlist
                        playlist = queue;
                        audioService.retryCount = 0;
                        // isCacheTrackingEnabled returns false, so auto-resume is switched off
                        // here.
                        audioService.setAutoResume(isCacheTrackingEnabled());
                        isCacheTrackingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(queue);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(isCacheTrackingEnabled());
                }
                isCacheTrackingEnabled();
                // A track requested through the AutoPlayTrack extra takes precedence over playing
                // the first track. Both requests are cleared once acted on, so a later reconnect
                // does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if (playlistLoadPending) {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }
            // The icons are updated last, after any queue adoption, so they reflect the modes
            // getShuffleMode and getRepeatMode resolve now.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. The audioService reference is kept until the next
            // connection replaces it or onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Each connection starts a fresh CacheSyncTask, so rows are checked against the cache whenever
     * the cache service becomes available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // switchCache and mergeAndDelete run before the sync task starts, so the task reads
            // the cache state left by both calls.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio600908_cache.dat");
            isCacheTrackingEnabled();
            // The task brings each row's cache state in line with the files and the player
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference. onStop
            // cancels the task held in cacheSyncTask.
            cacheSyncTask.activity = Audio600908.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheClient = null;
            isCacheTrackingEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered through this LocalBroadcastManager, so it
        // only gets broadcasts sent through the same manager in this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // -- Standard Toolbar
        setToolbarTitle(R.string.Audio600908_activity_title);

        // Music controls are inflated into their stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once. setInflatedId(View.NO_ID) keeps whatever id the root of
        // music_controls declares, and onToolbarSwatchReady looks that root up by
        // R.id.music_controls.
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // Controls and view
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Every control sends its clicks to onClick, which dispatches on the view id. Buttons
        // missing from the layout are skipped, so a layout may omit any of them.
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // -- Playlist (track listing)
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that item changes do not change its own size, so a data change does
        // not trigger a new layout of the view itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up once per instance and used as the app name for share messages.
        if(appNameIndex == -1)
            appNameIndex = AppInfo.getAppNameIndex(this); // used to share name of app

        // Becomes true when the info dialog was showing or its fetch was pending at save time. In
        // that case the expandable playlist is loaded with a maximum age of zero below.
        boolean startupShowingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore state
            startupShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            // Restores every field that onSaveInstanceState wrote, under the same keys.
            showingTrackInfo = startupShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved pending item means the progress dialog was up. When the platform restores
            // that managed dialog, onPrepareDialog starts a new fetch from this item.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null)
                startupShowingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restores the last status line into the title view before the service has
            // reconnected.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Also restore state from intent data
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create, so auto-play of the first track is not requested by this start.
        playlistLoadPending = false;

        // There are three start paths. If the manager is idle and the track list is expandable,
        // the playlist file is loaded asynchronously and installed by PLAYLIST_LOADED. If it is
        // idle and the list is fixed, the playlist is built here from the resource arrays.
        // Otherwise the manager is still loading or expanding, and its broadcast installs the
        // playlist.
        if (!Audio600908_PlaylistManager.isBusyLoading(this)) {
            // Playlist has not been loaded yet
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600908_track_types, R.array.Audio600908_track_files);
            // Expandable lists get the refresh menu item, whose handler calls expandPlaylist.
            if (playlistExpandable) {
                needRefreshAction = true;

                // The maximum age is one day. Zero is passed instead while a
                // track info dialog is shown or its fetch is pending.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || startupShowingTrackInfo)
                    maxAgeMillis = 0L;
                // The load is asynchronous. Until the PLAYLIST_LOADED broadcast arrives, playlist
                // stays null and the RecyclerView has no adapter.
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Fixed lists are built synchronously from the files, titles, descriptions and
                // types arrays. The folder is also prefixed to asset track paths when the info
                // dialog opens them.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Audio600908/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                        .addTracks(this, R.array.Audio600908_track_files, R.array.Audio600908_track_titles,
                                R.array.Audio600908_track_descriptions, R.array.Audio600908_track_types);
                // The saved shuffle and repeat preferences are applied before build, so the list
                // starts in the user's last modes. The class name lets the list be tied back to
                // this activity.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                // audioService is always null during onCreate, because binding only starts in
                // onStart. Any AutoPlayTrack request is therefore carried out by the connect
                // callback.
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // When the manager is busy and there is no saved state, the expandable flag is
            // computed again. With saved state it was already restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600908_track_types, R.array.Audio600908_track_files);
            }
            // While the manager is expanding, the refresh spinner is started, or deferred until
            // the menu exists.
            if (Audio600908_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust music volume while this activity is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Content-area ad
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Color.WHITE is the sentinel that makes applyToolbarColors use the toolbar theme's icon
        // color.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Applies the specified color to toolbar-related views.
     * @param color the color to apply, or -1 to use the toolbar theme's icon color
     */
    private void applyToolbarColors(int color) {
        // Color.WHITE, whose int value is -1, selects the theme icon color. Any other value
        // becomes the active color as given. If the theme attribute resolves to 0, the active
        // color keeps its previous value.
        if (color != Color.WHITE)
            activeColor = color;
        else {
            // Get toolbar icon color
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getIconColor(
                        ThemeUtils.createThemedContext(this, theme));
            }
        }
        // The inactive color defaults to the active one and is derived from it only when a toolbar
        // theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveIconColor(
                    ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        // The playback buttons, title and times take the active color. The shuffle and repeat
        // indicators start with the inactive color, and updateShuffleIcon and updateRepeatIcon
        // switch them per mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A white swatch leaves the controls' background unchanged. The toolbar color is still
        // applied below.
        if (swatchColor != Color.WHITE) {
            this.swatchColor = swatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(this.swatchColor);
        }
        // A white toolbarColor falls back to the theme icon color through the sentinel in
        // applyToolbarColors.
        applyToolbarColors(toolbarColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode preference is read on each start, so a change made elsewhere takes
        // effect when the user returns.
        playbackType = PodcastPreferences.getPlayerMode(this);

        // Bind to Player Service
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService, so a second onStart before the connection
            // does not bind again.
            bindPending = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
            // extra travel with the bind intent.
            Intent intent = new Intent("com.ixviRex.myapp.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the download cache service
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, which pairs with
        // the unregister and null in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixviRex.myapp.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixviRex.myapp.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixviRex.myapp.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixviRex.myapp.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixviRex.myapp.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Update dynamic parts of UI
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        // Reached only after onStop, so the list may have been saved or changed by the manager in
        // the meantime.
        super.onRestart();

        // Only expandable lists consult the manager's status. EXPANDED runs the expansion again
        // and SAVED reloads with a one-day maximum age. Any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refreshAd();
            PlaylistStatus playlistStatus = Audio600908_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving in onPause records the scroll position and play state before the activity can be
        // stopped or destroyed.
        savePlaylistState();

        // Track when custom non-configuration object is being saved
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Add the Activity content-area ad
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable lists are written back through the manager unless it is already saving. Fixed
        // lists are rebuilt from resources on each create, so they are not saved.
        if (playlistExpandable && !Audio600908_PlaylistManager.isBusySaving(this))
            savePlaylist();

        // cancel(true) may interrupt the background thread. doInBackground checks isCancelled
        // between rows, and a cancelled task gets onCancelled instead of onPostExecute, so the
        // list is not redrawn after stop.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Must unbind or else Activity will leak, also while the bind has not connected yet
        if (serviceBound || bindPending) {
            // Both flags are cleared together, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these views makes setTrackTitle and refreshPlayerUi look them up again after
        // the next start. progressUpdater also stops rescheduling itself while seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that the activity is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retention and keeps the base class's returned object.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set. On restore, a missing key yields null,
        // meaning no fetch was in progress.
        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll position is read from the live dialog view. When the dialog is not showing,
        // the restored value stays at the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Saved state keys
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    /**
     * State saved under a key is only found under the same string, so changing any key string
     * drops values saved before the change.
     */
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    // Dialog ids
    static final int DIALOG_SHOWING_TRACK_INFO = 2;
    /**
     * Ids passed to showDialog and removeDialog and matched in onCreateDialog and onPrepareDialog:
     * 2 is the info dialog, 3 the progress dialog shown while the info loads.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Track info dialog state
    boolean showingTrackInfo;
    /**
     * Text for the info dialog. showTrackInfoDialog fills it, onSaveInstanceState saves it and
     * onCreate restores it, and onPrepareDialog hides the heading, divider and text of any section
     * whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description, captured on save and applied after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched. A non-null value means the progress dialog is showing
     * or about to show, and it is saved so a recreated activity can fetch again.
     */
    AudioItem pendingItem;
    /**
     * The URL of the last stream whose info could not be read. volatile makes a write on one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Hands the manager a playlist built with this list's folder, source, modes and class name but
     * without tracks, using the static setCurrent, and sends the ids of the four track arrays with
     * the intent. The manager fills the list, saves it to the JSON file and answers with
     * PLAYLIST_EXPANDED, whose handler installs the result.
     */
    private void expandPlaylist() {
        // Expand and save the rest of the tracks
        Intent serviceIntent = new Intent("com.ixviRex.myapp.Audio600908.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio600908_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Audio600908/playlist_3";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = getClass().getName();
        Audio600908_PlaylistManager.setCurrent(playlistBuilder.build());
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600908_track_files);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600908_track_titles);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600908_track_descriptions);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600908_track_types);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", "Audio600908_playlist.json");
        // Asks the manager to write the expanded list to the file named above, which later LOAD
        // requests read.
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The intent targets the application context, so the request does not depend on this
        // activity instance.
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Installs the current playlist in the list, restores the saved scroll position and may start
     * a requested auto-play. Returns quietly before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null)
            return;

        // The first call creates the adapter with this activity as click and context menu
        // listener. Later calls swap the dataset, so the RecyclerView keeps the same adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new TrackListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio600908));
        }
        else {
            // Set the new playlist as the adapter's dataset
            TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The position is restored after every dataset swap, so a reload keeps the user's place.
        restoreListPosition();

        // Auto-play a pending track if the service is idle or plays another queue
        if (playlist != null && audioService != null) {
            // Auto-play runs only while the service is stopped, or paused on a different queue.
            // Example: the service is paused on a matching queue and autoPlayTrack is 3. Nothing
            // plays, and autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                // Auto-play the specified track
                boolean queueMatch = playlist.matches(audioService.getPlaylist());
                // A session that is playing, or paused on this same queue, is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !queueMatch) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playlistLoadPending)
                    return;
                // Auto-play the first track
                boolean queueMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !queueMatch) ) {
                    playTrack(0);
                }
            }
            playlistLoadPending = false;
        }
    }

    // For RecyclerView

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (index < 0)
            return;
        // Click starts playing track
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // The index is set on the playlist first, so the highlighted row and the service agree on
        // the current track. The item comes from the adapter, so nothing plays when the adapter
        // has no item at the index or the service is not yet connected.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        // Interact with the Player Service
        if (item != null && audioService != null) {
            // The service receives this activity's playlist object before the play intent is sent.
            // Retries are reset and auto-resume is switched off for a track the user picked.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // Start playing the track selected by the user
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", index);
            // The play command goes through startService, so playback starts even though this
            // activity is only bound to the service.
            startService(intent);

            // The title view is looked up again on the next update
            trackTitleView = null;

            // When not bound, the play intent itself is used to bind, and the connect callback
            // refreshes the controls.
            if (!serviceBound) {
                // Bind now; the UI is refreshed when the service connects
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Update the UI without rebinding
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences are shared by every component that opens this name, so the shuffle and
     * repeat settings are common to them. The list position uses getPreferences, which is keyed by
     * activity class, so it is per activity.
     */
    private static final String PREFS_NAME = "com.ixviRex.myapp.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    private SharedPreferences getPrefs() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode for the current playlist and for the service's queue, updates the
     * shuffle indicator and saves the setting.
     * @param shuffleMode
     * @param message message to show in a toast, or null
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // Settings for current playlist
        if (playlist != null) {
            // Switching to SHUFFLE reshuffles the playlist each time. Switching to SEQUENTIAL only
            // changes the mode field.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Settings for current queue
        Playlist queue = null;
        if (audioService != null)
            queue = audioService.getPlaylist();
        if (queue != null) {
            queue.shuffleMode = shuffleMode;
            // The queue is shuffled only when there is no playlist or hasSameShuffle reports a
            // difference, so a queue that already has the playlist's shuffle is not shuffled a
            // second time.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist == null || !queue.hasSameShuffle(playlist))) {
                queue.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value right after this
        // call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the current shuffle mode, preferring the saved setting.
     * @return
     */
    private ShuffleMode getShuffleMode() {
        // loadShuffleMode returns SEQUENTIAL when nothing is stored and null only when getPrefs
        // returns null. The saved value therefore decides in practice, and the playlist and
        // service fallbacks apply only in the null case.
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode method rather
     * than through the queue object. The playlist field is also set directly.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private RepeatMode getRepeatMode() {
        // Uses the same precedence as getShuffleMode: the saved preference, then the playlist,
        // then the service, then OFF.
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException. An unset preference yields OFF.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
        }
        else
            return null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name()));
        }
        else
            return null;
    }

    private static final String LIST_POS_KEY = "listIndex";

    /**
     * Scrolls to the saved first fully visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_POS_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaylistState() {
        // Save the list position and current playlist state
        if (layoutManager == null)
            return;
        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example in an empty list or when one row is taller than the list. Row 0 is stored
        // instead.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
            index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(LIST_POS_KEY, index);
                // The player state name and the current index are stored with the scroll position.
                // Without a playlist only the position is written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    // Menu support

    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the menu exists. onCreateOptionsMenu then starts
     * the spinner once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Null whenever the menu has no refresh item. The spinner methods then only update
     * startProgressWhenReady.
     */
    private MenuItem refreshItem; // to hold 'Refresh' when it is hidden

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if its present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon. When the action is
        // disabled, the item is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // Only lists that need refreshing keep the refresh item. Others remove it, leaving
        // refreshItem null.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes.
     *
     * @param menu The options menu as last shown or first initialized by
     *             onCreateOptionsMenu().
     * @return You must return true for the menu to be displayed;
     *         if you return false it will not be shown.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, so the checked items follow mode changes made with the
        // indicator buttons.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            // Check the appropriate shuffle cue
            SubMenu sub = modeMenu.getSubMenu();
            if (sub != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                MenuItem item = sub.findItem(mode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            // Check the appropriate repeat cue
            SubMenu sub = modeMenu.getSubMenu();
            if (sub != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // The scroll position is saved first, so refreshPlaylistAdapter can restore it when
            // the expanded list arrives.
            case R.id.refresh:
                // Save the list position and current playlist state
                savePlaylistState();
                // Reload the complete playlist
                expandPlaylist();
                handled = true;
                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle cases leave handled false, so after the mode is set the item is still
            // passed to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode (ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode (ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are applied only when a playlist exists. Without one the item is
                // left unhandled.
                if (playlist != null) {
                    setRepeatMode (RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode (RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode (RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Jumping to the current track is not supported
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop playing music
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The message prefers what the service is playing. When the service is not active it
            // uses the playlist's current track through describeTrack, and when both give nothing
            // it names the app.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, trackTitle);
                    // Remote tracks also share their URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote track appends its URL after a space, or stands alone when there is
                    // no title text.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Service is not playing
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    // Fall back to the app name
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                handled = false;
        }
        // A handled item returns true without calling super. Anything else goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // Most control decisions depend on this check: commands reach the service only when its
        // queue matches this list.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id and the command as its group id,
        // which onContextItemSelected decodes. Groups: 1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info, 11 to 13 and 19 downloads, 14 to 18 player commands.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Ringtone is offered only when the device reports telephony.
            if (ringtoneEnabled) {
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Download commands for tracks the cache can hold, then the player commands
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                // Download commands are offered only for tracks that are cacheable and not live
                // streams, the same test the handlers repeat.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // Pause, stop and restart appear only on the row that is current in the service's
            // matching queue, and that row offers resume instead of play while paused. Example:
            // the service is paused on row 2 of this list. Row 2 shows resume, pause, stop and
            // restart, and row 5 shows play.
            boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
            if (isCurrent && audioService.isPaused())
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            else
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (isCurrent) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index, the group id the chosen command

        int itemId = item.getItemId();
        // The item id is read as the track index. An id of -1 is handed straight to the base
        // class.
        int index = -1;
        if (itemId != -1) {
            index = itemId;
        }
        else {
            return super.onContextItemSelected(item);
        }

        // handled starts true, and only the default branch clears it.
        boolean handled = true;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Setting a sound takes two grants in turn. On Android M and later the write-settings
            // grant comes first, through the system screen. Below M canWriteSettings is always
            // true, so that step is skipped and only the storage permission is requested.
            case 1: // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2: // Set as notification
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3: // Set as alarm
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestRingtonePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            // With no playlist or no item at the index, a toast explains the failure and no share
            // intent starts.
            case 4: // Share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selection = playlist.getItem(index);
                        if (selection != null) {
                            String message = describeTrack(selection);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the fetch.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        pendingItem = selection;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The cache service gets a PendingIntent that plays this track in AudioService,
            // together with the autoplay flag. The play intent carries the track index, player
            // type 0, the playlist id, the manager's action prefix, the title when non-empty, and
            // a PendingIntent for the manager's load intent for the playlist file.
            case 11: // Download, then play
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        // PendingIntents that differ only in extras count as the same to the
                        // system, so each one gets its own request code from
                        // NotificationIds.nextId to keep them apart.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = selection.title;
                        Intent playIntent = new Intent("com.ixviRex.myapp.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600908_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixviRex.myapp.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio600908_PlaylistManager.createLoadIntent(this,
                                "Audio600908_playlist.json");
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent starts the service with the same URL,
                            // the autoplay flag and the play PendingIntent as extras.
                            if (cacheService != null) {
                                cacheService.startDownload(selection.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent enqueueIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                enqueueIntent.putExtra("com.example.myapp.extra.FROM_URI", selection.url);
                                enqueueIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                enqueueIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(enqueueIntent);
                            }

                            // Analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Unlike group 11, no play intent is attached, and the fallback intent sets AUTOPLAY
            // to false.
            case 12: // Download Now
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null && selection.isCacheable() && !selection.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selection.url);
                        }
                        else {
                            Intent enqueueIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.example.myapp.extra.FROM_URI", selection.url);
                            enqueueIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service. Without it the command does nothing.
            case 13: // Cancel Download
                if (playlist != null && cacheService != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null)
                        cacheService.cancelDownload(selection.url);
                }
                break;
            // Plays through the same path as a row click.
            case 14: // Play this track
                playTrack(index);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Resume goes through playTrack, the same path as play.
            case 15:
                playTrack(index);

                // Analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the service's matching queue.
            // Auto-resume is switched off, so the service does not restart the track by itself.
            case 16: // Pause the current track
                if (audioService != null && playlist != null && (
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop the current track
                if (audioService != null && playlist != null && (
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart seeks the playing track to 0 and resets its stored progress. For any other
            // row only the cached progress is reset. With neither a matching current row nor a
            // bound cache service nothing changes, and the list is not redrawn.
            case 18:
                boolean refresh = true;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                    } else if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(index), 0);
                    else
                        refresh = false;

                    if (refresh) {
                        // Notify the adapter that the data has changed
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletion uses the bound service when there is one, otherwise a DELETE intent with
            // the same URL.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem selection = playlist.getItem(index);
                    if (selection != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(selection.url);
                        else {
                            Intent enqueueIntent = new Intent("com.example.myapp.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            enqueueIntent.putExtra("com.example.myapp.extra.FROM_URI", selection.url);
                            startService(enqueueIntent);
                        }
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }
        else
            return true;
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE permission to set the selected track as ringtone,
     * notification, or alarm.
     * @param option The menu group the user selected - 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestRingtonePermission(int option, int selectedItemIndex) {
        // The choice is stored before any dialog or request, because the result callbacks run
        // later and read it from these fields.
        pendingRequestCode = option;
        pendingTrackIndex = selectedItemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain first, then request the permission if the user agrees
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the option 1, 2 or 3, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio600908.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // onRequestPermissionsResult will use the stored values.
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset vars because we're not calling requestPermissions
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back button also indicates decline
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Request directly and handle the result in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        option);
            }
        }
        else {
            // Permission has already been granted. onRequestPermissionsResult will not be called.
            switch (option) {
                // Maps the menu option to the RingtoneManager type. Any other option sets nothing,
                // and the pending fields are reset either way.
                case 1:
                    setRingtoneFromTrack(selectedItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromTrack(selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromTrack(selectedItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset vars because we're not calling requestPermissions
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a permission dialog with the specified message and listeners.
     * @param message
     * @param buttonClickListener
     * @param cancelListener
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument.
        // Dismissing with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the option from requestRingtonePermission. The track comes from
        // pendingTrackIndex because the result arrives asynchronously.
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers for an interrupted
                // request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset vars used when call to requestPermissions() was issued.
        pendingRequestCode = -1;
        // Reset for every request code, including those handed to the base class.
        pendingTrackIndex = -1;
    }

    /**
     * Only the explanation dialog is shown here. On OK the system's manage-write-settings screen
     * opens for this package with request code 50, and onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(int option, int selectedItemIndex) {
        pendingRequestCode = option;
        pendingTrackIndex = selectedItemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names the app's package, so the settings screen
                                // opens directly on this app's entry.
                                intent.setData(Uri.parse("package:com.ixviRex.myapp"));
                                startActivityForResult(intent, 50);
                                // The result is handled in onActivityResult
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset vars because we're not attempting to set ringtone
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Back button also indicates decline
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Shows a dialog containing information about a track in the playlist.
     * @param result
     */
    void showTrackInfoDialog(AudioItem item, final LoadResult result) {
        // Clearing the task and pending item first means that a later cancel of the progress
        // dialog finds no task to stop, and onSaveInstanceState no longer saves a pending fetch.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to handler, so it runs on the main thread whichever thread
            // the callback came from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog before showing the info dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The result is compared with ==, so only null or the very object
                    // LoadResult.empty() returns takes this branch, which shows just the track
                    // title and no stream section.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        // Example: a track titled "Radio" with a result title "Song" gives
                        // "Radio", a blank line, then "Song".
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl + result.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // The stream section lists the online or offline status, then the listener
                        // counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOWING_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns false for a null URL or for the URL that failed most recently, so that stream is not
     * queried again until another stream fails.
     */
    private boolean isNewBadHtml(String url) {
        if (url == null || (lastBadHtml != null && url.equals(lastBadHtml)))
            return false;
        else
            return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_SHOWING_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears the flag, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running track info task
                        if (trackInfoTask != null) {
                            // Only a running task is cancelled, and in that case the dialog is
                            // removed here as well.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // onPrepareDialog runs on every showDialog, including when the platform restores a managed
        // dialog, so it rebuilds the content from the fields each time.
        if (id == DIALOG_SHOWING_TRACK_INFO) {
            // A restored info dialog whose flag was cleared, or that has no view, is left as it
            // is.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (text != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    text.setText(trackInfoTitle);
                else
                    text.setText(getString(R.string.track_has_no_title));
            }

            // Set Artist info or hide the Artist rows
            View header = trackInfoView.findViewById(R.id.artist_heading);
            // The same pattern repeats for artist, album, year, stream and description. A
            // non-empty value shows the heading, divider and text, and an empty or null value
            // hides all three, so the dialog shows only sections with data.
            View line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set Album info or hide the Album rows
            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set Year info or hide the Year rows
            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set Shoutcast info or hide the Shoutcast rows
            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            // Set Description info or hide the Description rows
            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posting the scroll runs it after layout, when the ScrollView knows its
                    // content height. Scrolling earlier could be clamped to zero.
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied into a final local, so the callbacks keep the right track even if
            // pendingItem changes.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are queried through ShoutcastInfoTask. Other tracks read their
                // metadata from the asset file or the remote URL.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.url)) {
                        pendingItem = item;
                        OnTrackInfoAvailableListener callback  =
                                new OnTrackInfoAvailableListener() {
                                    @Override
                                    public void onTrackInfoAvailable(LoadResult result) {
                                        showTrackInfoDialog(item, result);
                                    }

                                    // A stream whose info could not be read is not asked again.
                                    @Override
                                    public void onTrackInfo(LoadResult result, String message) {
                                        // A failure records the stream's URL, so the next request
                                        // for it skips the query and shows the basic dialog at
                                        // once.
                                        lastBadHtml = item.url;
                                        showTrackInfoDialog(item, LoadResult.empty());
                                    }
                                };
                        // The task is stored before execute, so the progress dialog's cancel
                        // listener can stop it.
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(item.url);
                    }
                    else {
                        // A stream that failed last time gets the dialog at once with the empty
                        // result, showing only its title and description.
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                }
                else {
                    pendingItem = item;
                    OnTrackInfoAvailableListener callback  =
                            new OnTrackInfoAvailableListener() {
                                @Override
                                public void onTrackInfoAvailable(LoadResult result) {
                                    showTrackInfoDialog(item, result);
                                }
                            };
                    // Asset tracks are opened through an AssetFileDescriptor, which is handed to
                    // the task.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        // Build the asset path from the playlist folder
                        try {
                            String pathName = item.url;
                            // Example: folder "Audio600908/playlist_3" and url "track.mp3" give
                            // the asset path "Audio600908/playlist_3/track.mp3". An empty or null
                            // folder leaves the url as the path.
                            if (playlist.folder != null && !"".equals(playlist.folder)) {
                                pathName = playlist.folder + '/' + pathName;
                            }
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed.
                            AssetFileDescriptor afd = getAssets().openFd(pathName);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // An open failure still ends in the info dialog with the basic track
                            // fields, posted so it runs after this prepare call returns.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any track that is neither a live stream nor an asset is fetched from its
                        // URL.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.url);
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted step, after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings permission screen.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 comes from the settings screen opened by
            // requestWriteSettingsPermission. The result code is ignored, and the grant is checked
            // directly.
            case 50:
                if (canWriteSettings()) {
                    // Permission granted
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // With write access granted, the chain continues to the storage permission
                        // for the stored option and track.
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs once the permissions are granted. It checks the storage, the item and the device, then
     * hands the item, the folder and the type to SetRingtoneService, whose result arrives as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(final int index, final int ringtoneType) {
        // Verify that external storage is writable
        boolean success = isExternalStorageMounted();
        if (!success)
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        else {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The AudioItem travels as an intent extra, so it must be a type an Intent
                        // can carry.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder); // can be null
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException, so callers must pass only RingtoneManager type constants.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Storage counts only when its state is exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999", remote URL U gives "Song (A, 1999)
     * U". An empty title gives only the URL, without the metadata in parentheses. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String shareTitle = item.title;
            if (shareTitle == null || shareTitle.length() == 0) {
                String shareUrl = item.url;
                if (shareUrl != null && shareUrl.length() > 0)
                    message = item.url;
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Concatenate the track metadata
                if (hasArtist || hasAlbum || hasYear) {
                    // Commas appear only between parts that are present, so any one or two of
                    // artist, album and year produce a well-formed parenthesis.
                    shareTitle += " (";

                    if (hasArtist) {
                        shareTitle += artist;
                        if (hasAlbum) {
                            shareTitle += ", ";
                            shareTitle += album;
                        }
                        if (hasYear) {
                            shareTitle += ", ";
                            shareTitle += year;
                        }
                    }
                    else if (hasAlbum) {
                        shareTitle += album;
                        if (hasYear) {
                            shareTitle += ", ";
                            shareTitle += year;
                        }
                    }
                    else if (hasYear) {
                        shareTitle += year;
                    }

                    shareTitle += ")";
                }

                // Include the URL of remote tracks
                if (item.isRemote()) {
                    if (shareTitle.length() > 0)
                        shareTitle += " ";
                    shareTitle += item.url;
                }

                message = shareTitle;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Every control registered in onCreate ends here, and the view id selects the action.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Tell the service to start playing music
                if (audioService != null) {
                    // Play hands the playlist to the service and asks for its current index, or
                    // index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    intent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                // Stop playing music
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on another list, prev and next only move this playlist's
                // current index and redraw the rows, so the next play starts from the moved
                // position.
                if (isPlayingThisPlaylist()) {
                    // Tell the service to start playing the previous selection
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Tell the service to start playing the next selection
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and confirms the
                // change in a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Found in onCreate, or looked up lazily by updatePlayPauseButtons when still null.
     */
    private ImageButton playButton, pauseButton;

    // Controller support
    private SeekBar seekBar;
    /**
     * Each time view is looked up lazily by its setter on first use.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and compared with
     * no_track when deciding whether to replace the title.
     */
    private String statusText;

    /**
     * Without a refresh item the request is remembered in startProgressWhenReady and carried out
     * when the menu is created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Finds the seek bar again on every call and sets every player control from the service's
     * state. Without a playing session of this list, all controls return to their idle values.
     */
    private void refreshPlayerUi() {
        // Enable the seek bar only while this playlist is playing
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    // Get the duration in milliseconds
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced by the service's text only when no title view is
                    // cached yet, no status was shown, or the status is the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // A position of -1 is shown as 0:00 with the bar at the start.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, each refresh posts a one-second update. progressUpdater keeps
                    // reposting until playback stops or seekBar is cleared.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only user drags seek, and only while
                // this list is playing, but the time label follows the drag whenever the service
                // is connected.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // With a seek bar present, the buttons follow the service's playing state for this
                // list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Disable seek bar when no track is playing
                seekBar.setEnabled(false);

                // Set seek bar progress back to its start position
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                // Show the start position
                setCurrentTime("0:00");

                // Set the total time to zero
                setTotalTime("0:00");

                // The idle state shows the no_track text, which other code compares against before
                // replacing the title.
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false. This is the value the connect callback passes to setAutoResume.
     */
    private static boolean isCacheTrackingEnabled() {
        return false;
    }

    /**
     * Hands the loaded playlist to the service, keeping the current track and play state
     * when the service's queue holds the same tracks.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Gives the service the loaded list while keeping the track the service is playing current
        // in it. A queue that does not match the loaded list is left untouched, and the method
        // returns without calling setPlaylist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist queue = audioService.getPlaylist();
            if (queue != null) {
                // Callers assign the loaded list to playlist before calling, so this compares the
                // queue with the loaded list itself. When they are the same object no index search
                // is needed.
                if (!queue.isSameInstance(playlist)) {
                    if (!queue.matches(loadedPlaylist))
                        return;
                    int trackIndex = queue.getCurrentIndex();
                    // The queue's index is kept only when its item is the one the service reports
                    // playing. Otherwise the playing item is looked up in the loaded list, first
                    // as an item, then by URL. Example: queue index 4, playing item found at 6 in
                    // the loaded list, so the loaded list's current index becomes 6.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(queue.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Search for the position in the new playlist
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1, or one beyond the list, leaves the loaded list's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's player state is copied into the loaded list so the rows show it.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services directly through
     * the activity reference. Its Boolean result tells onPostExecute whether any cache record
     * changed and the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        Audio600908 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cannot meet null.
            boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            Playlist playlistCopy = activity.playlist;
            if (playlistCopy != null && activity.cacheService != null) {

                // The caching preferences are read once, so a change during the run takes effect
                // on the next sync.
                boolean cachingEnabled = CachePrefs.isCachingEnabled();
                boolean autoCachingEnabled = CachePrefs.isAutoCachingEnabled();

                if (activity.audioService != null) {

                    // Get the currently playing item, if the queue matches the playlist
                    boolean queueMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Without a matching queue, rows are compared with AudioItem.empty().
                    // isCurrentItem is only acted on together with queueMatch.
                    AudioItem currentItem = (queueMatch) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Only URLs the cache already tracks are checked. Untracked rows can
                            // still get a play status in the step below.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached file keeps its flag only while caching is
                                // enabled and the cached file still exists. Otherwise the flag is
                                // cleared.
                                if (cacheItem.cached) {
                                    // Clear the flag unless the cached file still exists
                                    boolean doCache = true;
                                    if (cachingEnabled) {
                                        doCache = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getLocalPath(url)).exists();
                                    } else {
                                        doCache = false;
                                    }
                                    if (!doCache) {
                                        // Update the cache
                                        activity.cacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                    // A DOWNLOADED record that is not yet flagged gets the cached
                                    // flag when its file exists, or is reset to NONE. Either way
                                    // updated becomes true, so the list is redrawn.
                                    if (cacheStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // Keep a completed download only if caching is on and the file exists
                                        boolean doCache = true;
                                        if (cachingEnabled) {
                                            doCache = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(url)).exists();
                                        } else {
                                            doCache = false;
                                        }
                                        if (doCache) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            // Update the cache
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                // QUEUED rows start downloading only when auto-caching is on and
                                // the track is cacheable and not a live stream.
                                if (autoCachingEnabled && (cacheStatus == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    // Start queued downloads
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                }
                                // Clear a playing status left over from another track
                                else if (cacheStatus == CacheItem.CacheItemStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheItemStatus.STREAMING) {
                                    // A PLAYING or STREAMING status on any row other than the one
                                    // the service is playing for this list becomes STOPPED.
                                    if (!queueMatch || !isCurrentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current row then gets STREAMING, PLAYING or PAUSED from the
                            // service, whether or not the cache tracked its URL. A stopped service
                            // leaves the row's status as it is.
                            if (queueMatch && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    updated = true;
                                }
                                // If the item is paused, make sure its status matches
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not active; only the caching status needs to be updated
                    int len = activity.playlist.size();
                    // Without a player service only the cached flag and DOWNLOADED records are
                    // checked, by the same rules as above. Play statuses and queued downloads are
                    // left alone.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Clear the flag unless the cached file still exists
                                    boolean doCache = true;
                                    if (cachingEnabled) {
                                        doCache = activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.cacheService.getLocalPath(url)).exists();
                                    } else {
                                        doCache = false;
                                    }
                                    if (!doCache) {
                                        // Update the cache
                                        activity.cacheService.setFlag(url, false);
                                        updated = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheItemStatus cacheStatus = cacheItem.status;
                                    if (cacheStatus == CacheItem.CacheItemStatus.DOWNLOADED) {
                                        // Keep a completed download only if caching is on and the file exists
                                        boolean doCache = true;
                                        if (cachingEnabled) {
                                            doCache = activity.cacheService != null &&
                                                    cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0 &&
                                                    new File(activity.cacheService.getLocalPath(url)).exists();
                                        } else {
                                            doCache = false;
                                        }
                                        if (doCache) {
                                            activity.cacheService.setFlag(url, true);
                                        } else {
                                            // Update the cache
                                            activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }
    }

    /**
     * Sets the total time text view to the specified value. Assigns the TextView to
     * totalTimeView the first time this method is called.
     * @param totalTime
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Sets the current time text view to the specified value. Assigns the TextView to currentTimeView
     * the first time this method is called.
     * @param time
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Sets the track title text view to the specified value. Assigns the TextView to trackTitleView
     * the first time this method is called.
     * @param message
     */
    private void setTrackTitle(String message) {
        // statusText is recorded even when the view is missing, so the text still reaches
        // onSaveInstanceState and the no_track comparisons.
        statusText = message;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * The time view is made visible again after stopping, since the blinker may have stopped while
     * the view was hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips currentTimeView between visible and invisible. The interval between runs is
     * set by BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With the service gone, the update loop ends without rescheduling.
            if (audioService == null)
                return;
            // A null seekBar, as left by onStop, also ends the loop.
            if (seekBar == null) {
                isSeekLoggingEnabled();
                return;
            }
            int progress = audioService.getCurrentPosition();
            if (progress != -1) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.format(progress));
            }
            else {
                // setProgress clamps -1 to the bar's minimum, so the bar shows the start.
                seekBar.setProgress(progress);
                setCurrentTime("0:00");
            }
            // The loop reschedules only while the service reports playing. Pausing or stopping
            // ends it until refreshPlayerUi starts it again.
            if (audioService.isPlaying()) {
                // Update again in one second while playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Updates the playButton and pauseButton visibility
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible. Pause shows only when isPlaying is true and
        // the service is on this list, so playback of another list still shows play here.
        boolean playIt = false;

        // Show pause only while this playlist is playing
        playIt = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playIt)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playIt)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the shuffle indicator icon.
     * @param shuffleMode
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        // SHUFFLE keeps the drawable already set and only switches to the active tint. The other
        // modes reset the plain shuffle icon with the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the repeat indicator icons.
     * @param repeatMode
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain repeat icon with
            // the active tint, and OFF uses the same icon with the inactive tint.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a toast with the specified message.
     * @param message
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused for later messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to read the playlist file, subject to the age limit. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.ixviRex.myapp.Audio600908.PlaylistManager.action.LOAD",
                null, this, Audio600908_PlaylistManager.class);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", "Audio600908_playlist.json");
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * setCurrent hands over the playlist object itself, since the intent carries only the file
     * name. The manager reports completion with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.ixviRex.myapp.Audio600908.PlaylistManager.action.SAVE",
                null, this, Audio600908_PlaylistManager.class);
        serviceIntent.putExtra("com.ixviRex.myapp.PlaylistManager.extra.FILENAME", "Audio600908_playlist.json");
        Audio600908_PlaylistManager.setCurrent(playlist);
        startService(serviceIntent);
    }

    // Receivers

    /**
     * Receives ringtone results from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixviRex.myapp.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists that come from the manager. LOADED and EXPANDED follow the same steps:
     * the saved shuffle and repeat modes override those in the file, then the service is synced
     * and the adapter and icons are updated. LOADED also saves the list back and refreshes the
     * player controls, and EXPANDED stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // resetQueue is computed against the list shown until now, before it is replaced.
                // When the service has no queue or its queue matches that list, the service is
                // given the new list below.
                boolean resetQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio600908_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after playlist is reassigned, so syncServicePlaylist's same-object
                    // test compares the queue with the new list.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save modified playlist
                    savePlaylist();

                    // resetQueue being true implies audioService was non-null when it was
                    // computed.
                    if (resetQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    isUiRefreshEnabled();
                    refreshPlayerUi();
                    isSeekLoggingEnabled();
                    // A paused session of this list starts the time blink, as the connect callback
                    // does.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                    isCacheTrackingEnabled();
                }
            }
            else if ("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist into the playlist file and load it again
                expandPlaylist();
            }
            else if ("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed before the replacement for the same reason as in the LOADED branch.
                boolean resetQueue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio600908_PlaylistManager.getCurrent();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (resetQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheTrackingEnabled();
                }
                // Stops the spinner even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixviRex.myapp.Audio600908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException. Only ERROR_EXPANDING changes the screen, by stopping
                // the spinner.
                String status = intent.getStringExtra("com.ixviRex.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives notification when cache service tasks are completed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTrackingEnabled();
        }
    }

    /**
     * Updates activity UI when the player service changes state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts for another playlist are all dropped, including errors and text changes,
            // so this screen's title and seek bar follow only its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixviRex.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixviRex.myapp.extra.STATE");
                intent.getIntExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                // stateString must hold a PlayerState constant name. A missing extra makes valueOf
                // throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // refreshPlayerUi also sets up the seek bar and starts the one-second updates.
                    case Playing: {
                        isUiRefreshEnabled();
                        refreshPlayerUi(); // Enables seek bar, etc.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused keeps the position shown and starts the time blink instead of
                    // resetting the bar.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // Preparing already shows the pause button and resets the time, so the
                    // controls respond before playback begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the status text unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state change so their play indicators follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.ixviRex.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the bar only when refreshPlayerUi has already found
                // it.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.ixviRex.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormat.format(pos));
                }
                else
                    isSeekLoggingEnabled();
            }

            else if ("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Example: the service is Stopped and the title shows a track name, so an incoming
                // text yields an empty title. If the title already shows no_track, the new text
                // replaces it as usual.
                isNowPlayingTextEnabled();
                String message = intent.getStringExtra("com.ixviRex.myapp.extra.NOW_PLAYING_TEXT");

                // If nothing to play, set the status to "No track"
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);

                // Clear the text once the player has stopped
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    message = "";

                // Set the status text
                setTrackTitle(message);
            }

            else if ("com.ixviRex.myapp.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.ixviRex.myapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.ixviRex.myapp.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
