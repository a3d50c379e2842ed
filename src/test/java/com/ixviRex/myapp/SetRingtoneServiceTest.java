/*
 * Runs SetRingtoneService's handler directly for an asset or a downloaded track, then checks the
 * reply it broadcast and what the media store and RingtoneManager hold afterwards. A receiver
 * registered before each test collects reply actions in replies, and every run must produce
 * exactly one.
 */
package com.ixviRex.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name used here starts with this prefix.
     */
    private static final String PREFIX = "com.ixviRex.myapp.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    @Before
    public void listen() {
        // Both outcomes are heard, so a run that fails still yields exactly one reply.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service for the asset track and returns the broadcast it answered with. */
    private String setSound(String asset, int type) {
        // The asset name is looked up in the Audio600908/playlist_3 folder passed below.
        return setSound(new AudioItem(asset, "Silence", "", AudioItem.TrackType.ASSET), type);
    }

    private String setSound(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio600908/playlist_3")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the work is done on return; idling the main
        // looper then delivers the local broadcast to the receiver.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, replies.size());
        // Removing the reply leaves the list empty, so the next call sees only its own run.
        return replies.remove(0);
    }

    @Test
    public void setsTheSoundOfEachType() {
        // Parallel arrays: for index i, the sound type, the media-store column that must read 1,
        // and the public folder the copy lands in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound("silence_1.wav", types[i]));
            // The default for each type must point at a media-store row for the copied file.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            Cursor c = context.getContentResolver().query(uri,
                    new String[]{flags[i], MediaStore.MediaColumns.DATA}, null, null, null);
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertTrue(c.getString(1), c.getString(1).contains("/" + dirs[i] + "/silence_1"));
            // The copy must keep the whole asset, 444 bytes.
            assertEquals(444, new File(c.getString(1)).length());
            c.close();
        }
    }

    @Test
    public void downloadsARemoteTrack() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves five zero bytes as the remote track.
        server.createContext("/tone.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write(new byte[5]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3";
            AudioItem item = new AudioItem(url, "Tone", "", AudioItem.TrackType.REMOTE_FILE);
            assertEquals(PREFIX + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_ALARM));
        } finally {
            server.stop(0);
        }
        // The server is already stopped here; the file was downloaded during the run.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(5, new File(c.getString(0)).length());
        c.close();
    }

    @Test
    public void unreadableTrackIsAnError() {
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", RingtoneManager.TYPE_RINGTONE));
        // After an error no default ringtone is set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
