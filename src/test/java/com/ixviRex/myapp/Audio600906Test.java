/*
 * Drives the Audio600906 screen as a user would and checks the player and cache services, toasts,
 * dialogs, and started intents and services. All plain HTTP goes through a local server acting as
 * proxy. It serves a PLS whose single entry is a live stream on the same server, a page at /7.html
 * and short audio bytes elsewhere, or a 404 for the PLS once plsGone is set. setUp only prepares
 * the server and host, so each test calls start(), and tearDown destroys whatever controller is
 * left. Context jobs are chosen by group through pick(), which uses the menu the screen itself
 * builds.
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
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Audio600906 as the launcher starts it in its host, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio600906Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Set during a test to make the server answer 404 for any .pls path, so a fresh expansion
     * fails.
     */
    private boolean plsGone;
    /** The live stream of the screen's PLS entry, on the local server. */
    private String live;
    private AppHost host;
    private ActivityController<Audio600906> controller;
    private Audio600906 activity;

    @Before
    public void setUp() throws Exception {
        // The screen's remote PLS is fetched through a local proxy; its stream and the stream's
        // Shoutcast page are on the same local server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (plsGone && path.endsWith(".pls")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = (path.endsWith(".pls") ? "[playlist]\nFile1=" + live + "\nTitle1=Radio\nLength1=-1\n"
                    : path.equals("/7.html") ? "<html><body>12,1,40,500,9,128,Band - Song</body></html>" : "audio").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        // Built after the server starts because it needs the bound port. The handler reads it on
        // each PLS request.
        live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Its receivers stay in the process-wide LocalBroadcastManager until it stops.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private Audio600906 start(Intent launch) {
        controller = Robolectric.buildActivity(Audio600906.class, launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // host.run() comes before controller.get(), so the launch's pending work is done when the
        // test reads the activity.
        host.run();
        return activity = controller.get();
    }

    private Audio600906 start() {
        return start(new Intent());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views. An exact 360x640
        // pass lays out the rows the tests index.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 640);
        return list.getChildAt(position);
    }

    private AudioService player() {
        return (AudioService) host.service(new ComponentName(app, AudioService.class));
    }

    /** The row's context menu as the screen builds it: one item per group, its id the position. */
    private List<RoboMenuItem> contextMenu(int position) {
        final List<RoboMenuItem> items = new ArrayList<>();
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
            if (!method.getName().equals("add")) return null;
            // Each added item is a RoboMenuItem with the add call's first argument as its group
            // and second as its id. It is returned so that chained calls on it get a real item.
            RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
            item.setGroupId((Integer) args[0]);
            items.add(item);
            return item;
        });
        activity.onTrackContextMenu(menu, position);
        return items;
    }

    private String groups(int position) {
        StringBuilder s = new StringBuilder();
        for (RoboMenuItem item : contextMenu(position)) s.append(' ').append(item.getGroupId());
        // The group ids of the row's menu in add order, separated by spaces.
        return s.toString().trim();
    }

    /** Picks the row's context item of the group; it must be offered. */
    private void pick(int position, int group) {
        for (RoboMenuItem item : contextMenu(position)) {
            if (item.getGroupId() == group) {
                // onContextItemSelected must report the item as handled.
                assertTrue(activity.onContextItemSelected(item));
                return;
            }
        }
        // The message lists the groups actually offered, in the groups() format, to show why the
        // pick failed.
        throw new AssertionError("group " + group + " not offered at " + position + ": " + groups(position));
    }

    @Test
    public void listShowsAndATappedTrackPlays() {
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        // The third row is the PLS entry, titled Radio from its Title1 line.
        assertEquals("Radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));

        row(1).performClick();
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Remote track", text(R.id.track_title));
        // The time labels read 0:00 of 3:00 as the remote track starts.
        assertEquals("0:00 3:00", text(R.id.time_current) + " " + text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    /**
     * The qualifiers give a 360 by 640 dp screen, the phone width the five controls must fit.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void theFiveControlsFitAPhoneInPortrait() {
        start();
        int window = activity.getWindow().getDecorView().getWidth();
        // 48 dp converted to pixels with the display density. Each control must be at least that
        // wide and lie wholly inside the window width.
        float minimum = 48 * activity.getResources().getDisplayMetrics().density;
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.next, R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getWidth() >= minimum);
            assertTrue(at[0] >= 0 && at[0] + button.getWidth() <= window);
        }
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(new ComponentName(app, AudioCacheService.class));
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.run();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void controlsSeekAndMenuStopDriveThePlayer() {
        start();
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("Remote track", player().getCurrentItem().title);
        click(R.id.prev);
        // Prev from the remote track returns to the silent track, which the title now shows.
        assertEquals("Silent track", text(R.id.track_title));

        SeekBar seek = activity.findViewById(R.id.seekbar);
        // One DPAD_RIGHT press moves the bar by its default key step, a twentieth of its max. The
        // test expects that step to reach 0:09 and a player position of at least 9000 ms.
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.run();
        assertEquals("0:09", text(R.id.time_current));
        assertTrue(player().getCurrentPosition() >= 9000);

        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        // Once stopped there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), toast());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptAcrossARestart() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), toast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        // Turning shuffle off and then on through the menu must leave the playlist in SHUFFLE.
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getPlaylist().shuffleMode);

        controller.pause().stop().destroy();
        // After a full destroy and start, the kept ALL_TRACKS and SHUFFLE modes each advance to
        // off on one click, as the toasts show.
        start();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), toast());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), toast());
    }

    @Test
    public void sharesNowPlayingAndATrack() {
        start();
        row(1).performClick();
        host.run();
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing the playing track from the menu adds its URL after the listening_to text.
        // Sharing the asset row with group 4 gives the text alone.
        assertEquals(activity.getString(R.string.listening_to, "Remote track") + " http://example.com/audio/600906/track_2.mp3",
                send.getStringExtra(Intent.EXTRA_TEXT));
        pick(0, 4);
        assertEquals(activity.getString(R.string.listening_to, "Silent track"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfALiveStreamAndAnAssetAndAcrossARecreation() {
        start();
        // Group 6 on the Radio row opens the info dialog. The stream's page on the local server
        // supplies the text after the title and the online status.
        pick(2, 6);
        host.run();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio\n\nBand - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));

        // recreate() rebuilds the activity, and the dialog must be shown again with the same
        // title.
        controller.recreate();
        host.run();
        activity = controller.get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio\n\nBand - Song", dialogText(R.id.title_text));

        ShadowDialog.getLatestDialog().dismiss();
        pick(0, 6);
        host.run();
        assertEquals("Silent track", dialogText(R.id.title_text));
        assertEquals("A short silent placeholder", dialogText(R.id.description_text));
    }

    private void canWriteSettings(boolean allowed) {
        // Uses the numeric OP_WRITE_SETTINGS code to allow or deny writing settings for this
        // package and uid.
        shadowOf((android.app.AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionFlow() {
        start();
        canWriteSettings(false);
        // Group 1, the ringtone, with writing settings denied shows a dialog whose positive button
        // starts the settings screen for a result.
        pick(0, 1);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        canWriteSettings(true);
        // Once the op is granted, that result leads to a storage permission request with code 1.
        // Granting the permission and delivering the result lets the held ringtone job go on.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // With both permissions in place, groups 2 and 3 go straight through.
        pick(0, 2);
        pick(0, 3);
        int[] types = {android.media.RingtoneManager.TYPE_RINGTONE, android.media.RingtoneManager.TYPE_NOTIFICATION, android.media.RingtoneManager.TYPE_ALARM};
        // Each job starts SetRingtoneService once. Read in order, the three started intents carry
        // the ringtone, notification and alarm types, all with the same folder extra.
        for (int type : types) {
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(type, set.getIntExtra("com.ixviRex.myapp.SetRingtoneService.RINGTONE_TYPE", -1));
            assertEquals("Audio600906/playlist_2", set.getStringExtra("com.ixviRex.myapp.SetRingtoneService.AUDIO_FOLDER"));
        }
    }

    @Test
    public void soundErrors() {
        start();
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on the live row only shows a toast. With external storage unmounted, group 3
        // only shows a toast too, and neither starts a service.
        pick(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        pick(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), toast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void contextGroupsReachTheCacheAndThePlayer() {
        start();
        String url = "http://example.com/audio/600906/track_2.mp3";
        // The remote row 1 offers 11, 12, 13 and 19 before 14, while the live row 2 offers none of
        // them.
        assertEquals("6 1 2 3 4 11 12 13 19 14", groups(1));
        assertEquals("6 1 2 3 4 14", groups(2));
        pick(1, 12);
        host.run();
        // Group 12 downloads the track through the proxy, and group 19 then deletes its local
        // file.
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache().getItem(url).status);
        pick(1, 19);
        host.run();
        assertFalse(new java.io.File(cache().getLocalPath(url)).exists());
        pick(1, 12);
        // Groups 12 and 13 are both picked before host.run(), and the item must end CANCELLED.
        pick(1, 13);
        host.run();
        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache().getItem(url).status);

        pick(1, 11);
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getCurrentItem().title);
        // While row 1 plays, groups 16, 17 and 18 are added after 14.
        assertEquals("6 1 2 3 4 11 12 13 19 14 16 17 18", groups(1));
        pick(1, 16);
        host.run();
        assertTrue(player().isPaused());
        pick(1, 15);
        host.run();
        assertTrue(player().isPlaying());
        player().seekTo(5000);
        pick(1, 18);
        host.run();
        // Group 18 after a seek to 5000 ms takes the position back under 1000 ms.
        assertTrue(player().getCurrentPosition() < 1000);
        // Another row offers no stop, and its stop would leave the current track playing.
        assertEquals("6 1 2 3 4 14", groups(0));
        RoboMenuItem stopOther = new RoboMenuItem(0);
        stopOther.setGroupId(17);
        activity.onContextItemSelected(stopOther);
        host.run();
        assertTrue(player().isPlaying());
        pick(1, 17);
        host.run();
        assertTrue(player().isStopped());
        pick(0, 14);
        host.run();
        // Group 14 on row 0 plays the asset track.
        assertEquals("Silent track", player().getCurrentItem().title);
    }

    @Test
    public void expandedPlaylistIsLoadedAgainAndRefreshedWithTheSpinner() {
        start();
        controller.pause().stop().destroy();
        // The first start expanded the PLS. With the PLS now answering 404, the second start still
        // shows three rows, which must come from the saved expansion.
        plsGone = true;
        start();
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());

        android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item carries an action view, the spinner, until host.run() finishes the
        // work. The failed fetch then leaves two rows, one fewer than before.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void autoPlaysFromTheLaunchIntentButNotOverAPlayingTrack() {
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(player().isPlaying());
        assertEquals("Remote track", player().getCurrentItem().title);

        click(R.id.prev);
        // After prev the silent track is playing, and a new launch with the same extra must not
        // switch tracks.
        controller.pause().stop().destroy();
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Silent track", player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void noPlaylistYet() {
        // Unlike start(), no host.run() happens between setup and the click, and the next button
        // must then toast that there is no playlist.
        controller = Robolectric.buildActivity(Audio600906.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), toast());
    }
}
