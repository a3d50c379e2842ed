/*
 * Runs the screen that lists a playlist of audio tracks and controls playback through a bound
 * audio service, while a second bound service keeps track of downloaded copies of tracks. When the
 * track resources cannot be expanded, the playlist is built here from resource arrays. Otherwise a
 * separate playlist manager service loads it from a saved file or expands it, and a receiver here
 * takes the finished playlist from the manager's broadcasts. Once both the activity and the
 * service hold a playlist, the two are reconciled so the service keeps its current track. The seek
 * bar, time labels, title and play/pause buttons are then redrawn from the service state and its
 * broadcasts. Bindings and receivers are set up in onStart and released in onStop, so the service
 * fields can be null at almost any moment; per-track context menus set sounds after permission
 * steps, share, manage downloads, or open a track info dialog filled by a background task.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/** Displays a list of audio tracks and controls their playback. */
public class Audio600906
    extends AndromoActivity
    implements View.OnClickListener,
        TrackListAdapter.OnTrackClickListener,
        TrackListAdapter.OnTrackContextMenuListener {

    /** Maximum age of the saved playlist (one day). */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /** Dialog showing the track info. */
    static final int DIALOG_TRACK_INFO = 2;
    /** Progress dialog shown while the track info is loading. */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to retry a
     * pending sound change. It is kept apart from 1, 2 and 3, which are the sound types used as
     * permission request codes and as context menu groups.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * Keys for the instance state bundle. onSaveInstanceState writes each one and onCreate reads
     * them back, so any key added or renamed must change in both places.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * File name the playlist manager uses for both loading and saving. It is passed in every load,
     * save and expand request and in the reload intent attached to download-and-play, so all of
     * them refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio600906_playlist.json";

    private static boolean ready = true;

    /** Checks that the parent activity is reachable. */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** The app theme index. */
    int themeIndex = -1;
    /** The toolbar color. */
    private int toolbarColor;
    /** The accent color of the current toolbar theme. */
    private int accentColor = 0xDFFFFFFF;
    /** The secondary color of the current toolbar theme. */
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Last text passed to setTrackTitle, whether or not a title view existed. It is saved across
     * restarts, and it is compared with the no-track string to decide whether the title should be
     * refreshed from the service or cleared on stop.
     */
    private String statusText;
    /**
     * Cached views. The buttons and time labels are looked up on first use and kept.
     * trackTitleView and seekBar are cleared in onStop, and the title view is also cleared after
     * playback starts, so the next update looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Each receiver is registered through the local broadcast manager in onStart and unregistered
     * and set to null in onStop. A null field means the receiver is not registered, which is what
     * the guards in onStart test.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Bound service instances, null until their connections report in. serviceBinding marks a
     * player bind that has been requested but has not yet connected, so onStart does not bind
     * twice and onStop still unbinds it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioCacheApi pendingServiceRequest;

    /**
     * Cache sync task started each time the cache service connects. It is cancelled and dropped in
     * onStop, before the services are unbound.
     */
    private CacheSyncTask cacheTask;

    /** The RecyclerView used to display the list. */
    protected RecyclerView recyclerView;

    /**
     * Linear layout manager of the track list. saveListState reads the first fully visible row
     * from it, and restoreListScroll scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /** The refresh list menu item. */
    private MenuItem refreshItem;

    /** If true the refresh action is shown in the menu. */
    private boolean needRefreshAction;

    /** If true we need to start the progress spinner when the action is ready. */
    private boolean startProgressPending;

    /**
     * True when the track resources need the playlist manager to expand them. It chooses the load
     * or expand path in onCreate and onRestart, and it gates saving the playlist in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the service exist. It is read in
     * onServiceConnected and refreshPlaylistAdapter and cleared after use, and onCreate resets it
     * to false.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the activity is kept for a configuration change, and cleared on each pause.
     */
    private boolean configChanging;

    /**
     * Rotation of the default display, read once in onCreate; -1 until it has been read.
     */
    private int displayRotation = -1;

    /** Auto-play a track by index */
    private int autoPlayTrack = -1;

    /** Sound type and track index waiting for a permission. */
    private int pendingRequestCode = -1;
    /**
     * Both fields hold -1 when nothing is pending. Every path that completes or abandons a sound
     * request resets them together, so a later permission or settings result cannot act on a stale
     * track.
     */
    private int pendingTrackIndex = -1;

    /** Track info dialog. */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved with the instance
     * state and reapplied after the description text is filled in, and each new lookup resets it
     * to 0.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog. onPrepareDialog hides the heading, divider line and
     * text of any field that is null or empty. showTrackInfo sets artist, album and year to empty,
     * so those sections show only when a value comes back from a saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The current track info item or null if no task is running. */
    AudioItem trackInfoItem;
    /** The current track info task or null if no task is running. */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info lookup failed. hasNewBadHtml compares against it so
     * that stream is not queried again. The field is volatile, so a write made on any thread is
     * visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * True while the track info dialog should be visible. The dialog's OK button and cancel clear
     * it, and it is saved across restarts. When restored as true, it makes onCreate request the
     * saved playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /** The toast message that is being displayed or null if a message is not being displayed. */
    private Toast toast = null;

    /** The current playlist. */
    private Playlist playlist;

    /**
     * Player mode read from the podcast preferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * Switches for the track context menu. Each one gates both adding its item and acting on it
     * when chosen, and all of them start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the toolbar share item (shown as an action with its icon) when true; when false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Handler bound to the thread that creates the activity. Track info callbacks use it to post
     * dialog changes.
     */
    private final Handler handler = new Handler();

    // Progress blink state
    private boolean progressBlinkOn = false;
    /** Blinks the progress indicator (current playback time text view) while paused. */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. progressBlinkOn
        // holds the state the next tick applies; it starts false, so the first tick after start
        // hides the label.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (progressBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and copies its position into the seek
     * bar and the current-time label. It reschedules itself only while isPlaying is true, so a
     * pause or stop ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // A position of -1 is passed to the seek bar unchanged, but the label shows
                    // 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Redraw after a brief delay
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reacts only to changes the user makes. The service seeks only when it is playing this
     * activity's playlist, but the current-time label follows the thumb either way, so dragging on
     * another screen's playlist just previews a time.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Reconciles the activity and the audio service once the bind completes. The order is: redraw
     * the UI, start the blink if paused, share one playlist between activity and service, start
     * any pending playback, then refresh the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service. get() can return null, so every later
            // step checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // Blink the progress if the service is paused on our playlist
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // A non-empty service playlist that matches ours replaces the activity's copy, so both
            // share one current index and shuffle order; a non-matching one is left alone. An
            // empty or missing service playlist receives the activity's playlist instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Update with the current service playlist
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // retryCount 0 and auto-resume false are set together every time a
                        // playlist is handed to or reused from the service.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty or null. Update with the current activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play from the launching intent wins over a pending start of track 0, and
                // both flags are cleared once acted on. Example: an intent with AutoPlayTrack 3
                // plays track 3 as soon as the service connects.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // The indicators are refreshed last, because getShuffleMode and getRepeatMode fall
            // back to the playlist and the service that are now in place.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps the old reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Prepares the cache service once it binds and starts a sync of cache flags against the
     * current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // switchCache and mergeAndDelete run before the sync task starts, so the task works on
            // the cache state those calls leave behind.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio600906_cache.dat");
            // A new task is made on every connect because an AsyncTask runs only once. It keeps a
            // direct reference to this activity, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio600906.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingServiceRequest = null;
        }
    };

    /** Returns true if the parent activity is reachable. */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /** The assigned activity class names array. */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns the title used for analytics. */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600906_activity_title);
    }

    /** Sets the content view. */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Called when the activity is starting. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, restores the saved dialog and refresh state, and then chooses how
        // to get the playlist. It leaves a running manager job alone, asks the manager to load or
        // expand expandable resources, or builds a fixed playlist in place.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio600906_activity_title);
        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking the stub's. If inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to the buttons the layout contains; a missing button is
        // skipped without error.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must be in the layout. Unlike the buttons, it is used without a null check
        // here and in several later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read once. Later it supplies the app name used in share text when
        // there is nothing else to share.
        if (themeIndex == -1) {
            themeIndex = AppInfo.getAppNameIndex(this);
        }

        // Restore activity state
        boolean isShowingTrackDialog;

        // Restores the dialog, refresh and title state. A saved in-flight info item also counts as
        // a showing dialog, and that later removes the age limit when the saved playlist is
        // requested.
        if (savedInstanceState != null) {
            isShowingTrackDialog = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackDialog;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            // A saved info item means a lookup was running when the state was saved;
            // onPrepareDialog starts it again from this item.
            if (trackInfoItem != null) {
                isShowingTrackDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // The saved title is shown at once, before any service state is known. The first
            // updatePlayerUi call may then replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            isShowingTrackDialog = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once both the playlist and the service are
            // ready; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Are we loading or expanding in the background?
        boolean playlistInProgress = Audio600906_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistInProgress) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600906_track_types, R.array.Audio600906_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The saved playlist may be up to one day old, except while the info dialog is
                // showing or being restored, when a max age of 0 is sent. Example: a fresh launch
                // sends 86400000 ms.
                long maxAgeMillis = (!showingTrackInfo && !isShowingTrackDialog) ? PLAYLIST_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Resources that cannot be expanded are turned into a playlist right here,
                // synchronously, and shown at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder, source and className must stay in step with expandPlaylist.
                builder.folder = "Audio600906/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio600906_track_files,
                        R.array.Audio600906_track_titles, R.array.Audio600906_track_descriptions,
                        R.array.Audio600906_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // Mark this playlist with the activity class name that generated it
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start computes these flags here; after a restart the values from
                // the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600906_track_types, R.array.Audio600906_track_files);
            }
            // While an expansion is running, the refresh spinner is shown now, or marked as
            // pending until the menu exists.
            if (Audio600906_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is recorded once per creation; no display means the value stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 means the accent is taken from the toolbar theme.
        applyThemeColors(-1);
    }

    /** Apply theme colors to play, pause, etc. */
    private void applyThemeColors(int accent) {
        // An accent of -1 takes the icon color of the toolbar theme; if the theme attribute is
        // missing, the current accentColor stays as it is. Any other value is used as given.
        if (accent == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = accent;
        }
        // secondaryColor starts equal to the accent. It is replaced by the theme's inactive icon
        // color whenever a toolbar theme exists, and it tints the shuffle and repeat icons while
        // their mode is off.
        secondaryColor = accentColor;

        // Adjust the secondary color so it is not the same as the accent color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveIconColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent color. Each
        // view is optional and is skipped if absent.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /** Called when the toolbar color is ready. */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // A swatch of -1 leaves the control bar background unchanged. The accent is applied either
        // way, and an accent of -1 falls back to the theme.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /** Returns the event name used for analytics. */
    private static String getEventName() {
        // Lower-cases a fixed word and appends a suffix, so it returns the same string on every
        // call.
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on every start, so a change made elsewhere takes effect
        // when the screen returns.
        streamMode = PodcastPreferences.getPlayerMode(this);

        // Attach to the Audio service
        if (!serviceBound && !serviceBinding) {
            // Binding happens at most once per start: serviceBinding blocks a second request while
            // one is in flight. The bind creates the service if needed, and the intent carries the
            // start action and player type 0.
            serviceBinding = true;
            Intent intent = new Intent("com.ixviRex.myapp.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Attach to the cache service
        if (!cacheBound) {
            // The cache service is bound whenever its connection has not yet reported in.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop restores. A second
        // start without a stop in between therefore never registers a receiver twice.
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            // AudioServiceReceiver ignores all of them unless the service is playing this
            // activity's playlist.
            IntentFilter filter = new IntentFilter("com.ixviRex.myapp.broadcast.STATE_CHANGED");
            filter.addAction("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixviRex.myapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixviRex.myapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixviRex.myapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixviRex.myapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Manager broadcasts for loaded, not loaded, saved, expanded and error. They use the
            // manager's own action prefix, separate from the player's actions.
            IntentFilter filter = new IntentFilter("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.myapp.Audio600906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the player bar at once. It shows the idle state until the service connects, and
        // onServiceConnected redraws it again.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
        // expansion, a SAVED status starts a load limited to one day, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.refreshAd();

            PlaylistStatus status = Audio600906_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Update the playlist from resources again
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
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
        // The list position, player state and current track are saved on every pause, before the
        // activity can be stopped or destroyed.
        saveListState();
        // Cleared on each pause; only onRetainCustomNonConfigurationInstance sets it.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Activity has become invisible. */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless it is being saved or expanded (expanding saves it at the end)
        if (playlistExpandable && !Audio600906_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled with interrupt before the services are unbound. Its loop
        // checks isCancelled for each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds a completed bind, and one still pending or disconnected.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These two views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Removes the refresh spinner and any pending request for one, since the manager receiver
        // has just been unregistered and can no longer hide it.
        hideRefreshAction();
    }

    /** Activity is about to be destroyed. */
    @Override
    public void onDestroy() {
        // A running info lookup is cancelled with interrupt and its item is dropped. The service
        // reference is released last, after onStop has already unbound the service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; the next pause clears
        // the mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The info item is saved only while a lookup is running; onCreate treats its presence as
        // an open dialog.
        if (trackInfoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view. When the dialog is not
        // showing, no offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Expands the playlist from resources in the playlist manager service. */
    private void expandPlaylist() {
        // Sends the manager a template playlist with this screen's folder, source, modes and class
        // name; no tracks are added here. The manager is asked to fill it from the four resource
        // arrays and save it under the playlist file, and the result arrives as a
        // PLAYLIST_EXPANDED broadcast.
        Intent startIntent = new Intent("com.example.myapp.Audio600906.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600906_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio600906/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Mark this playlist with the activity class name that generated it
        builder.className = getClass().getName();
        // The template goes to the manager through its static setter before the service is
        // started, not inside the intent.
        Audio600906_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set the playlist resource IDs
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600906_track_files);
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600906_track_titles);
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600906_track_descriptions);
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600906_track_types);
        // Set playlist save filename
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Save the playlist after expanding
        startIntent.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(startIntent);
        // The spinner shows now, or is queued until the refresh menu item exists.
        showRefreshAction();
    }

    /** Refreshes the playlist UI with the current playlist. */
    private void refreshPlaylistAdapter() {
        // Shows the current playlist in the list, restores the scroll position, and starts any
        // pending playback once both a playlist and the service exist.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as the click and context menu listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600906));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll the list to the last saved position
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. A service paused on this playlist keeps its track.
                // autoPlayTrack is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The pending-start branch uses the same rule as auto-play, but for track 0. It
                // returns early when nothing is pending and leaves the flag untouched.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /** Starts playing the clicked track. */
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as a no-position value from the list, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Start playing the specified track. */
    private void playTrackAt(int position) {
        // The playlist's current index is set first, even when no service is bound and nothing
        // will play.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is fetched through the adapter, not the playlist. With no item or no service,
        // the only change this method makes is the index set above.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            // The service receives this playlist, its retry count is reset and auto-resume is
            // turned off. A play action carrying the index is then sent as a start command.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // The title view is dropped so the next redraw looks it up again.
            trackTitleView = null;

            // A service reference without a live binding is rebound with the same play intent. The
            // redraw then waits for onServiceConnected instead of running now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // The shuffle and repeat modes are kept in a named preferences file. The list position is
        // kept separately, in the activity's own preferences.
        return getSharedPreferences("com.ixviRex.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Set the repeat mode in the audio service and the playlist, update the indicator and persist it. */
    private void setRepeatMode(Playlist.RepeatMode mode, String messageOrNull) {
        // Updates the service, the playlist, the indicator and the stored preference in that
        // order, and commit writes synchronously. A toast appears only for a non-empty message;
        // the options menu passes null.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageOrNull != null && messageOrNull.length() > 0) {
            showToast(messageOrNull);
        }
    }

    /** Set the shuffle mode in the audio service and the playlist, update the indicator and persist it. */
    private void setShuffleMode(Playlist.ShuffleMode mode, String messageOrNull) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reshuffles the activity playlist; turning it off only changes the
            // stored mode, without restoring any order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled unless hasSameShuffle reports it already has the
            // activity playlist's order. With no activity playlist, it is always reshuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences state = getPrefs();
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (messageOrNull != null && messageOrNull.length() > 0) {
            showToast(messageOrNull);
        }
    }

    /** Returns the saved repeat mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The fallbacks to the playlist, then the service, then OFF
        // apply only when the preferences object is null. Example: with nothing stored, the
        // default name OFF is read back, so a fresh install returns OFF.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /** Returns the saved shuffle mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as for repeat: stored preference first, then playlist, service and
        // SEQUENTIAL. With nothing stored, the default name SEQUENTIAL is read back.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences state = getPrefs();
        // The mode is stored by its enum name, and valueOf throws IllegalArgumentException for a
        // name the enum does not have, so constant names must stay stable.
        return (state != null) ? Playlist.RepeatMode.valueOf(state.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences state = getPrefs();
        return (state != null) ? Playlist.ShuffleMode.valueOf(state.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /** Restores the list scroll position. */
    private void restoreListScroll() {
        // Reads the row saved by saveListState from the activity's own preferences, or 0 when
        // nothing is saved, and scrolls the list to it.
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

        if (state != null) {
            int itemPos = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemPos);
            }
        }
    }

    /** Saves the list scroll position, player state and current track. */
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, using 0 when no row is fully visible. The player
            // state name and current index are saved alongside when a playlist exists.
            int itemPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPos == RecyclerView.NO_POSITION) {
                itemPos = 0;
            }
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

            if (state != null) {
                SharedPreferences.Editor editor = state.edit();

                if (editor != null) {
                    editor.putInt("listIndex", itemPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Creates the activity options menu. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts now that refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater to the base class's three-argument menu method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Prepares the activity options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleGroup = menu.findItem(R.id.shuffle_mode);

        if (shuffleGroup != null) {
            SubMenu submenu = shuffleGroup.getSubMenu();

            if (submenu != null) {
                // Checks the submenu item that matches the current shuffle mode; any mode other
                // than SEQUENTIAL checks the on item.
                MenuItem item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatGroup = menu.findItem(R.id.repeat_mode);

        if (repeatGroup != null) {
            SubMenu submenu = repeatGroup.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat defaults to the off item. ONE_TRACK and ALL_TRACKS select their own
                // items, and any other mode keeps off.
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Called when an item in the options menu has been clicked. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;

        switch (item.getItemId()) {
            // This item only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise they are not handled
                // here and go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";

                // With an active service, the share text uses the now-playing text unless it is
                // the no-track string, plus the URL of a remote item. Example: now-playing text
                // Live Set on a remote item gives the listening-to line for Live Set, a space,
                // then its URL.
                if ((audioService != null) && audioService.isActive()) {
                    // Share the track title and URL
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If nothing was found to share, the text names the app in the listening-to line
                // instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                isHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Shuffle items leave isHandled false, so the base class also receives them after
                // the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop action is sent as a start command. The item counts as handled even when
                // no service is bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    /** Returns true if the audio service is playing this activity's playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // Compares with Playlist.matches against the service's playlist, which may be null; with
        // no service or no playlist the answer is false.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /** Called when the context menu of a track is being built. */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the track position as its item id and the command as its group id, and
        // onContextItemSelected switches on the group. Example: share on row 4 is added as group
        // 4, item 4.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Groups 1-3: ringtone, notification and alarm sound; group 4: share
            if (ringtoneEnabled && hasTelephony()) {
                // The ringtone entry is offered only when hasTelephony reports a phone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download commands for tracks the cache can hold, then the player commands
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                // Download commands 11, 12, 13 and 19 appear only for cacheable tracks that are
                // not live streams.
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // A row is current only when the service is playing this playlist and the row is its
            // current index. A paused current row offers resume (15) instead of play (14), and
            // every current row also gets pause, stop and restart.
            boolean isCurrent = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
            if (isCurrent && audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrent) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    /** Called when a context menu item is clicked. */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 cannot be a track position, so the item goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show the track info
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    // Only the item is recorded here and the progress dialog is shown.
                    // onPrepareDialog then starts the lookup from trackInfoItem.
                    trackInfoItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Set the selected track as the ringtone
                if (ringtoneEnabled) {
                    // The sound commands first need system write-settings access. When it is held,
                    // the storage permission step follows. Otherwise the settings screen is
                    // offered and the request stays pending until onActivityResult.
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(1, itemId);
                        break;
                    }
                    requestSettingsPermission(1, itemId);
                }
                break;
            case 2:
                // Set the selected track as the notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(2, itemId);
                        break;
                    }
                    requestSettingsPermission(2, itemId);
                }
                break;
            case 3:
                // Set the selected track as the alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(3, itemId);
                        break;
                    }
                    requestSettingsPermission(3, itemId);
                }
                break;
            case 4: {
                // Share the selected track
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            String shareText = buildShareText(selectedItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 11: {
                // Download the selected track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    // Only cacheable, non-live tracks are downloaded.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // For download-and-play, a play intent for this track is wrapped in a
                        // pending intent and given to the download, so it can start playback when
                        // the download completes. The intent also carries the playlist id, the
                        // manager prefix, the title and a second pending intent that reloads the
                        // saved playlist.
                        int requestCode = NotificationIds.nextId();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.ixviRex.myapp.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio600906_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixviRex.myapp.extra.TITLE", trackTitle);
                        }
                        // Lets the service reload the full playlist
                        Intent loadPlaylistIntent = Audio600906_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Each pending intent gets a fresh request code, so the two do not replace
                        // each other or any earlier ones.
                        playIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0));
                        PendingIntent onCompletePendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (onCompletePendingIntent != null) {
                            // With the cache service bound, the download goes through it directly.
                            // Otherwise an intent to the cache service carries the URL, the
                            // autoplay flag and the completion intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.url, false, true, onCompletePendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.myapp.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", onCompletePendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download the selected track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.url);
                        } else {
                            Intent downloadIntent = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.myapp.extra.FROM_URI", selectedItem.url);
                            downloadIntent.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel downloading the selected track
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; unlike download and delete, there
                    // is no intent fallback.
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            // Play and resume share one path: playTrackAt hands the playlist to the service again
            // and resends the track index.
            case 14:
            case 15: {
                // Play the selected track
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service plays this playlist and the item is the
            // current track, the one the index-less intents act on.
            case 16: {
                // Pause the selected track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop the selected track
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // The service is seeked to 0 only when it plays this playlist and the item is the
            // current track. The stored cache progress is reset whenever the cache service is
            // present. The list is redrawn only if one of these happened.
            case 18: {
                // Reset the position of the selected track to the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file of the selected track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);

                    if (selectedItem != null) {
                        // Deletion goes through the bound cache service, or through a delete
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.example.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.myapp.extra.FROM_URI", selectedItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled in the switch returns true, even when a guard skipped the action.
        return true;
    }

    /** Requests the storage permission if needed, then sets the track as the given sound type. */
    private void requestWriteAndSetSound(int soundType, int trackIndex) {
        // The pending fields are stored first, so the permission result and the dialog callbacks
        // know which sound and which track to apply.
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the permission request is made only after the user
            // confirms; declining or cancelling clears the pending request. The request code is
            // the sound type 1, 2 or 3, which onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio600906.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Permission has already been granted
        switch (soundType) {
            // With permission already held, the sound is set at once and the pending fields are
            // reset. Example: sound type 2 maps to TYPE_NOTIFICATION.
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel both go to the same listener, which tells them apart by its which
        // argument. Back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types. The sound is set only when the first result is
        // granted, and the pending fields are cleared whatever the outcome. Other codes go to the
        // base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /** Asks the user to grant the permission to modify system settings. */
    private void requestSettingsPermission(int soundType, int trackIndex) {
        pendingRequestCode = soundType;
        pendingTrackIndex = trackIndex;

        // OK opens the platform screen for this package's write-settings access. The result comes
        // back to onActivityResult under REQUEST_SYSTEM_SETTINGS, where the pending request is
        // retried.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Launch the system settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        return;
                    }
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API level 23 write-settings access needs no runtime grant, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Fills in the track info and shows the track info dialog. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clears the running task and item at once, then posts the UI work to the handler: remove
        // the progress dialog, fill the fields and show the info dialog.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null or empty result shows only the track title and description; the
                    // stream status section is emptied so it hides.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Display track info and shoutcast metadata
                        if (result.getTitle().length() > 0) {
                            // Example: item title Song with stream title Live gives Song, an empty
                            // line, then Live.
                            trackInfoTitle = item.title + newLine + newLine + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Display track info only
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item. The scroll offset goes back to
                    // the top for each new lookup.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /** Returns true if the URL differs from the last one with a bad HTML response. */
    private boolean hasNewBadHtml(String url) {
        // A null URL returns false, which makes the live-stream path skip the lookup and show the
        // playlist details only.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancel clear showingTrackInfo, so a later
                                // restart does not restore the dialog.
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog. The next time it is shown it is built fresh, and onPrepareDialog runs
                // again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kill the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section (title, artist, album, year, stream status and description) shows its
            // heading, divider and text only when its text is non-empty. An empty title shows a
            // placeholder instead of being hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleText.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts here because onPrepareDialog runs every time the progress dialog
            // is shown; trackInfoItem names the track to look up.
            final AudioItem loadItem = trackInfoItem;
            if (loadItem != null) {
                // Live streams query stream metadata unless this URL already failed. Assets read a
                // file descriptor from the packaged assets, and any other item uses the remote
                // info task.
                if (loadItem.type.isLiveStream()) {
                    // Get the metadata of the live stream
                    if (hasNewBadHtml(loadItem.url)) {
                        trackInfoItem = loadItem;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new OnTrackInfoAvailableListener() {
                            @Override
                            public void onTrackInfoAvailable(LoadResult result) {
                                showTrackInfo(loadItem, result);
                            }

                            // A stream whose info could not be read is not asked again.
                            @Override
                            public void onTrackInfo(LoadResult result, String message) {
                                lastBadHtml = loadItem.url;
                                showTrackInfo(loadItem, LoadResult.empty());
                            }
                        });
                        trackInfoTask = task;
                        task.execute(loadItem.url);
                        return;
                    }
                    // A stream whose lookup failed before shows only its playlist details, with an
                    // empty result.
                    showTrackInfo(loadItem, LoadResult.empty());
                    return;
                }
                trackInfoItem = loadItem;
                OnTrackInfoAvailableListener listener = new OnTrackInfoAvailableListener() {
                    @Override
                    public void onTrackInfoAvailable(LoadResult result) {
                        showTrackInfo(loadItem, result);
                    }
                };
                if (loadItem.isAsset()) {
                    // Read the info from the asset file
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = loadItem.url;
                        String folder = playlist.folder;
                        // Example: folder Audio600906/playlist_2 and url track.mp3 open
                        // Audio600906/playlist_2/track.mp3. A null or empty folder opens the url
                        // as it is.
                        String assetFilename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(assetFilename));
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup is dropped and only the
                        // progress dialog is removed; no info dialog appears.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Read the info from the remote file
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(loadItem.url);
                return;
            }
            // Dismiss the progress indicator
            if (handler != null) {
                // With no item to look up, the progress dialog is removed through the handler,
                // after preparing has finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if access is now granted, a still-pending request
        // is replayed from the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Retry setting the sound
                    requestWriteAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports no
        // phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Sets the specified track as the specified sound type. */
    private void setTrackAsSound(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones. Each failure shows its own toast. The sound itself is set
        // by a separate service that receives the item, the playlist folder and the sound type.
        if (isExternalStorageWritable()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams cannot be set as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Do not allow a ringtone to be set on a device without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int type) {
        // Only the three ringtone manager types are accepted and any other value throws. Callers
        // pass only these, including when building error toasts.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** Checks if external storage is mounted. */
    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Builds the share text for a track: title, details in parentheses and URL. */
    private String buildShareText(AudioItem audioItem) {
        // Example: title Song, no artist, album Best and year 1999 give Song (Best, 1999), and a
        // remote item adds a space and its URL. An item with no title falls back to its URL alone,
        // and a null item gives empty text inside the listening-to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a remote item always gets a space
                // before its URL.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands the service this playlist and resends its current index, or 0 when there
            // is no playlist. Unlike playTrackAt, it leaves auto-resume as it is.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this playlist.
                // Otherwise they just move the playlist's selection and redraw the list, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Move the selection to the previous track
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Move the selection to the next track
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast naming the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void showRefreshAction() {
        // If the refresh item exists, the spinner layout is placed in it now. Otherwise
        // startProgressPending asks onCreateOptionsMenu to do it once the item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
            return;
        }
        startProgressPending = true;
    }

    private void hideRefreshAction() {
        // Removes the spinner view and cancels any pending request for one.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }

    /** Updates the seek bar, times, track title and play/pause buttons from the audio service. */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With the service on this playlist, the bar is enabled. An active service sets its
            // range, position, times and title, and a playing one starts the one-second updater.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isActive()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when there is no title view
                    // yet, no status text, or the no-track text. Any other text, such as an error
                    // message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1) {
                        setTotalTime(TimeFormat.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // In every other case the bar returns to idle: disabled at 0, both times at 0:00, the
            // no-track title, blinking stopped and the list redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetProgressBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an
        // expansion; the max age limits how old the saved file may be.
        Intent intent = new Intent("com.example.myapp.Audio600906.PlaylistManager.action.LOAD", null, this, Audio600906_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Asks the playlist manager to save the current playlist. */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.myapp.Audio600906.PlaylistManager.action.SAVE", null, this, Audio600906_PlaylistManager.class);
        intent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist goes through the manager's static holder rather than the intent, and is set
        // before the save request starts.
        Audio600906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Shows the pause button while playing our playlist, else the play button. */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing and while the service
        // is on this playlist. Example: while another screen's playlist plays, this screen still
        // shows play.
        boolean isVisible = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints the current image with the accent. The other branches also
            // reset the image and use the secondary color.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK uses the repeat-one image. ALL_TRACKS and OFF share the plain image and
            // differ only in color: accent when on, secondary when off.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String messageText) {
        if ((messageText != null) && (messageText.length() > 0)) {
            // One toast is reused, so a new message replaces the text on screen instead of waiting
            // behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // Both time labels are looked up on first use and then kept; a missing view is skipped.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and later checks
        // see the intended text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /** Stops blinking the progress indicator. */
    private void resetProgressBlink() {
        // Stops the blinker and makes the time visible again, since a stop between ticks could
        // otherwise leave the label hidden.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /** Returns true if the cached file of the source URI exists. */
    private boolean isCachedFilePresent(String url) {
        // A null or empty URI, or no cache service, counts as absent.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getLocalPath(url)).exists();
    }

    /** Hands the new playlist to the audio service, keeping the service's current track if it plays the same playlist. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the new playlist to the service. If the service is playing a matching copy, the
        // new playlist first takes over the service's current track, and it always takes over the
        // service's player state.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service already holds this very playlist object, the index is already
                // shared and the search is skipped.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different service playlist that does not match leaves the service
                    // untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is used when it points at the item actually playing.
                    // Otherwise the playing item is searched in the new playlist by identity, then
                    // by URL. Example: the service is at 2 but playing another item, and that
                    // item's URL is found at 5, so the new playlist moves to 5.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(playingItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUrl(playingItem.url);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Keep the player state so loading a playlist does not reset it
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, a matching one or this one; its retry
            // count is reset each time.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the sound service's result broadcasts; both outcomes are accepted without any UI
     * change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Sound set; nothing to do
            } else if ("com.ixviRex.myapp.SetRingtoneService.ERROR".equals(action)) {
                // Sound not set; nothing to do
            }
        }
    }

    /**
     * Takes over playlists that the manager has finished loading or expanding, and asks for an
     * expansion when there is nothing to load.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is idle or on our playlist is decided before the swap,
                // against the old playlist. With no bound service the flag is false.
                boolean isAudioServiceInactiveOrOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                // The current modes are read before the swap and copied onto the new playlist, so
                // a loaded playlist keeps the user's shuffle and repeat.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio600906_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back to the file at once.
                    savePlaylist();
                    // A service that was idle or on the old playlist is handed the new one again
                    // after syncServicePlaylist, with its retry count reset.
                    if (isAudioServiceInactiveOrOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A service paused on this playlist starts the blinking time, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it from resources
                expandPlaylist();
            } else if ("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without saving, since the expansion request already
                // asked the manager to save. The player bar is not redrawn here.
                boolean isAudioServiceInactiveOrOurPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio600906_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isAudioServiceInactiveOrOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.example.myapp.Audio600906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.example.myapp.Audio600906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf needs the status extra to be a PlaylistStatus name. Only an
                    // expanding error needs handling here, and it hides the spinner; save and load
                    // errors are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Handles broadcasts from {@link AudioService}. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // All player broadcasts are ignored while the service is playing another screen's
            // playlist or is not bound.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixviRex.myapp.broadcast.STATE_CHANGED".equals(action)) {
                // Player state changed: Stopped, Preparing, Playing, Paused
                String stateString = intent.getStringExtra("com.ixviRex.myapp.extra.STATE");
                intent.getIntExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);

                // valueOf needs the state extra to be a PlayerState name; a missing or unknown
                // value throws.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // Preparing already shows pause, shows the new title and resets the time to
                    // 0:00, before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar, shows play and clears the title to empty unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetProgressBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redraws from the service, which also starts the one-second updater,
                    // and stops any blink.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list rows, so per-row play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixviRex.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                // Now playing track position changed
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixviRex.myapp.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.ixviRex.myapp.extra.NOW_PLAYING_TEXT");

                // While the service is stopped, new text becomes an empty title unless the title
                // shows the no-track string. Empty or missing text shows no-track.
                if ((playingText != null) && (playingText.length() != 0)) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                } else {
                    playingText = getString(R.string.no_track);
                }

                setTrackTitle(playingText);
            } else if ("com.ixviRex.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixviRex.myapp.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message is ignored.
                String error = intent.getStringExtra("com.ixviRex.myapp.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /** Brings the cache status of the playlist tracks in line with the cached files and the player state. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute. The task reads this activity's playlist and services
         * on the background thread.
         */
        Audio600906 activity;

        @Override
        protected final void onPostExecute(Object param) {
            // Redraws the list only when the scan changed something and the task was not
            // cancelled.
            Boolean result = (Boolean) param;
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks each track of the activity playlist. It matches cached flags and downloaded
            // statuses to the file on disk, resumes queued downloads when auto-caching is on, and,
            // with the player bound, sets the current track to playing, streaming or paused and
            // stops stale playing marks on others.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoCachingEnabled = CachePrefs.isAutoCachingEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // With another playlist in the service, an empty item is used for comparison,
                    // so no row counts as the current track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early when cancelled; changes already made still count.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean matchesCurrentTrack = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                // A cached entry loses its flag when sync is off or its file is
                                // gone. A downloaded entry gains the flag when both hold, and
                                // otherwise drops to NONE.
                                if (cache.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(url))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cache.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(url)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cache.status;
                                // Queued downloads resume only with auto-caching on, and only for
                                // cacheable tracks that are not live streams. Rows marked playing
                                // or streaming that are not the service's current track are set to
                                // STOPPED.
                                if (autoCachingEnabled && status == CacheItem.CacheItemStatus.QUEUED) {
                                    // Resume the queued download
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!isSamePlaylist || !matchesCurrentTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the player: streaming or playing
                            // while it plays, paused while paused. Any other state leaves it as it
                            // is and skips the changed mark.
                            if (isSamePlaylist && matchesCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only flags are reconciled. A cached entry is skipped
                    // when caching is on and its file exists, and otherwise loses its flag; a
                    // downloaded entry gains the flag or drops to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                if (cache.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else {
                                    if (cache.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(url)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean result is passed to onPostExecute, which redraws the list only when it
            // is true.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
