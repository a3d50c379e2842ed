/*
 * Drives the Audio600905 screen as a user would and checks the player service, the cache service,
 * toasts, dialogs and started intents. Actions include tapping rows and buttons, choosing options
 * and row context items, and walking the settings and storage permission flow. A local server
 * serves a page at /7.html and fake audio bytes at every other path, and tests point row URLs at
 * it through base. setUp starts the server and the screen. Each acting helper calls host.run()
 * before returning, so asserts see the settled state, and services are looked up through host by
 * component name.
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
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Audio600905 screen started as the launcher does, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio600905Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Root URL of the local server with its bound port, ending in a slash. Tests append a path to
     * it to build row URLs.
     */
    private String base;
    private AppHost host;
    private ActivityController<Audio600905> controller;
    private Audio600905 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back through getAddress() when base
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>12,1,30,100,15,128,Tune</body></html>" : "ID3 not really an mp3").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
        start(new Intent());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(Audio600905.class,
                intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        host.run();
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(app, AudioService.class));
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(app, AudioCacheService.class));
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((TrackListAdapter) rows().getAdapter()).getItem(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private void context(int group, int position) {
        // The RoboMenuItem id is the row position and the group id picks the job, matching the
        // pair the row's context menu adds.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.run();
    }

    private String shared() {
        // Takes the next started activity, so each call consumes one. That activity must be an
        // ACTION_SEND, and its text is returned.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String title() {
        return text(activity.getWindow().getDecorView(), R.id.track_title);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private Menu optionsMenu() {
        // A PopupMenu supplies a real Menu to pass through onCreateOptionsMenu and
        // onPrepareOptionsMenu, so the checked states can be read as the screen sets them.
        Menu menu = new PopupMenu(activity, rows()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The download and player jobs (groups 11-19) the row's context menu offers. */
    private List<Integer> jobs(int position) {
        List<Integer> groups = new ArrayList<>();
        activity.onTrackContextMenu((ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> {
                    // Keeps only add calls whose group is above 10, in call order, so groups 1 to
                    // 4 and 6 drop out.
                    if (method.getName().equals("add") && (Integer) args[0] > 10) groups.add((Integer) args[0]);
                    return null;
                }), position);
        return groups;
    }

    /** Settings.System.canWrite, as the system's settings screen grants it. */
    private void canWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this package and uid: MODE_ALLOWED grants it and
        // MODE_ERRORED denies it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void restart(Intent intent) {
        // Tears the screen down fully before the new launch, so only state kept outside the
        // activity survives.
        controller.pause().stop().destroy();
        start(intent);
    }

    @Test
    public void listShowsAndATapPlaysTheTrack() {
        assertEquals(4, rows().getAdapter().getItemCount());
        assertEquals("Silent track 1", text(rows().getChildAt(0), R.id.row_title));
        assertEquals("Remote track", text(rows().getChildAt(2), R.id.row_title));
        assertEquals(activity.getString(R.string.no_track), title());
        assertTrue(shown(R.id.play));

        // Row 1 is the second track: the player moves to index 1, and the controls switch from
        // play to pause.
        rows().getChildAt(1).performClick();
        host.run();
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        View screen = activity.getWindow().getDecorView();
        assertEquals("Silent track 2", title());
        assertEquals("3:00", text(screen, R.id.time_total));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void controlsDriveThePlayer() {
        rows().getChildAt(0).performClick();
        host.run();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        click(R.id.next);
        assertEquals("Silent track 2", title());
        click(R.id.prev);
        assertEquals("Silent track 1", title());
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the SeekBar listener directly with fromUser true, as a drag would, at 60000 ms.
        // The time label then shows this as 1:00.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        host.run();
        assertEquals(60000, player().getCurrentPosition());
        assertEquals("1:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        option(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        // The first repeat click goes to ONE_TRACK and the first shuffle click goes to SHUFFLE,
        // each with its own toast. The menu then sets ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        restart(new Intent());
        // After a full restart, the rebuilt menu checks repeat all and shuffle on, the modes left
        // before destroy.
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // With repeat set to single, one button click moves it to all songs.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), toast());
    }

    @Test
    public void sharesNowPlayingAndATrack() {
        // Before anything plays, going to the current track only shows a toast.
        option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
        rows().getChildAt(0).performClick();
        host.run();
        option(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, "Silent track 1"), shared());
        // Group 4 shares a row. For the remote row 2 the text is its title, a space and its URL.
        context(4, 2);
        assertEquals(activity.getString(R.string.listening_to, "Remote track " + item(2).url), shared());
    }

    @Test
    public void trackInfoOfALiveStreamAndOfAnAssetKeptAcrossARecreation() {
        // Pointing the live row at the local server makes the info dialog use that server's page.
        // The title then ends with the page's last field, Tune, and the listeners line uses 12 and
        // 15.
        item(3).url = base + "live";
        context(6, 3);
        View info = infoDialog();
        assertEquals("Live stream\n\nTune", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 12, 15)));
        // No artist line is shown for this stream.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        context(6, 0);
        assertEquals("Silent track 1", text(infoDialog(), R.id.title_text));
        assertEquals("A short silent placeholder", text(infoDialog(), R.id.description_text));
        // recreate() rebuilds the activity, and the info dialog for row 0 must be shown again with
        // the same title.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals("Silent track 1", text(infoDialog(), R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlow() {
        canWrite(false);
        // Group 2, the notification sound, on row 0 with writing settings denied shows a dialog
        // that asks for the permission first.
        context(2, 0);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The positive button opens the system screen for writing settings. Its result, delivered
        // after the op is granted, leads to a storage permission request with code 2.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        canWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage and delivering the result with code 2 lets the held notification job
        // finish.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With both permissions now granted, group 1 on row 0 and group 3 on row 1 set the
        // ringtone and the alarm without a dialog.
        context(1, 0);
        context(3, 1);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextMenuJobsReachTheCacheAndThePlayer() {
        String url = base + "track.mp3";
        item(2).url = url;
        // Remote row 2 offers groups 11, 12, 13, 19 and 14 in that order, while the live row 3
        // offers only 14.
        assertEquals(Arrays.asList(11, 12, 13, 19, 14), jobs(2));
        assertEquals(Arrays.asList(14), jobs(3));
        // Group 11 both caches the URL and plays the row. While that row plays, groups 16, 17 and
        // 18 are added.
        context(11, 2);
        assertTrue(cache().isInCache(url));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Remote track", title());
        assertEquals(Arrays.asList(11, 12, 13, 19, 14, 16, 17, 18), jobs(2));
        context(16, 2);
        assertEquals(AudioService.PlayerState.Paused, player().getState());
        // Once the row is paused, 15 takes the place of 16.
        assertEquals(Arrays.asList(11, 12, 13, 19, 15, 16, 17, 18), jobs(2));
        context(15, 2);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        player().seekTo(30000);
        // Group 18 from 30000 ms brings the position back under 1000 ms, and group 17 then stops
        // the player.
        context(18, 2);
        assertTrue(player().getCurrentPosition() < 1000);
        context(17, 2);
        assertEquals(AudioService.PlayerState.Stopped, player().getState());
        context(14, 1);
        assertEquals("Silent track 2", title());
        // Group 19 drops the URL from the cache, and group 12 downloads it again.
        context(19, 2);
        assertFalse(cache().isInCache(url));
        context(12, 2);
        assertTrue(cache().isInCache(url));
    }

    @Test
    public void downloadThenPlayOfACachedTrackPlaysIt() {
        item(2).url = base + "track.mp3";
        context(12, 2);
        assertTrue(cache().isInCache(item(2).url));
        // With the file already cached by group 12, group 11 still plays the row.
        context(11, 2);
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Remote track", title());
    }

    @Test
    public void cancelledDownloadAndTheCacheCheckOnStart() {
        String url = base + "track.mp3";
        item(2).url = url;
        RoboMenuItem download = new RoboMenuItem(2), cancel = new RoboMenuItem(2);
        download.setGroupId(12);
        cancel.setGroupId(13);
        activity.onContextItemSelected(download);
        // Both items are sent before any host.run(), and the item must end CANCELLED rather than
        // cached.
        activity.onContextItemSelected(cancel);
        host.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getItem(url).status);

        context(12, 2);
        assertTrue(cache().getItem(url).cached);
        // The cached file is deleted behind the cache's back. Stopping and restarting the activity
        // must then clear the cached flag.
        assertTrue(new File(cache().getLocalPath(url)).delete());
        controller.pause().stop().restart().resume();
        host.run();
        assertFalse(cache().getItem(url).cached);
    }

    @Test
    public void launchIntentAutoPlaysItsTrack() {
        // The AutoPlayTrack extra of the launch intent, here 1, plays the second track as the
        // screen starts.
        restart(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlayerState.Playing, player().getState());
        assertEquals("Silent track 2", title());
    }

    @Test
    public void errorsAreToldAndNothingIsDone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWrite(true);
        context(2, 3);
        // Group 2 on the live row 3 only shows a toast saying a live stream can't be a
        // notification sound.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        context(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), toast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Clearing the screen's playlist field by reflection makes both the next button and the
        // share job toast error_no_playlist. No share intent is started.
        ReflectionHelpers.setField(activity, "playlist", null);
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        context(4, 0);
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
