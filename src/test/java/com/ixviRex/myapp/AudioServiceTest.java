/*
 * Drives AudioService the way the app does: setUp builds the service with a start intent and
 * reaches the running instance through the binder that onBind returns. It then installs a
 * three-track playlist and turns off retries and auto-resume, while AppHost.listen records each
 * broadcast the service sends into the shared broadcasts list. Each test calls send, which hands
 * an action intent straight to onStartCommand and then idles the main looper, so queued work and
 * broadcasts have landed before the assertions run. ShadowMediaPlayer stands in for the real
 * player, and the create listener keeps the newest shadow so tests can fire its completion and
 * error listeners.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** AudioService through its intents, its binder and its broadcasts, with MediaPlayer's shadow. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcast names; every key the tests
     * build is this prefix plus a suffix.
     */
    private static final String P = "com.ixviRex.myapp.";
    /**
     * Data source of the middle track; the first test checks that the player was opened on it.
     */
    private static final String LIVE = "http://example.com/audio/600908/live";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by AppHost.listen in arrival order; lastState and last scan it from the end so the
     * newest matching entry wins.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Set by the create listener, so it always refers to the player created most recently; tests
     * re-read it after each track change or retry.
     */
    private ShadowMediaPlayer lastPlayer;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms and a preparation delay of 0, which is
        // why getDuration returns 1000 in the first test.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
                lastPlayer = shadow;
            }
        });
        AppHost.listen(broadcasts, P + "broadcast.", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");

        // Tracks as an expanded playlist holds them: remote file, live stream, remote file
        playlist = new Playlist.PlaylistBuilder("Audio600908/playlist_3", "Audio").addTracks(
                new String[]{"http://127.0.0.1/a.mp3", LIVE, "http://127.0.0.1/c.mp3"}, new String[]{"A", "Live stream", "C"},
                new String[]{"", "", ""}, new String[]{"REMOTE_FILE", "LIVE_STREAM", "REMOTE_FILE"}).build();
        // Player type 0 travels with the start intent; the first test checks that the first
        // broadcast carries it back.
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class)
                .putExtra(P + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // Tests use the instance reached through the binder's serviceReference, as a bound client
        // would.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        service.setPlaylist(playlist);
        // With retryCount at 0 and auto-resume off, a player error stops playback at once unless a
        // test turns auto-resume back on.
        service.retryCount = 0;
        service.setAutoResume(false);
    }

    /**
     * A null index leaves out TRACK_INDEX, so the service acts on its current track; idling
     * afterwards puts the broadcasts the command queued into broadcasts before anything is
     * asserted.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null)
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the STATE extra of the newest STATE_CHANGED broadcast, or null if none came;
     * endsWith is enough because every recorded action carries the broadcast prefix.
     */
    private String lastState() {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().endsWith("STATE_CHANGED"))
                return broadcasts.get(i).getStringExtra(P + "extra.STATE");
        return null;
    }

    /**
     * Matches the full action name exactly and returns null when that broadcast never came, which
     * the first test checks with != null.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(P + "broadcast." + action))
                return broadcasts.get(i);
        return null;
    }

    @Test
    public void playPauseResumeStopWithBroadcasts() {
        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource(LIVE), lastPlayer.getDataSource());
        // Index 0 is the first broadcast of the run, Preparing, while lastState gives the newest,
        // Playing, so the pair shows the transition.
        assertEquals("[Preparing, Playing]", "[" + broadcasts.get(0).getStringExtra(P + "extra.STATE") + ", " + lastState() + "]");
        assertEquals(0, broadcasts.get(0).getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertTrue(last("TRACK_CHANGED") != null);
        assertEquals("Live stream", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isActive() && service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Live stream", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        send(service.getPlayAction(), null); // resumes
        assertTrue(service.isPlaying());
        send(service.getPauseAction(), null);
        send(service.getPlayAction(), 1); // the play button sends the current index: resumes too
        assertEquals("Playing", lastState());

        // seekTo is called directly rather than through an intent, so the looper has to be idled
        // by hand before POSITION_CHANGED arrives.
        service.seekTo(500);
        idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getCurrentPosition());

        send(service.getStopAction(), null);
        assertTrue(service.isStopped() && !service.isActive());
        assertEquals("Stopped", lastState());
        // After stop, position and duration both read -1 and getCurrentItem returns null.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void assetTrackIsOpenedUnderThePlaylistFolder() {
        // As Audio600908 builds its playlist; a folder without the asset stops and reports.
        // (Playing a real asset needs --add-opens java.base/java.io under Java 17: Robolectric
        // cannot close an AssetFileDescriptor without it.)
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // A folder that lacks the asset: opening track 0 fails, the service stops, and its error
        // message names the folder/file path it tried.
        builder.folder = "missing";
        service.setPlaylist(builder.addTracks(app, R.array.Audio600908_track_files, R.array.Audio600908_track_titles,
                R.array.Audio600908_track_descriptions, R.array.Audio600908_track_types).build());
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing/silence_1.wav"));
    }

    @Test
    public void nextAndPreviousMoveAndPlay() {
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), null);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getNextAction(), null); // wraps
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), null); // wraps back
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        send(service.getPlayAction(), 1);
        // Fires the completion listener as if track 1 had ended; with repeat off, the service
        // moves on to track 2 and plays it once the looper idles.
        lastPlayer.invokeCompletionListener();
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        lastPlayer.invokeCompletionListener(); // last track, repeat off: stops
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Starts track 2 again explicitly, since the previous completion left the service stopped.
        send(service.getPlayAction(), 2);
        lastPlayer.invokeCompletionListener();
        idle();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Under ALL_TRACKS, the end of the last track wraps to index 0 instead of stopping.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        lastPlayer.invokeCompletionListener();
        idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playerErrorStopsOrIsRetriedWithAutoResume() {
        send(service.getPlayAction(), 2);
        // With retryCount 0 and auto-resume off, a single error stops playback, and the message
        // carries both codes exactly as they were passed in.
        lastPlayer.invokeErrorListener(1, -1004);
        idle();
        assertTrue(service.isStopped());
        assertEquals("MediaPlayer error 1 (-1004)", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        service.setAutoResume(true);
        send(service.getPlayAction(), 2);
        // Each error within the MAX_RETRIES budget is retried and playback resumes, so after the
        // loop retryCount equals MAX_RETRIES.
        for (int i = 0; i < AudioService.MAX_RETRIES; i++) {
            lastPlayer.invokeErrorListener(1, 0);
            idle();
            assertTrue(service.isPlaying());
        }
        assertEquals(AudioService.MAX_RETRIES, service.retryCount);
        // One more error past the budget stops the service; the check follows at once, with no
        // idle.
        lastPlayer.invokeErrorListener(1, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() throws Exception {
        // Saves the test playlist under the file name the load intent reads, then clears the
        // service's playlist so the PLAY request cannot be served yet.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio600908_playlist.json");
        service.setPlaylist(null);
        // PLAY names the playlist by id and carries a PendingIntent for the manager's load;
        // lacking a playlist, the service starts that intent and stays stopped.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                        Audio600908_PlaylistManager.createLoadIntent(app, "Audio600908_playlist.json"), 0));
        service.onStartCommand(play, 0, 1);
        idle();
        assertTrue(service.isStopped());

        // The load intent the service fired is taken from the shadow application and run by hand
        // instead of automatically.
        final Intent load = shadowOf(app).getNextStartedService();
        final Audio600908_PlaylistManager manager = Robolectric.buildService(Audio600908_PlaylistManager.class, load).create().get();
        // onHandleIntent runs on a separate thread as an IntentService would, and join waits for
        // it to finish.
        Thread worker = new Thread() { // the manager's worker thread
            @Override
            public void run() {
                manager.onHandleIntent(load);
            }
        };
        worker.start();
        worker.join();
        // Idling delivers what the manager posted to the main thread; the service then takes the
        // loaded playlist and plays the pending index 2, the third track.
        idle();
        assertEquals(playlist.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("http://127.0.0.1/c.mp3", service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }
}
