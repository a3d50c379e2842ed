/*
 * Runs one audio list screen. It builds or loads the track playlist, binds to AudioService for
 * playback and to AudioCacheService for downloads, and keeps the controls, list rows and menus in
 * step with local broadcasts from those services and from Audio598130_PlaylistManager. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so
 * service-driven updates arrive only between those two calls. The playlist field is the shared
 * state: the service connection, PlaylistManagerReceiver and the mode setters replace or edit it,
 * and isPlayingPlaylist compares it with the service's list to decide whether controls drive the
 * service or only the local list. Ringtone actions pass through a chain of permission steps held
 * in pendingPermissionType and pendingPermissionTrack, and track info passes from dialog 3 through
 * a background task to dialog 2.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import java.io.File;
import java.io.IOException;

/** The fourth audio screen: Audio600905's player with its own track list, playlist manager and files. */
public class Audio598130 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener, TrackListAdapter.OnTrackContextMenuListener {
    /**
     * Static and shared by every instance; it holds no state of its own, so sharing it is
     * harmless.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Cached view lookups. Each setter fills its field on first use, and onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView trackTitleView = null;
    private SeekBar seekBar = null;
    private TextView totalTimeView = null;
    private TextView currentTimeView = null;
    private ImageButton pauseButton = null;
    private ImageButton playButton = null;
    /**
     * Set in onCreate and read by many methods afterwards through getAdapter, so audio_main must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Held only when needRefreshAction was true when the menu was built. The spinner methods swap
     * its action view, and both tolerate null.
     */
    private MenuItem refreshMenuItem = null;
    /**
     * The local playlist. The service connection and PlaylistManagerReceiver replace it as a
     * whole, while the mode setters and playTrack change its fields in place.
     */
    private Playlist playlist = null;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    /**
     * The last swatch passed to onToolbarSwatchReady other than -1.
     */
    private int swatchColor;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next, the time texts and the title. applyThemeColors replaces
     * it, and the shuffle and repeat icons use it to mark an active mode.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. It equals toolbarColor unless
     * a toolbar theme exists.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * -1 until onCreate fills it from AppInfo.getAppNameIndex. It is then passed to
     * AppInfo.getAppName whenever share text needs the app's name.
     */
    int appNameIndex = -1;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share action. All are true here, and no method
     * in this class assigns them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True when the track arrays need the playlist manager to expand them. It is saved in the
     * bundle, and it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved in the bundle so a
     * recreated screen keeps the same menu.
     */
    private boolean needRefreshAction = false;
    /**
     * A spinner request made while refreshMenuItem was still null. onCreateOptionsMenu fulfils it
     * once the menu exists.
     */
    private boolean startProgressWhenReady = false;
    /**
     * The visibility the next blink tick applies. It alternates on every tick, so the time shows
     * on every other tick.
     */
    private boolean blinkOn = false;
    /**
     * While paused, each tick flips the current time between VISIBLE and INVISIBLE.
     * INVISIBLE keeps its layout space, so the controls do not shift.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio598130.this.currentTimeView != null) {
                if (Audio598130.this.blinkOn) {
                    Audio598130.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio598130.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio598130.this.blinkOn = !Audio598130.this.blinkOn;
            }
        }
    });
    /**
     * The last text passed to setTrackTitle, including the no-track placeholder and error
     * messages. It is saved under StatusText, and updateControls compares it with the placeholder.
     */
    private String statusText = null;
    /**
     * Created with the activity on the main thread, so every runnable posted to it runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onServiceConnected and cleared only in onDestroy. onStop unbinds but leaves the
     * reference in place.
     */
    private AudioService audioService = null;
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once bindService completes. Until then audioService is null, and updateControls
        // shows the stopped state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() may return null, which is why
            // the code below checks audioService again before using it.
            Audio598130.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is not reset here; it stays true until onStop clears both flags
            // together.
            Audio598130.this.serviceBound = true;
            // Runs before the playlist handoff below, so the controls first show whatever the
            // service already plays.
            Audio598130.this.updateControls();
            if (Audio598130.this.audioService != null && Audio598130.this.isPlayingPlaylist()) {
                AudioService.PlayerState state = Audio598130.this.audioService.getState();
                // A service already paused on this list starts the blinking time display again,
                // just as a Paused broadcast would.
                if (state == AudioService.PlayerState.Paused && Audio598130.this.blinkTimer != null) {
                    Audio598130.this.blinkTimer.start();
                }
            }
            // Nothing is handed over until the local list exists. A manager load that finishes
            // later reaches the service through PlaylistManagerReceiver instead.
            if (Audio598130.this.playlist != null && Audio598130.this.audioService != null) {
                Playlist servicePlaylist = Audio598130.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this activity's list and
                // starts it without auto-resume.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio598130.this.audioService.setPlaylist(Audio598130.this.playlist);
                    Audio598130.this.audioService.retryCount = 0;
                    Audio598130.this.audioService.setAutoResume(false);
                } else if (Audio598130.this.playlist.matches(servicePlaylist)) {
                    // matches treats two objects as the same playlist. The service's object is
                    // adopted here, so from now on the activity and the service edit one list.
                    Audio598130.this.playlist = servicePlaylist;
                    Audio598130.this.audioService.retryCount = 0;
                    Audio598130.this.audioService.setAutoResume(false);
                    // The adapter is pointed at the service's object too, so the rows read the
                    // same list the service advances.
                    TrackListAdapter adapter = (TrackListAdapter) Audio598130.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An AutoPlayTrack request takes priority over a pending playlist load, which
                // would start at track 0. Each request is cleared once used.
                if (Audio598130.this.autoPlayTrack >= 0) {
                    Audio598130.this.playTrack(Audio598130.this.autoPlayTrack);
                    Audio598130.this.autoPlayTrack = -1;
                    Audio598130.this.pendingPlaylistLoad = false;
                } else if (Audio598130.this.pendingPlaylistLoad) {
                    Audio598130.this.playTrack(0);
                    Audio598130.this.pendingPlaylistLoad = false;
                }
            }
            // Icons are refreshed last because the mode resolvers may fall back to the playlist or
            // the service, and both may have just changed.
            Audio598130.this.updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            Audio598130.this.serviceBound = false;
        }
    };
    /**
     * The item whose info dialog 3 is fetching. It is saved under GettingTrackInfo, so a recreated
     * activity restarts the fetch when the framework prepares that dialog again.
     */
    AudioItem pendingItem = null;
    /**
     * Vertical scroll of the info dialog's text. onSaveInstanceState captures it, and a post in
     * onPrepareDialog applies it again.
     */
    int trackInfoScrollY = 0;
    /**
     * -1 in these two fields means no permission request is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * The running info task. Dialog 3's cancel listener and onDestroy cancel it, and showTrackInfo
     * clears it once a result arrives.
     */
    TrackInfoTask currentInfoTask = null;
    /**
     * The last stream URI whose info lookup failed. isNewHtml compares against it, and it is saved
     * under "LastBad7Html".
     */
    volatile String lastBadHtml = null;
    /**
     * Texts for the sections of dialog 2. showTrackInfo fills them and the bundle saves them, and
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and its cancel listener clear
     * it.
     */
    boolean showingTrackInfo = false;
    /**
     * The view inflated for dialog 2. It is kept so onPrepareDialog and onSaveInstanceState can
     * reach its children.
     */
    private View trackInfoView = null;
    /**
     * The display rotation recorded in onCreate, or -1 when no display was available.
     */
    private int lastRotation = -1;
    /**
     * True between the cache connection callback and onStop, or until the service disconnects.
     */
    private boolean cacheBound = false;
    private AudioCacheService audioCacheService = null;
    private CacheStateUpdater cacheTask = null;
    /**
     * On connect, the cache service gets two file names: "audio_cache.dat", shared, and
     * "Audio598130_cache.dat", specific to this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio598130.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio598130.this.cacheBound = true;
            Audio598130.this.audioCacheService.switchCache("audio_cache.dat");
            Audio598130.this.audioCacheService.mergeAndDelete("Audio598130_cache.dat");
            // A new CacheStateUpdater is created for each connection and cancelled by onStop. Its
            // activity field must be set before execute, because doInBackground reads the
            // activity's fields.
            Audio598130.this.cacheTask = new CacheStateUpdater();
            Audio598130.this.cacheTask.activity = Audio598130.this;
            Audio598130.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio598130.this.cacheBound = false;
            // The pending cache request is dropped along with the binding.
            Audio598130.this.pendingServiceRequest = null;
        }
    };
    /**
     * Obtained in onCreate. The same instance registers the three receivers in onStart and
     * unregisters them in onStop.
     */
    private LocalBroadcastManager localBroadcastManager = null;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingServiceRequest = null;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. A non-null field therefore means the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0, unless the
     * service is already busy with this list.
     */
    private boolean pendingPlaylistLoad = false;
    /**
     * -1 means no track was requested through the "AutoPlayTrack" extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Moves the seek bar and time label once a second, and reposts itself only while the service
     * is playing. A position of -1 is passed to the bar, which clamps it to 0, and the label shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio598130.this.audioService != null && Audio598130.this.seekBar != null) {
                int currentPosition = Audio598130.this.audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    Audio598130.this.seekBar.setProgress(currentPosition);
                    Audio598130.this.setCurrentTime(TimeFormat.format(currentPosition));
                } else {
                    Audio598130.this.seekBar.setProgress(currentPosition);
                    Audio598130.this.setCurrentTime("0:00");
                }
                // While paused or stopped, the chain ends here. updateControls starts it again
                // when it finds the service playing.
                if (Audio598130.this.audioService.isPlaying()) {
                    // Once onStop has cleared seekBar, the next run sees null and the chain ends
                    // without posting again.
                    Audio598130.this.seekBar.postDelayed(Audio598130.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Reachable when the first class in activity_000_classes resolves to an activity declared
        // for this app.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The window keeps the theme's colours, and only the music controls are recoloured.
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Always on. The base onCreate installs R.id.toolbar, and setToolbarTitle then writes to
        // that action bar.
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio598130_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The resource array is read fresh on every call, and ParentChecker uses only its first
        // entry.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this before it looks up the toolbar, so audio_main must contain
        // R.id.toolbar.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Whether dialog 2 was open before recreation. It shortens the maximum age of the playlist
        // load below.
        boolean restoreShowingInfo;
        // The base class inflates audio_main and installs the toolbar here, so every findViewById
        // below searches the inflated layout.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Runs after super.onCreate, so the action bar already exists and receives the title.
        setToolbarTitle(R.string.Audio598130_activity_title);
        // The controls come from a stub. After inflate the stub leaves the hierarchy and
        // music_controls takes its place.
        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsMusicControls != null) {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            vsMusicControls.setInflatedId(View.NO_ID);
            View inflatedMusicControls = vsMusicControls.inflate();
            if (inflatedMusicControls == null) {
                vsMusicControls.setVisibility(View.GONE);
            }
        }
        // On a fresh instance the fields are still null. The null checks let this method and
        // setPlayButtons share one lookup.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            // Every control button routes to this activity's onClick, which dispatches on the view
            // id.
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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
        // setHasFixedSize tells RecyclerView that changes to the items never change its own size,
        // so it can skip a layout request when the data changes.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the app name index as not yet loaded.
        if (this.appNameIndex == -1) {
            this.appNameIndex = AppInfo.getAppNameIndex(this);
        }
        boolean restoreGetTrackInfoItem = false;
        // These keys must match the ones written in onSaveInstanceState, including the spelling
        // "LastBad7Html".
        if (savedInstanceState != null) {
            // Dialogs opened with showDialog are recreated by the framework after onCreate through
            // onCreateDialog and onPrepareDialog. Those methods read the fields restored here.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreShowingInfo = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem means dialog 3 was fetching. Re-preparing that dialog starts
            // the fetch again.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoreGetTrackInfoItem = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before the service connects and updateControls
            // redraws it.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreShowingInfo = false;
        }
        Intent intentStart = getIntent();
        if (intentStart != null) {
            // A value of 0 or more asks for that track to start once. Whichever comes first, the
            // service connection or refreshPlaylistView, takes the request and clears it.
            this.autoPlayTrack = intentStart.getIntExtra("AutoPlayTrack", -1);
            intentStart.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistLoad = false;
        // While the playlist manager is already loading or expanding, no new request is started.
        // Its result arrives through PlaylistManagerReceiver.
        if (!Audio598130_PlaylistManager.isLoadingOrExpanding(this)) {
            // The track types and files decide whether the list needs the manager or can be built
            // right here.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598130_track_types, R.array.Audio598130_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day is sent as the maximum age. 0 is sent when a track
                // info dialog or request is being restored.
                scheduleLoadPlaylist(restoreShowingInfo || restoreGetTrackInfoItem ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable lists are built right here from the resource arrays. Repeat and
                // shuffle modes come from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is prefixed to asset URIs when dialog 3 opens an asset, and it is
                // sent to SetRingtoneService with the item.
                builder.folder = "Audio598130/playlist_1";
                // addTracks reads the four resource arrays and returns the builder on which the
                // remaining settings are made.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio598130_track_files, R.array.Audio598130_track_titles, R.array.Audio598130_track_descriptions, R.array.Audio598130_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.className = getClass().getName();
                // The list exists before the service connects, so onServiceConnected can hand it
                // over.
                this.playlist = trackBuilder.build();
                // refreshPlaylistView also restores the saved scroll position. With audioService
                // still null, it starts no playback.
                refreshPlaylistView();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction come from the bundle. Only a
            // fresh start recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio598130_track_types, R.array.Audio598130_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // On a fresh instance refreshMenuItem is still null, so this only records
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio598130_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The ad is requested here and again in onDelayedAdLoad, which the base posts from
        // onPostCreate.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // A null display is tolerated, and lastRotation then stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the player controls. -1 means "use the toolbar theme". Because -1 is also opaque white
     * (0xFFFFFFFF), white cannot be passed explicitly. With no toolbar theme attribute,
     * toolbarColor keeps its previous value.
     */
    private void applyThemeColors(int defaultToolbarColor) {
        if (defaultToolbarColor == -1) {
            // resolveResourceId returns 0 when the current theme does not define toolbar_theme.
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // The icon colour is derived from the toolbar theme's primary colour by
                // ThemeUtils.getReadableColor.
                int primaryReadable = ThemeUtils.getThemePrimaryColor(this, toolbarThemeId);
                this.toolbarColor = ThemeUtils.getReadableColor(primaryReadable);
            }
        } else {
            this.toolbarColor = defaultToolbarColor;
        }
        // Shuffle and repeat use this accent colour. It equals toolbarColor unless a toolbar theme
        // exists, in which case it is muted against that theme's primary colour.
        this.toolbarAccentColor = this.toolbarColor;
        // The toolbar theme is looked up again because the explicit-colour branch above skips the
        // first lookup, and the muted accent needs the theme in both cases.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int toolbarThemeColor = ThemeUtils.getThemePrimaryColor(this, toolbarThemeId);
            this.toolbarAccentColor = ThemeUtils.getMutedColor(toolbarThemeColor, this.toolbarColor);
        }
        // SRC_IN keeps each icon's shape from its alpha and replaces its colour, so the drawables'
        // own colours do not matter.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // Text views are recoloured with setTextColor rather than a filter.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.toolbarColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the accent tint. updateShuffleIcon and updateRepeatIcon
        // switch them to toolbarColor when their mode is on.
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.toolbarColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 leaves the background unchanged. An accentColor of -1 falls back to the
        // theme colours.
        if (swatch != -1) {
            this.swatchColor = swatch;
            // The cast requires the root of music_controls to be a LinearLayout whenever a view
            // with this id exists.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        // The base class always passes -1, so this applies the toolbar theme's colours after the
        // swatch.
        applyThemeColors(accentColor);
    }

    private static String getEventPrefix() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a change made elsewhere applies when the screen comes back.
        this.playerType = PodcastPreferences.getPlayerMode(this);
        // The two flags keep repeated starts from binding twice. With
        // Context.BIND_AUTO_CREATE the service is created if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Player type 0 is the same value the play intents below carry.
            Intent svcIntent = new Intent("com.ixviRex.myapp.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in the connection callback, which also starts the cache
        // reconciliation task.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers go through LocalBroadcastManager, so only broadcasts sent through it inside
        // this process reach them. Each is registered once per start and removed in onStop.
        if (this.audioServiceReceiver == null) {
            // One receiver takes all five service actions and dispatches on the action string.
            IntentFilter fltService = new IntentFilter("com.ixviRex.myapp.broadcast.STATE_CHANGED");
            fltService.addAction("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            fltService.addAction("com.ixviRex.myapp.broadcast.POSITION_CHANGED");
            fltService.addAction("com.ixviRex.myapp.broadcast.TRACK_CHANGED");
            fltService.addAction("com.ixviRex.myapp.broadcast.ERROR");
            // A filter with a category still matches intents that carry no category, so senders
            // need not add DEFAULT.
            fltService.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, fltService);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter fltRingtone = new IntentFilter("com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET");
            fltRingtone.addAction("com.ixviRex.myapp.SetRingtoneService.ERROR");
            fltRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, fltRingtone);
            }
        }
        if (this.playlistManagerReceiver == null) {
            // The playlist manager's actions use their own prefix. These strings must equal the
            // ones the manager broadcasts, or the receiver never fires.
            IntentFilter fltPlaylistManager = new IntentFilter("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            fltPlaylistManager.addAction("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            fltPlaylistManager.addAction("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            fltPlaylistManager.addAction("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            fltPlaylistManager.addAction("com.example.myapp.Audio598130.PlaylistManager.broadcast.ERROR");
            fltPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, fltPlaylistManager);
            }
        }
        // Draws the controls once now. onServiceConnected draws them again when the binding
        // completes.
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are resynced on return. EXPANDED status runs the expansion
        // again, and SAVED reloads the file with a 24-hour maximum age.
        if (this.playlistExpandable) {
            // The ad is refreshed only on this path, that is, only for expandable lists.
            AdHelper.refreshAd();
            PlaylistStatus status = Audio598130_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                scheduleLoadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // The first fully visible row and the playlist's index and player state go to this
        // activity's preferences before the screen is hidden.
        saveListPosition();
        // configChanging is true only from onRetainCustomNonConfigurationInstance until the next
        // onPause.
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The base's empty hook runs first, then the content ad is loaded into its container.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, so two writes of the
        // same file are not started.
        if (this.playlistExpandable && !Audio598130_PlaylistManager.isSavingOrExpanding(this)) {
            // The save hands the manager this.playlist as it stands at stop, including any mode
            // changes made on this screen.
            savePlaylist();
        }
        // The task also checks isCancelled between playlist items, so it stops early.
        if (this.cacheTask != null) {
            // cancel(true) also interrupts the background thread if the task is running.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding does not stop playback that was started with startService. A bind that has
        // not connected yet is unbound too. The flags are reset so the next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            // A binding still in progress is unbound too, so no connection callback arrives after
            // the screen has stopped.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cleared so that updateControls and setTrackTitle look these views up again after a
        // restart.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner belongs to an expansion whose result can no longer arrive, because
        // PlaylistManagerReceiver was unregistered above.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Stops a running track info fetch before the activity goes away.
        if (this.currentInfoTask != null) {
            this.currentInfoTask.cancel(true);
            this.currentInfoTask = null;
        }
        this.pendingItem = null;
        // The service reference is dropped only here, not in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The framework calls this only when the activity is destroyed for a configuration change,
        // between onStop and onDestroy.
        this.configChanging = true;
        // Nothing extra is retained; setting the flag is the only effect.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            // Written only while a fetch is pending, so the key is absent and restores as null
            // otherwise.
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // May be null, and it then restores as null.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read only while the dialog is shown. Otherwise the key is absent
        // and restores as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Saving the deferred spinner lets the recreated activity's onCreateOptionsMenu start it.
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it as
     * Audio598130_playlist.json. The track-less playlist built first carries id, source, modes and
     * owner, and is placed in the manager's static current playlist before the service is started.
     */
    private void expandPlaylist() {
        // The application context is used, so the intent holds no reference to this activity.
        Intent svcIntent = new Intent("com.example.myapp.Audio598130.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio598130_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio598130/playlist_1";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        Audio598130_PlaylistManager.setCurrentPlaylist(builder.build());
        // The manager receives resource ids, not contents, and reads the same four arrays as the
        // non-expandable path in onCreate.
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio598130_track_files);
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio598130_track_titles);
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio598130_track_descriptions);
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio598130_track_types);
        // This is the same file name that scheduleLoadPlaylist and savePlaylist use, so expand,
        // load and save all work on one stored list.
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio598130_playlist.json");
        // The manager is asked to save after expanding. PLAYLIST_EXPANDED handling therefore does
        // not call savePlaylist itself.
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        // If the options menu does not exist yet, the spinner is deferred through
        // startProgressWhenReady.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then applies a
     * one-shot autoplay request.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The activity is passed three times, once as context and once for each of the two
                // listener interfaces it implements. The row layout is specific to this screen.
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio598130));
            } else {
                TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (trackListAdapter != null) {
                    trackListAdapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position is restored on every refresh, including after a reload from the
            // manager.
            restoreListPosition();
            // Nothing below runs until both the list and the service exist. Until then,
            // onServiceConnected takes any pending request.
            if (this.playlist != null && this.audioService != null) {
                boolean sameList;
                if (this.autoPlayTrack >= 0) {
                    // Example: with autoPlayTrack 2, a service paused on another list starts track
                    // 2. A service that is playing anything starts nothing, and the request is
                    // dropped.
                    sameList = this.playlist.matches(this.audioService.getPlaylist());
                    // The requested track starts only if the service is stopped, or paused on
                    // another playlist. Playback already under way is not interrupted.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(this.autoPlayTrack);
                    }
                    // The request is cleared whether or not playback started.
                    this.autoPlayTrack = -1;
                } else if (!this.pendingPlaylistLoad) {
                    // With no request of either kind, pendingPlaylistLoad is left as it is.
                    return;
                } else {
                    sameList = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                // Either request is finished here, whether or not a track started.
                this.pendingPlaylistLoad = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the local list to position first. Playback starts only if the adapter has an item
     * there and the service is known; otherwise only the index changes.
     */
    private void playTrack(int position) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            // The local index moves first, even when playback cannot start, so the list shows the
            // choice.
            this.playlist.setCurrentIndex(position);
        }
        // The item is read from the adapter, not from the playlist, so the adapter must already
        // hold this list.
        TrackListAdapter trackListAdapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if (trackListAdapter != null) {
            audioItem = (AudioItem) trackListAdapter.getItem(position);
        }
        if (audioItem != null && this.audioService != null) {
            // The service receives this activity's list on every play, replacing whatever list it
            // had.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            // The action name and class come from the bound service instance, so the intent
            // reaches that same service.
            Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // TRACK_INDEX is the position just set as the local current index.
            svcIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", position);
            // A started service runs independently of binding, so playback continues after onStop
            // unbinds.
            startService(svcIntent);
            // Clearing the view forces updateControls to take the title from the service again.
            this.trackTitleView = null;
            // If not bound, the activity binds now, and the connection callback calls
            // updateControls.
            if (!this.serviceBound) {
                // The play intent doubles as the bind intent. serviceBinding keeps onStart from
                // binding a second time.
                this.serviceBinding = true;
                bindService(svcIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are redrawn now and take the new title from the
            // service.
            updateControls();
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Repeat and shuffle are stored in this fixed-name file, apart from the per-activity file
        // that holds the list position.
        return getSharedPreferences("com.ixviRex.myapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the service, the local playlist, the icon and preferences in step. A null or empty
     * toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service and the local list each get the mode, because they may hold different list
        // objects.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        // The icon follows the requested mode even when neither the service nor a playlist exists.
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, updates the icon, and stores
     * the mode under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            // Only SHUFFLE reorders here. Switching to SEQUENTIAL changes the field and nothing
            // else.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's list is handled apart from the local one, because after onServiceConnected
        // or a reload they may be separate objects.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameShuffle says it is not the local list,
            // which was shuffled just above. Otherwise one list would be reordered twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameShuffle(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        // The icon is updated from the requested mode, not read back from either list.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Preferences decide first. loadRepeatMode returns null only when preferences are unavailable,
     * because the stored default is OFF. Only then do the playlist, then the service, then OFF
     * decide.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveRepeatMode: preferences first, then the playlist, then the service,
     * then SEQUENTIAL. Since loadShuffleMode defaults to SEQUENTIAL, the fallbacks run only when
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Stays null only when getAudioPrefs returned null.
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Shuffle is stored under "PLAYLIST_MODE", the key setShuffleMode writes.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own file, separate from the
        // "com.ixviRex.myapp.AudioActivity" file used for modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // 0 when nothing was saved, which scrolls to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, as with an empty list, and is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // With no playlist, only the scroll row is written.
                    if (this.playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        AudioService.PlayerState playerState = this.playlist.playerState;
                        editor.putString("playerState", playerState.name());
                        int currentTrack = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit writes synchronously, so the position is stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource supplies the share, refresh, stop, go-to and mode items. This method
        // only removes or adjusts them.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only when refresh applies. A spinner requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            // The item is held so the spinner methods can swap its action view later. The resource
            // must contain R.id.refresh for this to be non-null.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base adds nothing and returns the platform's result, which decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu items are set every time the menu is about to show, so they follow
        // mode changes made through the buttons.
        MenuItem menuShuffle = menu.findItem(R.id.shuffle_mode);
        if (menuShuffle != null) {
            SubMenu shuffleMenu = menuShuffle.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                // Any mode other than SEQUENTIAL checks "on".
                MenuItem itemToCheck = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem menuRepeat = menu.findItem(R.id.repeat_mode);
        if (menuRepeat != null) {
            SubMenu repeatMenu = menuRepeat.getSubMenu();
            if (repeatMenu != null) {
                // Resolved the same way the repeat button reads it, so the menu and the icon
                // agree.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks "off".
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(repeatId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the item also goes to the superclass at the end.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // The share text is the now-playing title, skipping the no-track placeholder, plus
                // the URI for web links. Without a prepared player, the current playlist item is
                // described. With neither, a generic label is used.
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    // The placeholder is compared by value against the current string resource, so
                    // the no-track text is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // Example: a remote item titled "Morning Show" gives the listening_to text
                    // with that title, a space, then the item's URL. A local item gives the text
                    // alone.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(this.playlist.getCurrentItem());
                }
                // describeItem already wraps its result in listening_to. This fallback therefore
                // mainly covers a service branch that produced no text, or a playlist with no
                // current index.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameIndex));
                }
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                handled = true;
                // The toast is shown whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first, so the expanded list returns to the same row
                // through restoreListPosition.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are handled only with a playlist; otherwise they go to the
                // superclass.
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle items, so after the change the item also
                // reaches super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                // Stop counts as handled even with no service; it then does nothing.
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                    break;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True only when both exist and the service's list matches this activity's list.
     * Most controls drive the service only in that case.
     */
    private boolean isPlayingPlaylist() {
        boolean ret = false;
        if (this.audioService != null && this.playlist != null) {
            ret = this.playlist.matches(this.audioService.getPlaylist());
        }
        return ret;
    }

    /**
     * Each menu item's id is the track position and its group is the action: 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, 6 track info. onContextItemSelected dispatches
     * on the group. The ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries at all, so no menu appears.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                // The header uses the item's title. The info entry, group 6, appears only when an
                // item exists.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Download commands for tracks the cache can hold, then the player commands
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            // current means this row is the current index of the list the service plays.
            boolean current = isPlayingPlaylist() && this.playlist.isCurrentIndex(position);
            // A paused current row offers resume (15). Any other row, and the playing current row,
            // offers play (14).
            if (current && this.audioService.isPaused()) {
                menu.add(15, position, 0, R.string.audio_context_menu_resume);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
            // Pause, stop and restart appear only for the current row, whatever the player state.
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent share;
        // The item id holds the row position set in onTrackContextMenu, and the group chooses the
        // action.
        int position = item.getItemId();
        // An id of -1 carries no track position, so the item is left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (this.ringtoneMenuEnabled) {
                    // Write-settings is checked before storage, so both grants are in place before
                    // setRingtone runs. The write-settings path comes back through
                    // onActivityResult.
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        ensureWriteSettings(1, position);
                    }
                }
                // Returning true consumes the selection even when the switch is off.
                return true;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureWriteSettings(2, position);
                    }
                }
                return true;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        ensureWriteSettings(3, position);
                    }
                }
                return true;
            case 4:
                if (this.shareMenuEnabled) {
                    share = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String describe = describeItem(audioItem);
                            if (describe.length() == 0) {
                                describe = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameIndex));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, describe);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to choose and start the task.
                        this.pendingItem = audioItem;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog reads pendingItem
                        // and starts the info fetch.
                        showDialog(3);
                    }
                }
                return true;
            // Download and play. Only remote items that are not live streams are accepted.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from
                        // NotificationIds.nextId(). With flag 0, asking for a matching intent
                        // under a reused request code would return the existing PendingIntent with
                        // its old extras.
                        int serviceRequest = NotificationIds.nextId();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent srcIntent = new Intent("com.ixviRex.myapp.audio.action.PLAY", null, this, AudioService.class);
                        srcIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", position);
                        srcIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            srcIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        srcIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_MANAGER_PREFIX", Audio598130_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            srcIntent.putExtra("com.ixviRex.myapp.extra.TITLE", title);
                        }
                        // The playlist load request travels as a PendingIntent extra of the play
                        // intent, so it can be fired later without this activity.
                        Intent loadPlaylistIntent = Audio598130_PlaylistManager.createLoadIntent(this, "Audio598130_playlist.json");
                        // The load intent gets a fresh request code from NotificationIds, for the
                        // same reason as serviceRequest.
                        PendingIntent pdgLoadPlaylist = PendingIntent.getService(this, NotificationIds.nextId(), loadPlaylistIntent, 0);
                        srcIntent.putExtra("com.ixviRex.myapp.extra.PLAYLIST_LOAD_INTENT", pdgLoadPlaylist);
                        PendingIntent pdgAutoPlay = PendingIntent.getService(this, serviceRequest, srcIntent, 0);
                        if (pdgAutoPlay != null) {
                            // When the cache service is bound, it is called directly. Otherwise
                            // the same request goes through startService with the PendingIntent as
                            // the autoplay extra.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true, pdgAutoPlay);
                            } else {
                                Intent intentCache = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.example.myapp.extra.FROM_URI", audioItem.url);
                                intentCache.putExtra("com.example.myapp.extra.AUTOPLAY", true);
                                intentCache.putExtra("com.example.myapp.extra.AUTOPLAY_INTENT", pdgAutoPlay);
                                startService(intentCache);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Download only. As with 11, local items and live streams are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(downloadItem.url);
                        } else {
                            Intent intentDownload = new Intent("com.example.myapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intentDownload.putExtra("com.example.myapp.extra.FROM_URI", downloadItem.url);
                            intentDownload.putExtra("com.example.myapp.extra.AUTOPLAY", false);
                            startService(intentDownload);
                        }
                    }
                }
                return true;
            // Aborting works only while the cache service is bound. There is no intent fallback
            // here, unlike download and delete.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem abortItem = this.playlist.getItem(position);
                    if (abortItem != null) {
                        this.audioCacheService.cancelDownload(abortItem.url);
                    }
                }
                return true;
            // Play runs playTrack, which hands the service this list and starts the row.
            case 14:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Resume takes the same path as play: playTrack sends the play action for this
            // position.
            case 15:
                playTrack(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause acts only when the row is the current track of the playlist the service is
                // playing. Other rows are ignored.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    // These are the same service resets playTrack makes before it sends its
                    // intent.
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean didIt = false;
                    // For the track being played, the player is also seeked to 0. For any other
                    // track, only the stored cache position is reset, and only while the cache
                    // service is bound.
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        // The seek goes straight to the bound service, not through an intent.
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            // The stored position for this URI is reset too, so rows that show
                            // cache progress read 0.
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        didIt = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                        didIt = true;
                    }
                    // The list is redrawn so rows show the reset position.
                    if (didIt) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(position);
                    // No item at this position means nothing to delete.
                    if (deleteItem == null) {
                        // The return sits inside the playlist branch. Without a playlist, control
                        // falls to the return below.
                        return true;
                    }
                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCachedFile(deleteItem.url);
                    } else {
                        Intent intentDelete = new Intent("com.example.myapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intentDelete.putExtra("com.example.myapp.extra.FROM_URI", deleteItem.url);
                        startService(intentDelete);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * First step for setting a track as ringtone, notification sound or alarm sound. type is the
     * context-menu group (1, 2 or 3) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the three apart. The pending fields carry type and track
     * across the asynchronous dialog and request.
     */
    private void ensureStoragePermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        // ContextCompat makes the check work on every API level.
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // True after the user denied an earlier request without choosing not to be asked
            // again, so the explanation dialog comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other outcome drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio598130.this.pendingPermissionType = -1;
                                Audio598130.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType when the
                                // button is pressed, so it equals the type recorded above.
                                ActivityCompat.requestPermissions(Audio598130.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio598130.this.pendingPermissionType);
                                return;
                            default:
                                Audio598130.this.pendingPermissionType = -1;
                                Audio598130.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio598130.this.pendingPermissionType = -1;
                        Audio598130.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // With no explanation to show, the system prompt is requested directly, with type as
            // the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission is already granted, so the action runs now. Group 3 becomes TYPE_ALARM because
        // setRingtone hands type to ringtoneTypeName, which accepts only the three sound types.
        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a direct run. The asynchronous paths clear them in the dialog handlers or
        // in onRequestPermissionsResult.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by which. Back, or a touch outside
        // the dialog, fires cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionTrack still holds the row set by ensureStoragePermission.
                    // After recreation it is -1, which setRingtone rejects with the
                    // could-not-get-item toast.
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                // Codes other than 1 to 3 go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including codes passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On API 23 and later, writing system sound settings needs the WRITE_SETTINGS grant. That
     * grant comes from a system settings screen, not from a runtime permission dialog.
     */
    private void ensureWriteSettings(int type, int position) {
        // Only callers that found canWriteSettings false reach this method, so the dialog is
        // always shown.
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio598130.this.pendingPermissionType = -1;
                        Audio598130.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // This opens the system screen where the user grants write-settings for
                        // one package.
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI must name this app's package, or the screen opens for a
                        // different package.
                        permissionIntent.setData(Uri.parse("package:com.ixviRex.myapp"));
                        // Request code 50 is matched in onActivityResult, which continues with
                        // ensureStoragePermission.
                        Audio598130.this.startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        Audio598130.this.pendingPermissionType = -1;
                        Audio598130.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio598130.this.pendingPermissionType = -1;
                Audio598130.this.pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Below API 23 this grant comes with installation, and Settings.System.canWrite does not
        // exist there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Reads the grant as it stands now, so a change made on the settings screen is seen on
        // return.
        return Settings.System.canWrite(this);
    }

    /**
     * Called from the info tasks' listeners. The dialog fields are written inside the posted
     * runnable.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Both fields are cleared before the post, so a save in between does not store pendingItem
        // and start the fetch again after recreation.
        this.currentInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // The info tasks report through their listener. The UI work is posted to the handler
            // created with the activity, so dialog changes run on that handler's thread.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not only dismissed, so its state is dropped and the
                    // next showDialog(3) builds a new one.
                    Audio598130.this.removeDialog(3);
                    // The result is compared by reference. Only the exact instance returned by
                    // LoadResult.empty() means "no data"; any other result fills the stream
                    // section, even if its fields are blank.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The fetched title is appended only when non-empty; otherwise the
                        // playlist title stands alone.
                        if (result.getTitle().length() > 0) {
                            // Example: a title of "Station" and a song title of "Tune" give
                            // "Station", an empty line, then "Tune".
                            Audio598130.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
                        } else {
                            Audio598130.this.trackInfoTitle = item.title;
                        }
                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, bitrate. A status of
                        // 0 reads as offline.
                        Audio598130.this.trackInfoShoutcast = Audio598130.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio598130.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio598130.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio598130.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio598130.this.getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        Audio598130.this.trackInfoTitle = item.title;
                        // An empty string hides the stream section in onPrepareDialog.
                        Audio598130.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections for every track shown through this path.
                    Audio598130.this.trackInfoArtist = "";
                    Audio598130.this.trackInfoAlbum = "";
                    Audio598130.this.trackInfoYear = "";
                    // The description comes from the playlist item, never from the fetched result.
                    Audio598130.this.trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    Audio598130.this.trackInfoScrollY = 0;
                    Audio598130.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into
                    // trackInfoView.
                    Audio598130.this.showDialog(2);
                    Audio598130.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Returns true only for a non-null URI that differs from the last URI whose stream lookup
     * failed. A stream that failed is therefore not queried again until a different stream fails.
     */
    private boolean isNewHtml(String url) {
        boolean ret = false;
        if (url != null) {
            // Example: with lastBadHtml "A", the URL "A" gives false and "B" gives true. With
            // lastBadHtml null, any non-null URL gives true.
            if (!url.equals(this.lastBadHtml)) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // A new view is inflated each time the dialog is created. onPrepareDialog fills
                // it, and onSaveInstanceState reads its scroll offset through this reference.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both ways of closing clear showingTrackInfo, so the dialog is no longer saved
                // for restoration.
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog2, int which) {
                        Audio598130.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        Audio598130.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // The progress dialog stays up until showTrackInfo or an error path removes it, or
                // the user cancels it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts a running task and removes the dialog, so a later
                // showDialog(3) creates it again and onPrepareDialog starts a fresh fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog2) {
                        if (Audio598130.this.currentInfoTask != null) {
                            Audio598130.this.currentInfoTask.cancel(true);
                            Audio598130.this.currentInfoTask = null;
                            Audio598130.this.pendingItem = null;
                            Audio598130.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                // Ids other than 2 and 3 go to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is filled only while showingTrackInfo holds and a view was inflated for
            // this dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // Example: a null or empty title shows track_has_no_title in its place.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title.setText(this.trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown or hidden together. A
                // section appears only when its text is non-empty.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                // showTrackInfo fills this section with the listener and bitrate lines, or empties
                // it when no data arrived.
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                // The hidden case returns early. The visible case goes on to restore the scroll
                // offset.
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descHeading != null) {
                    descHeading.setVisibility(View.VISIBLE);
                }
                if (descLine != null) {
                    descLine.setVisibility(View.VISIBLE);
                }
                if (descText != null) {
                    descText.setText(this.trackInfoDescription);
                    descText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the text has been laid out;
                        // before layout there is no content height to scroll into. The offset is
                        // only restored when a description exists.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Audio598130.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        // The fetch starts here rather than in onContextItemSelected. It therefore runs every time
        // dialog 3 is prepared, including after recreation when pendingItem was restored from the
        // bundle.
        if (id == 3) {
            // A null item means nothing was requested, which is handled after this block.
            AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams are queried with ShoutcastInfoTask. Assets are read through an
                // AssetFileDescriptor, and anything else goes to RemoteInfoTask.
                if (item.type.isLiveStream()) {
                    // A stream whose last lookup failed skips the task and shows empty info at
                    // once.
                    if (isNewHtml(item.url)) {
                        // Set again so that onSaveInstanceState stores the item while the task
                        // runs.
                        this.pendingItem = item;
                        OnTrackInfoAvailableListener listener = new OnTrackInfoAvailableListener() {
                            @Override
                            public void onTrackInfo(LoadResult result, String msg) {
                                // The URI is recorded before the dialog is shown, so the next
                                // request for the same stream skips the network lookup and shows
                                // empty info at once.
                                Audio598130.this.lastBadHtml = item.url;
                                Audio598130.this.showTrackInfo(item, LoadResult.empty());
                            }

                            @Override
                            public void onTrackInfoAvailable(LoadResult result) {
                                Audio598130.this.showTrackInfo(item, result);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        // The task is held so cancelling dialog 3, or onDestroy, can stop it.
                        this.currentInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                        return;
                    }
                    // For the remembered failed stream, showTrackInfo is called straight away with
                    // empty data.
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.pendingItem = item;
                OnTrackInfoAvailableListener listener = new OnTrackInfoAvailableListener() {
                    @Override
                    public void onTrackInfo(LoadResult result, String msg) {
                        // Failures of non-stream items are not recorded in lastBadHtml, so the
                        // next request tries again.
                        Audio598130.this.showTrackInfo(item, LoadResult.empty());
                    }

                    @Override
                    public void onTrackInfoAvailable(LoadResult result) {
                        Audio598130.this.showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.currentInfoTask = assetTask;
                    try {
                        String uri = item.url;
                        // The playlist is assumed to exist here, because pendingItem was taken
                        // from it.
                        String folder = this.playlist.folder;
                        // Example: folder "audio" and URI "intro.mp3" open "audio/intro.mp3". A
                        // null or empty folder uses the URI as the whole asset path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws an IOException for an asset that is missing or stored
                        // compressed, which the catch below turns into a toast.
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // Both fields are cleared, so a later save does not restart this failed
                        // fetch.
                        e.printStackTrace();
                        this.currentInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio598130.this.removeDialog(3);
                                    Toast.makeText(Audio598130.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Remote items, and local items that are not assets, take this path with the URI
                // as the task argument.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.currentInfoTask = remoteTask;
                remoteTask.execute(item.url);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is dismissed
            // on the next handler turn instead of spinning forever.
            if (this.handler != null) {
                // Dismissal is posted rather than done directly, because onPrepareDialog runs
                // while the dialog is being shown.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio598130.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted. The grant is read again with canWriteSettings.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // The flow continues only if a request is still pending. The pending fields
                    // are not written to the bundle, so a recreated activity drops the request.
                    if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                        ensureStoragePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                        break;
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionTrack = -1;
                    break;
                }
                break;
            default:
                break;
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager, telephony is assumed.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            // Devices without a phone radio report PHONE_TYPE_NONE.
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * Checks run in order: external storage, playlist, valid index, not a live stream, and
     * telephony for a ringtone (type 1). On success, the item and the playlist folder go to
     * SetRingtoneService.
     */
    private void setRingtone(int position, int type) {
        // Checked first; without mounted external storage, nothing else is tested.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                // An out-of-range position, including -1 after recreation, leaves audioItem null
                // and leads to the could-not-get-item toast.
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // ringtoneTypeName receives the RingtoneManager type here, which it
                        // accepts.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // AudioItem is Parcelable, as the GettingTrackInfo bundle entry also
                        // requires.
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The toast names the sound type, so type must be one of the three RingtoneManager types.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are accepted; anything else throws.
     * That includes menu group 3, which callers turn into TYPE_ALARM first.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String ret;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ret = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ret = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ret = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ret;
    }

    private static boolean isExternalStorageMounted() {
        boolean ret = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ret = true;
        }
        return ret;
    }

    /**
     * Without a title, only the URI is used. The result is always wrapped in
     * R.string.listening_to.
     */
    private String describeItem(AudioItem item) {
        String ret = "";
        if (item != null) {
            String title = item.title;
            // Example: no title and the URL "U" give listening_to wrapped around "U". No title and
            // no URL give listening_to around an empty string.
            if (title == null || title.length() <= 0) {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    ret = item.url;
                }
            } else {
                String album = item.album;
                String genre = item.genre;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", album "Live", genre "Jazz" gives "Song (Live, Jazz)".
                // Genre alone gives "Song (Jazz)".
                if (hasAlbum || hasGenre || hasYear) {
                    // Album, genre and year always appear in that order, separated by ", ", inside
                    // one pair of parentheses.
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasGenre) {
                        title = title + genre;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items also carry their URL after a space; local items do not.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.url;
                }
                ret = title;
            }
        }
        // Every result, even an empty one, is wrapped in listening_to.
        return getString(R.string.listening_to, ret);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Unlike playTrack, play does not call setAutoResume, so the service keeps its
                    // auto-resume setting.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index goes to the service, or 0 without a playlist.
                    svcIntent.putExtra("com.ixviRex.myapp.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    // Player type 0 matches the value used when binding.
                    svcIntent.putExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                    startService(svcIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent svcIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(svcIntent);
                    return;
                }
                return;
            } else {
                if (id == R.id.prev) {
                    // If the service plays this list, the service moves. Otherwise only the local
                    // cursor moves and the list redraws; nothing plays.
                    if (isPlayingPlaylist()) {
                        Intent svcIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(svcIntent);
                    } else if (this.playlist != null) {
                        // The local cursor moves only when the service is not playing this list,
                        // so a silent list can still be stepped through.
                        this.playlist.movePrevious();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                } else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        Intent svcIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(svcIntent);
                    } else if (this.playlist != null) {
                        this.playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                } else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL turns shuffle off.
                    if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Before the menu exists, the request is kept in startProgressWhenReady, which is saved in the
     * bundle and picked up by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            // The indeterminate progress layout replaces the refresh icon until hideRefreshSpinner
            // sets the action view to null.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void hideRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            // Setting null gives the item back its icon.
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.startProgressWhenReady = false;
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The controls reflect the service only while it plays this activity's list. Otherwise
            // everything resets to the stopped state.
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                // When the player is not active, the bar stays enabled at 0 but gets no range or
                // time update.
                if (this.audioService.isActive()) {
                    // The duration sets the bar's maximum, so later setProgress calls with
                    // positions from the service share its scale.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only if no title view is held yet or no
                    // real status is showing. An error text set by the receiver otherwise stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown, shown as 0:00.
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second chain starts only while playing; progressUpdater reposts
                    // itself from then on.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this list.
                        // The time label follows the drag either way.
                        if (fromUser && Audio598130.this.audioService != null) {
                            if (Audio598130.this.isPlayingPlaylist()) {
                                Audio598130.this.audioService.seekTo(progress);
                            }
                            Audio598130.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here by the enclosing check.
                setPlayButtons(this.audioService.isPlaying());
                return;
            }
            // Reached when the service is missing or plays another list. Everything is reset to
            // the stopped look, including the placeholder title.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            setPlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn so that no row still looks current.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * afterMillis is passed as the maximum age of the saved playlist file.
     */
    private void scheduleLoadPlaylist(long afterMillis) {
        // Example: DAY_IN_MILLIS is 86,400,000 ms, one day; 0 is sent while track info is being
        // restored.
        Intent svcIntent = new Intent("com.example.myapp.Audio598130.PlaylistManager.action.LOAD", null, this, Audio598130_PlaylistManager.class);
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio598130_playlist.json");
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS", afterMillis);
        startService(svcIntent);
    }

    private void savePlaylist() {
        // The same file name as expandPlaylist and scheduleLoadPlaylist.
        Intent svcIntent = new Intent("com.example.myapp.Audio598130.PlaylistManager.action.SAVE", null, this, Audio598130_PlaylistManager.class);
        svcIntent.putExtra("com.example.myapp.PlaylistManager.extra.FILENAME", "Audio598130_playlist.json");
        // The list reaches the manager through its static current playlist, set before the service
        // is started.
        Audio598130_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(svcIntent);
    }

    /**
     * Pause is shown only while playing and the service plays this list; otherwise play is shown.
     * The other is GONE, so exactly one of the two is visible.
     */
    private void setPlayButtons(boolean playing) {
        boolean showPause = false;
        // Example: the service plays another list, so playing is true but isPlayingPlaylist is
        // false, and play stays visible.
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                // SEQUENTIAL, and any unknown mode, show the plain shuffle icon in the accent
                // tint.
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
                // SHUFFLE changes only the tint and keeps whichever drawable is set.
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                // OFF uses the plain repeat icon in the accent tint, as the default case does.
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ONE_TRACK switches to the repeat-one drawable, tinted toolbarColor.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                // ALL_TRACKS keeps the plain icon, and the final SRC_IN filter gives it
                // toolbarColor, so only the tint tells it from OFF.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void updateModeIcons() {
        // Both icons are set from the resolved modes, which come from preferences when those
        // exist.
        updateShuffleIcon(resolveShuffleMode());
        updateRepeatIcon(resolveRepeatMode());
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list, nothing happens, and the service keeps what it has.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no list skips the index work and receives the new list below.
            if (servicePlaylist != null) {
                // Nothing is reindexed when the service already holds a list equal to the old
                // local one. A service list that is neither equal to the old local list nor the
                // same playlist as the new one is left alone: the method returns without calling
                // setPlaylist, so the service keeps its own list.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Start from the service's own index; the check below decides whether it still
                    // points at the playing track.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // same track the service reports as current. Otherwise the current item is
                    // looked up in the new list, first as an item and then by URI. No current item
                    // gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The current item is looked up by object first.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Example: a reloaded list holding a new object with the same URL
                                // is found by indexOfUrl when indexOf returns -1.
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's index as
                    // it was loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        // Only a valid index is applied; otherwise the loaded index stays.
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, so saveListPosition stores
                // the real state.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service ends up holding the new list unless the early return above was taken.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so new text replaces the current message instead of queueing behind it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text and LENGTH_SHORT; setText then changes the message
                // of the same Toast.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String timeText) {
        // Looked up lazily, and kept across stops, since onStop does not clear it.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text still reaches
        // onSaveInstanceState.
        this.statusText = title;
        // The view is looked up again after onStop cleared it.
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Leaves the time visible, since the timer may stop during an invisible phase.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            // The timer is stopped only when the time view is also known; otherwise nothing
            // changes.
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered between onStart and onStop. It updates the controls from the playback service's
     * broadcasts about the list this activity shows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string selects the branch below.
            String cmd = intent.getAction();
            // Broadcasts concern the service's current playlist. When that is not this activity's
            // list, all of them are ignored.
            if (!Audio598130.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.ixviRex.myapp.broadcast.STATE_CHANGED".equals(cmd)) {
                String stateString = intent.getStringExtra("com.ixviRex.myapp.extra.STATE");
                intent.getIntExtra("com.ixviRex.myapp.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Paused shows play and starts the blinking time.
                    case Paused:
                        Audio598130.this.setPlayButtons(false);
                        if (Audio598130.this.blinkTimer != null) {
                            Audio598130.this.blinkTimer.start();
                            break;
                        }
                        break;
                    case Preparing:
                        // The title is taken from the service as soon as a track starts preparing.
                        if (Audio598130.this.audioService != null) {
                            Audio598130.this.setTrackTitle(Audio598130.this.audioService.getNowPlayingText());
                        }
                        // Pause is shown while the track is still preparing, before any sound.
                        Audio598130.this.setPlayButtons(true);
                        Audio598130.this.stopBlinking();
                        if (Audio598130.this.seekBar != null) {
                            Audio598130.this.seekBar.setProgress(0);
                        }
                        Audio598130.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateControls sets the range and title and starts progress; the buttons
                        // and blinking are then set explicitly.
                        Audio598130.this.updateControls();
                        Audio598130.this.setPlayButtons(true);
                        Audio598130.this.stopBlinking();
                        break;
                    case Stopped:
                        // Looked up again if the field is null, so the reset below reaches the
                        // bar.
                        if (Audio598130.this.seekBar == null) {
                            Audio598130.this.seekBar = (SeekBar) Audio598130.this.findViewById(R.id.seekbar);
                        }
                        if (Audio598130.this.seekBar != null) {
                            Audio598130.this.seekBar.setProgress(0);
                        }
                        Audio598130.this.setCurrentTime("0:00");
                        Audio598130.this.setPlayButtons(false);
                        Audio598130.this.stopBlinking();
                        // Stopping clears the title to "" unless the no-track placeholder is
                        // already showing.
                        if (Audio598130.this.statusText != null && !Audio598130.this.statusText.equals(Audio598130.this.getString(R.string.no_track))) {
                            Audio598130.this.setTrackTitle("");
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so they follow the player.
                RecyclerView.Adapter adapter = Audio598130.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixviRex.myapp.broadcast.POSITION_CHANGED".equals(cmd)) {
                // The position moves the bar only when seekBar is held, and the label moves with
                // it.
                if (Audio598130.this.seekBar != null) {
                    // A missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.ixviRex.myapp.extra.SEEK_POSITION", 0);
                    Audio598130.this.seekBar.setProgress(seekPosition);
                    Audio598130.this.setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.ixviRex.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(cmd)) {
                // A null or empty text is replaced by the placeholder below.
                String txt = intent.getStringExtra("com.ixviRex.myapp.extra.NOW_PLAYING_TEXT");
                if (txt != null && txt.length() != 0) {
                    // Empty or missing text becomes the placeholder. While stopped, new text is
                    // blanked if a real title is showing.
                    if (Audio598130.this.audioService != null && Audio598130.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio598130.this.statusText != null && !Audio598130.this.statusText.equals(Audio598130.this.getString(R.string.no_track))) {
                        txt = "";
                    }
                } else {
                    txt = Audio598130.this.getString(R.string.no_track);
                }
                Audio598130.this.setTrackTitle(txt);
            } else if (!"com.ixviRex.myapp.broadcast.TRACK_CHANGED".equals(cmd) && "com.ixviRex.myapp.broadcast.ERROR".equals(cmd)) {
                String txt = intent.getStringExtra("com.ixviRex.myapp.extra.ERROR_MESSAGE");
                if (txt != null) {
                    Audio598130.this.setTrackTitle(txt);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this.playlist and
     * is synced to the service, a missing saved list triggers expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String cmd = intent.getAction();
            // A load result arrives after scheduleLoadPlaylist, whether sent from onCreate or
            // onRestart.
            if ("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(cmd)) {
                if (Audio598130.this.audioService != null) {
                    Playlist servicePlaylist = Audio598130.this.audioService.getPlaylist();
                    // Computed before this.playlist is replaced below, because afterwards the
                    // comparison would be made against the new list. It is false whenever
                    // audioService is null, so the audioService calls guarded by samePlaylist
                    // never see null.
                    samePlaylist = servicePlaylist == null || servicePlaylist.matches(Audio598130.this.playlist);
                } else {
                    samePlaylist = false;
                }
                // Both modes are read before the swap. When the preferences file is unavailable,
                // both resolvers fall back to this.playlist, and reading them afterwards would
                // return the new list's modes instead of the ones in effect.
                Playlist.RepeatMode oldRepeat = Audio598130.this.resolveRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio598130.this.resolveShuffleMode();
                // The manager hands over its list through its static field, the counterpart of
                // setCurrentPlaylist on the sending side.
                Playlist newPlaylist = Audio598130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio598130.this.playlist = newPlaylist;
                    // The modes in effect before the load override the ones stored in the file.
                    Audio598130.this.playlist.repeatMode = oldRepeat;
                    Audio598130.this.playlist.shuffleMode = oldShuffle;
                    // The sync runs before refreshPlaylistView, so any autoplay request there
                    // compares against the service's updated list.
                    Audio598130.this.syncServicePlaylist(Audio598130.this.playlist);
                    Audio598130.this.refreshPlaylistView();
                    Audio598130.this.updateModeIcons();
                    // The loaded list is saved back through the manager.
                    Audio598130.this.savePlaylist();
                    // When the service held no list, or this screen's list, before the swap, it is
                    // given the new list outright.
                    if (samePlaylist) {
                        Audio598130.this.audioService.setPlaylist(Audio598130.this.playlist);
                        Audio598130.this.audioService.retryCount = 0;
                    }
                    // Redrawn after the swap, so the controls reflect whether the service now
                    // plays this list.
                    Audio598130.this.updateControls();
                    if (Audio598130.this.audioService != null && Audio598130.this.isPlayingPlaylist()) {
                        AudioService.PlayerState state = Audio598130.this.audioService.getState();
                        if (state == AudioService.PlayerState.Paused && Audio598130.this.blinkTimer != null) {
                            Audio598130.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(cmd)) {
                // With no saved playlist, the list is built again by expansion.
                Audio598130.this.expandPlaylist();
            } else if ("com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(cmd)) {
                // Same comparison as for a load, made before this.playlist is replaced.
                if (Audio598130.this.audioService != null) {
                    Playlist servicePlaylist = Audio598130.this.audioService.getPlaylist();
                    samePlaylist = servicePlaylist == null || servicePlaylist.matches(Audio598130.this.playlist);
                } else {
                    samePlaylist = false;
                }
                Playlist.RepeatMode oldRepeat = Audio598130.this.resolveRepeatMode();
                Playlist.ShuffleMode oldShuffle = Audio598130.this.resolveShuffleMode();
                Playlist newPlaylist = Audio598130_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio598130.this.playlist = newPlaylist;
                    Audio598130.this.playlist.repeatMode = oldRepeat;
                    Audio598130.this.playlist.shuffleMode = oldShuffle;
                    Audio598130.this.syncServicePlaylist(Audio598130.this.playlist);
                    Audio598130.this.refreshPlaylistView();
                    Audio598130.this.updateModeIcons();
                    // Unlike a load, expansion neither calls savePlaylist nor redraws the controls
                    // here; the manager was asked to save after expanding.
                    if (samePlaylist) {
                        Audio598130.this.audioService.setPlaylist(Audio598130.this.playlist);
                        Audio598130.this.audioService.retryCount = 0;
                    }
                }
                // The spinner is hidden even when no playlist arrived.
                Audio598130.this.hideRefreshSpinner();
            } else if (!"com.example.myapp.Audio598130.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(cmd) && "com.example.myapp.Audio598130.PlaylistManager.broadcast.ERROR".equals(cmd)) {
                // A missing status does nothing.
                String status = intent.getStringExtra("com.example.myapp.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status. Only expanding errors hide the
                    // spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Save and load errors leave the spinner as it is; only an expansion error
                    // hides it.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Audio598130.this.hideRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String cmd = intent.getAction();
            if (!"com.ixviRex.myapp.SetRingtoneService.RINGTONE_SET".equals(cmd)) {
                "com.ixviRex.myapp.SetRingtoneService.ERROR".equals(cmd);
            }
        }
    }

    /**
     * Runs in the background and brings the cache service's records in line with files on disk and
     * with playback. It returns true if anything changed.
     */
    final class CacheStateUpdater extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by cacheConnection before execute. doInBackground reads the activity's fields from
         * the background thread.
         */
        Audio598130 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean cacheChanged = false;
            // Without a playlist or a bound cache service, the task reports no change.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            } else {
                // Both cache preferences are read once per run.
                boolean useCache = CachePrefs.isCachingEnabled();
                boolean immediate = CachePrefs.isAutoCachingEnabled();
                boolean changed = false;
                if (this.activity.audioService != null) {
                    // The comparison is made once, so every item in this run uses the same answer.
                    boolean samePlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is used, so no row
                    // counts as the current track.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // Each item is handled on its own, and a cancellation stops the loop between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.url;
                            boolean current = item.isSameAs(currentItem);
                            // Only URLs the cache service tracks get the file checks; the playback
                            // status below applies to any current item.
                            if (this.activity.audioCacheService.isTracked(from)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(from);
                                // An entry marked cached is checked for its file. When the file is
                                // missing, or caching is off, the mark is cleared.
                                if (ci.cached) {
                                    boolean foundFile = false;
                                    // With the cache disabled, the file counts as missing, so
                                    // every cached entry is marked uncached.
                                    if (useCache && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(from)).exists()) {
                                        foundFile = true;
                                    }
                                    if (!foundFile) {
                                        // The entry loses its cached mark, and the list must be
                                        // redrawn.
                                        this.activity.audioCacheService.setFlag(from, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked is marked when its file
                                    // exists and reset to NONE when it does not; either way counts
                                    // as a change.
                                    boolean downloadedFile = false;
                                    if (useCache && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(from)).exists()) {
                                        downloadedFile = true;
                                    }
                                    if (downloadedFile) {
                                        this.activity.audioCacheService.setFlag(from, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = ci.status;
                                // With immediate downloads on, queued remote items that are not
                                // live streams start downloading now.
                                if (immediate && status == CacheItem.CacheItemStatus.QUEUED) {
                                    // Only remote items that are not live streams are downloaded.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.url);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING) && (!samePlaylist || !current)) {
                                    // A PLAYING or STREAMING record for a track that is not the
                                    // service's current one becomes STOPPED.
                                    this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player's state; a stopped player leaves the record alone.
                            if (samePlaylist && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service, only the file checks run; playback states are
                    // left alone.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String from = item.url;
                            if (this.activity.audioCacheService.isTracked(from)) {
                                CacheItem ci = this.activity.audioCacheService.getItem(from);
                                if (ci.cached) {
                                    boolean foundFile = false;
                                    if (useCache && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(from)).exists()) {
                                        foundFile = true;
                                    }
                                    if (!foundFile) {
                                        this.activity.audioCacheService.setFlag(from, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    boolean downloadedFile = false;
                                    if (useCache && this.activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(this.activity.audioCacheService.getLocalPath(from)).exists()) {
                                        downloadedFile = true;
                                    }
                                    if (downloadedFile) {
                                        this.activity.audioCacheService.setFlag(from, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(from, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                // The single result that onPostExecute uses to decide whether to redraw.
                cacheChanged = changed;
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground returns.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
