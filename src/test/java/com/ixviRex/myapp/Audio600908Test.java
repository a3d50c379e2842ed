/*
 * Exercises the Audio600908 activity under Robolectric as a user would, through taps, long-press
 * context menus and option items. It checks the views, toasts and started intents, and the
 * AudioService and AudioCacheService that the AppHost holds. Each test launches the screen with
 * start(), and every user action is followed by run(), which lets the host and the main looper
 * finish what the action set off before anything is asserted. A local HTTP server, made the JVM's
 * HTTP proxy, answers every plain-HTTP request with a playlist, a stream status page or a few
 * bytes of audio, and counts playlist fetches. The statically held playlist and the proxy
 * properties are reset around each test.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Audio600908 screen as the launcher starts it, driven as a user does, with its host's services. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio600908Test {
    /**
     * One playlist entry of 200 seconds titled Tune with a relative file name; it is what fills
     * row 2 of the list.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:200,Tune\ntune.mp3\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Counts .m3u fetches so the refresh test can tell a reload, where the count rises, from a
     * playlist kept across a restart, where it stays the same.
     */
    private int m3uRequests;
    private AppHost host;
    private ActivityController<Audio600908> controller;
    private Audio600908 activity;

    @Before
    public void setUp() throws Exception {
        // Clears the statically held current playlist so that one loaded by an earlier test in the
        // same JVM does not carry over into this one.
        Audio600908_PlaylistManager.setCurrent(null);
        // The playlist's example.com URLs reach this local server through the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler picks the body by path alone and ignores the host, so every proxied URL gets
        // an answer with status 200.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".m3u")) m3uRequests++;
            // Paths ending .m3u get the playlist. Paths ending 7.html get a line of
            // comma-separated fields, whose last field, "Song &amp; Dance", the track info shows
            // as "Song & Dance". Everything else gets a short body starting with ID3.
            byte[] body = (path.endsWith(".m3u") ? M3U : path.endsWith("7.html")
                    ? "<html><body>12,1,30,100,9,128,Song &amp; Dance</body></html>" : "ID3 audio").getBytes("UTF-8");
            // The length is sent before the bytes, as sendResponseHeaders requires, and close()
            // completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Plain-HTTP connections made by the JVM go to this proxy host and port; the port is the
        // one the system picked for port 0 above.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Clearing the proxy before stopping the server keeps later tests in the same JVM from
        // sending HTTP to a closed port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Builds the same MAIN/LAUNCHER intent a launcher sends, adds any extras such as
     * AutoPlayTrack, and takes the activity through create, start and resume. It replaces
     * controller and activity, which all the helpers read.
     */
    private Audio600908 start(Intent extras) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio600908.class);
        if (extras != null) main.putExtras(extras);
        controller = Robolectric.buildActivity(Audio600908.class, main).setup();
        run();
        return activity = controller.get();
    }

    /** Lets the host deliver and run all that is due, then draws a frame. */
    private void run() {
        // The host runs before and after 100 ms of main-looper time, so work the looper posts in
        // reply to the host's first pass is handled by the second.
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.run();
    }

    private AudioService player() {
        // Returns the instance the host keeps for this component, so repeated calls reach the same
        // AudioService the screen talks to.
        return (AudioService) host.service(new ComponentName(app, AudioService.class));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int i) {
        // getChildAt counts laid-out children, so an index matches a list position only while the
        // list is unscrolled and that row is on screen.
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getChildAt(i);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    /** The context menu of a row, as its long-press shows it. */
    private List<String> menu(int i) {
        // The long-press shows the row's context menu as an alert dialog, and its list adapter
        // gives the entries in display order.
        row(i).performLongClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> titles = new ArrayList<>();
        for (int k = 0; k < items.getAdapter().getCount(); k++) titles.add(items.getAdapter().getItem(k).toString());
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void pick(int i, String entry) {
        int k = menu(i).indexOf(entry);
        // The entry name is the failure message, so a missing menu entry is reported by name.
        assertTrue(entry, k >= 0);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The click is sent as position k with id k. pick does not call run(), so callers can read
        // what the click started at once, or go through choose() to run it.
        items.performItemClick(items.getChildAt(k), k, k);
    }

    private void choose(int i, String entry) {
        pick(i, entry);
        run();
    }

    @Test
    public void listShowsAndATappedTrackPlays() {
        start(null);
        assertEquals("Silent track", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Tune", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote track", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertTrue(shown(R.id.play));
        // A tap on a row plays that track and switches the play button to pause.
        row(0).performClick();
        run();
        assertEquals("Silent track", text(R.id.track_title));
        assertEquals("3:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(player().isPlaying());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(app, AudioCacheService.class));
    }

    private void select(int itemId) {
        // Only the item id is set, and the item goes straight to onOptionsItemSelected without any
        // menu being shown.
        activity.onOptionsItemSelected(new RoboMenuItem(itemId));
        run();
    }

    private Menu optionsMenu() {
        // onPrepareOptionsMenu runs after onCreateOptionsMenu, so the checked states reflect the
        // screen's current modes.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void restart() {
        // The old activity is destroyed before start() builds a new one, so only state kept
        // outside the activity survives.
        controller.pause().stop().destroy();
        start(null);
    }

    @Test
    public void controlsPlayPausePrevNextSeekAndStop() {
        start(null);
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(player().isPaused() && shown(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying() && shown(R.id.pause));
        click(R.id.next);
        assertEquals("Live stream", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Silent track", text(R.id.track_title));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged to 60000 ms. After run(), the current
        // time reads 1:00 and the player's position is at least that far.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        run();
        assertEquals("1:00", text(R.id.time_current));
        assertTrue(player().getCurrentPosition() + "", player().getCurrentPosition() >= 60000);
        // Stop is reached through the options menu here, and the screen then shows play again.
        select(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        start(null);
        // The shuffle button toggles on and off, while the repeat button below cycles single, all,
        // off; each step reports itself in a toast.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", toast());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", toast());
        select(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", toast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", toast());
        // Shuffle on and repeat single are set through the menu last, so these are the values the
        // restart must keep.
        select(R.id.repeat_mode_single);
        restart();
        // Both the checked menu items and the player's modes after a fresh tap must show the
        // values set before the restart.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        row(0).performClick();
        run();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void sharesNowPlayingAndATrackAndHasNoCurrentTrackToGoTo() {
        start(null);
        row(3).performClick();
        run();
        // The share text for the remote track ends with its URL, while the one for row 0 has none.
        select(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote track http://example.com/audio/600908/track_4.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));
        choose(0, "Share");
        assertEquals("Listening to Silent track", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(R.id.goto_current_track);
        assertEquals("There is no current track", toast());
    }

    private TextView dialogText(int id) {
        // The track-info dialog's views are reached through the activity's trackInfoView field.
        return activity.trackInfoView.findViewById(id);
    }

    @Test
    public void trackInfoForALiveStreamStaysAcrossARecreationAndForAnAsset() {
        start(null);
        // Row 1 is the live stream. Its info dialog puts the stream name and the song from the
        // status page into one title, separated by a blank line.
        choose(1, "Track info");
        assertEquals("Live stream\n\nSong & Dance", dialogText(R.id.title_text).getText().toString());
        assertTrue(dialogText(R.id.shoutcast_text).getText().toString().startsWith("Online"));
        // recreate() builds a new activity instance, so activity is read again from the
        // controller.
        controller.recreate();
        run();
        activity = controller.get();
        // Android shows a managed dialog again itself; Robolectric's showDialog keeps no such record,
        // and prepares a dialog only when it creates it.
        activity.showDialog(2);
        assertEquals("Live stream\n\nSong & Dance", dialogText(R.id.title_text).getText().toString());
        assertEquals("A live radio stream", dialogText(R.id.description_text).getText().toString());
        // Removing the dialog makes the next showDialog create it anew, and so prepare it with row
        // 0's data instead of the stream's.
        activity.removeDialog(2);
        choose(0, "Track info");
        assertEquals("Silent track", dialogText(R.id.title_text).getText().toString());
        assertEquals("A short silent placeholder", dialogText(R.id.description_text).getText().toString());
    }

    private void canWrite(int mode) {
        // MODE_ERRORED denies the WRITE_SETTINGS app-op for this app's uid and package, and
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    private Intent ringtoneIntent() {
        // Drains the started-service queue and returns the first SetRingtoneService intent. Other
        // services started before it are dropped, and null means none was started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().endsWith("SetRingtoneService")) return started;
        }
        return null;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlow() {
        // Without write-settings access, the first ringtone choice asks first, and its positive
        // button opens the system write-settings screen for a result.
        canWrite(AppOpsManager.MODE_ERRORED);
        start(null);
        choose(0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted before the result comes back, so the screen goes on to ask for
        // storage.
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivered with request code 1 and a grant, the result makes the screen start
        // SetRingtoneService for the ringtone.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = ringtoneIntent();
        // getIntExtra falls back to 0, which is none of the RingtoneManager type constants, so a
        // missing extra fails the check.
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio600908/playlist_3", set.getStringExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_FOLDER"));
        // With both grants in place, the notification and alarm choices start the service straight
        // away, with no dialog and no run().
        pick(0, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneIntent().getIntExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
        pick(0, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, ringtoneIntent().getIntExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void downloadGroupsReachTheCacheService() {
        start(null);
        String url = "http://example.com/audio/600908/track_4.mp3";
        // A live stream's menu offers no Download.
        assertFalse(menu(1).contains("Download")); // a live stream
        choose(3, "Download");
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache().getItem(url).status);
        assertTrue(new java.io.File(cache().getLocalPath(url)).exists());
        choose(3, "Delete download");
        assertFalse(new java.io.File(cache().getLocalPath(url)).exists());
        // Forcing QUEUED in the cache makes the row's menu offer Cancel download with no real
        // download queued.
        cache().setStatus(url, CacheItem.CacheItemStatus.QUEUED);
        pick(3, "Cancel download");
        // Read right after the click, the first started service carries FileDownloader's cancel
        // action.
        assertEquals(FileDownloader.CANCEL_ACTION, shadowOf(app).getNextStartedService().getAction());
        run();
        choose(3, "Download and play");
        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getCurrentItem().title);
    }

    @Test
    public void downloadThenPlayOnAudio600905PlaysItsTrackWhileThisPlaylistIsHeld() {
        start(null);
        row(0).performClick();
        run();
        // This screen is paused and stopped but not destroyed, so its playlist stays held while
        // Audio600905 runs.
        controller.pause().stop();
        ActivityController<Audio600905> other = Robolectric.buildActivity(Audio600905.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        run();
        // The context item is built by hand with id 2 and group 11 and passed straight to
        // onContextItemSelected, with no long-press.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(11);
        other.get().onContextItemSelected(item);
        run();
        // The shared AudioService ends up playing Audio600905's own track rather than one from
        // this screen's playlist.
        assertTrue(player().isPlaying());
        assertEquals("http://example.com/audio/600905/track_3.mp3", player().getCurrentItem().url);
        other.pause().stop().destroy();
    }

    @Test
    public void playerGroupsReachTheAudioServiceForTheCurrentTrack() {
        start(null);
        choose(0, "Play");
        assertTrue(player().isPlaying());
        // Pause is offered only for the playing current track, and Resume only once it is paused.
        assertFalse(menu(1).contains("Pause"));
        assertFalse(menu(0).contains("Resume"));
        choose(0, "Pause");
        assertTrue(player().isPaused());
        choose(0, "Resume");
        assertTrue(player().isPlaying());
        // Five seconds of looper time move playback on, so a position under one second after
        // Restart shows it went back to the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        choose(0, "Restart");
        assertTrue(player().getCurrentPosition() < 1000);
        choose(0, "Stop");
        assertTrue(player().isStopped());
    }

    @Test
    public void expandablePlaylistIsExpandedLoadedAndRefreshedWithTheSpinner() {
        start(null);
        // Starting the screen loads the expandable playlist once.
        assertEquals(1, m3uRequests);
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // While the refresh runs, the item shows an action view as its spinner. After run(), that
        // view is removed and the playlist has been fetched a second time.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        run();
        assertNull(refresh.getActionView());
        assertEquals(2, m3uRequests);
        // A restart reuses the loaded playlist, so there is no new fetch and the Tune row is still
        // there.
        restart();
        assertEquals(2, m3uRequests);
        assertEquals("Tune", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() {
        // AutoPlayTrack 3 makes the screen play row 3, the remote track, as soon as it starts.
        start(new Intent().putExtra("AutoPlayTrack", 3));
        assertTrue(player().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void refusesWithoutPlaylistForALiveStreamAndWithoutStorage() {
        // The playlist manager's preferences mark the playlist as still loading before the screen
        // starts, so actions that need a playlist answer with a toast.
        app.getSharedPreferences("com.ixviRex.myapp.Audio600908.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        start(null);
        click(R.id.next);
        assertEquals("There is no playlist", toast());
        // An empty permission list with a grant result also ends in the no-playlist toast.
        activity.onRequestPermissionsResult(1, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("There is no playlist", toast());
        controller.pause().stop().destroy();
        // Clearing those preferences and granting both accesses lets the second screen load its
        // playlist and reach the per-track checks.
        app.getSharedPreferences("com.ixviRex.myapp.Audio600908.PlaylistManager", 0).edit().clear().commit();
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null);
        choose(1, "Set as ringtone");
        assertEquals("A live stream cannot be set as the ringtone", toast());
        // With external storage removed, an asset can't be set as the alarm sound either.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage", toast());
    }
}
