/*
 * Plays the current Playlist's tracks with one MediaPlayer at a time. Screens bind through
 * ServiceBinder to query and set state, and send ACTION_* intents to onStartCommand. Every player
 * change goes through setState, which copies the state into the playlist and broadcasts it
 * locally. A play request for a playlist the service does not hold is parked in pendingPlaylistId
 * and pendingTrackIndex, and the load PendingIntent is fired. The PlaylistManagers' static
 * callbacks later post playPending to the main thread. Player errors are retried by onError while
 * auto-resume is on; otherwise fail stops the service.
 */
package com.ixviRex.myapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// The playback service: plays a playlist's tracks with MediaPlayer, bound and started by the audio screens.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.ixviRex.myapp.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** Player errors that are retried by themselves while auto-resume is on. */
    static final int MAX_RETRIES = 3;

    /** The running service, for the PlaylistManagers' static hooks. */
    private static volatile AudioService instance;

    /** Automatic retries since the last play that a screen asked for; the screens reset it. */
    public int retryCount;
    private boolean autoResume;
    private int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private String nowPlayingText = "";
    /** A download-then-play waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcaster;
    /**
     * Bound to the main looper, so callbacks from the PlaylistManagers' worker thread run
     * playPending on the thread that handles all other player state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Cleared in onDestroy; while it is null, onPlaylistLoaded does nothing.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding may change the player type; without the extra the previous value stays. It is
        // echoed in every state broadcast.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and only returns.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // PLAY without a track index only resumes a paused track and otherwise does nothing.
            if (!intent.hasExtra(EXTRA_TRACK_INDEX)) {
                resume();
                return START_NOT_STICKY;
            }
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Example: holding playlist "a", a request for "b" at index 3 is parked until "b" is
            // loaded with a valid index 3. A request without a playlist id plays the index in the
            // current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Download-then-play for a playlist the service does not hold: load it first
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    // Without a load intent the request stays parked until a load of that playlist
                    // arrives by other means.
                    if (loadIntent != null)
                        loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Cleared so that a later load of that playlist does not start playback.
                    pendingPlaylistId = null;
                }
            }
            else if (isPaused() && playlist != null && AudioItem.areSame(currentItem, playlist.getItem(index)))
                resume();
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Playlist decides which index is previous or next; play then starts it or stops on an
            // invalid index.
            playlist.movePrevious();
            play(playlist.getCurrentIndex());
        }
        else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.moveNext(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    /** Called by the PlaylistManagers on their worker thread once a playlist file is loaded. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The volatile field is read once so a concurrent onDestroy cannot null it between the
        // check and the post.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Called by the PlaylistManagers on their worker thread once a playlist is expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** Plays the waiting download-then-play track once its playlist has tracks. */
    private void playPending(Playlist loaded) {
        // Otherwise the request stays parked. Example: pending index 5 and a load with 3 tracks
        // waits; an expansion to 8 tracks then plays it.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId) && loaded.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
    }

    private void play(int index) {
        // The old player is released first so two tracks never play together. An invalid index
        // stops the whole service, which is how the end of a list ends playback.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Example: folder "x" and url "a.mp3" open asset "x/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
                player.setDataSource(currentItem.url);
            // Playback starts later in onPrepared; until then prepared is false, so position and
            // duration report -1.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting up are not retried, even with auto-resume on.
            fail(e.toString());
            return;
        }
        // Set only after setup succeeded, so a failed setup broadcasts Stopped and never
        // Preparing.
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (isPaused()) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes isActive and isStreaming false.
        currentItem = null;
        setState(PlayerState.Stopped);
        // Ends the started state; clients still bound keep the service running.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null)
            player.release();
        player = null;
        // Reset with the player so that prepared is never true without a player.
        prepared = false;
    }

    /** Stops and reports an error that is not retried. */
    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Enables the position, duration and seek methods.
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // By the repeat and shuffle rules; at the end with repeat off there is no current track,
        // and play stops.
        if (playlist != null)
            playlist.moveNext(Playlist.AdvanceReason.TRACK_ENDED);
        // With no playlist the index is -1, which makes play stop.
        play(playlist != null ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: with MAX_RETRIES 3, the first three errors replay the track and the fourth
        // calls fail. retryCount only grows here.
        if (autoResume && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.getCurrentIndex());
        }
        else
            fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist keeps a copy of the state.
        if (playlist != null)
            playlist.playerState = newState;
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT so receivers whose filters require it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** On a player error the current track is tried again, at most MAX_RETRIES times. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while a current track is prepared. */
    public boolean isActive() {
        return prepared && currentItem != null;
    }

    /** True when the current track is played from the network. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // Safe to dereference: prepared is true only while a player exists, since releasePlayer
        // resets both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Broadcast only when a seek was issued; before preparation the call is ignored.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped, and the getters below report OFF and SEQUENTIAL.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
