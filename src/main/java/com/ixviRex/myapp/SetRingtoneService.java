/*
 * Handles each intent on the IntentService worker thread. It reads the item, folder and type
 * extras, opens the track, has copyTrack write it into the media store and sets it as the default
 * for the type. It always broadcasts exactly one result. Any exception, including a missing item
 * extra that makes item null, leaves the result at ERROR.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a playlist track the default ringtone, notification or alarm sound. The track (an asset
 * under the playlist's folder, or a remote file) is copied into the public Ringtones,
 * Notifications or Alarms folder, entered in the media store and set with RingtoneManager. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    /**
     * Extras and reply actions all begin with this prefix, so callers and receivers must use the
     * same full strings.
     */
    private static final String PREFIX = "com.ixviRex.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR so every failure path broadcasts ERROR; only a completed copy and set
        // replaces it.
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // TYPE_RINGTONE when the extra is absent.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Assets are opened under the playlist folder, as the screens do; a null or empty
            // folder uses the url as is.
            InputStream in = !item.isAsset() ? new URL(item.url).openStream()
                    : getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            try {
                // The file name is the URL's last path segment, e.g. "songs/intro.mp3" gives
                // "intro.mp3"; its extension later picks the MIME type.
                Uri uri = copyTrack(in, Uri.parse(item.url).getLastPathSegment(), item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // copyTrack closes only its output streams, so the input is closed here whether or
                // not the copy succeeds.
                in.close();
            }
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        // Sent only to local receivers, and their filters must include CATEGORY_DEFAULT as well as
        // the action to match.
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track into the public folder of the type, enters it in the media store as a sound
     * of the type and returns its content URI. From Android 10 on, the file is written through the
     * media store.
     */
    private Uri copyTrack(InputStream in, String name, String title, int type) throws IOException {
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; any other type goes to
        // Ringtones.
        String dirType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        File file = null;
        // From Q on, the media store places the file by relative path and name, and the bytes are
        // written after the insert; before Q the file is written first and its path is given as
        // DATA.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            file = new File(dir, name);
            // An existing file of the same name is overwritten, and copy closes the output stream.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        // Exactly one of the three flags is set, matching the folder chosen above.
        values.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means the row was not inserted; the IOException makes onHandleIntent
        // broadcast ERROR.
        if (uri == null)
            throw new IOException("The media store did not take " + name);
        // file is null only from Q on, where the input has not yet been read; "wt" truncates
        // anything already there.
        if (file == null)
            copy(in, resolver.openOutputStream(uri, "wt"));
        return uri;
    }

    /**
     * Copies to end of stream in 8 KiB chunks and always closes out, but never in.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        } finally {
            out.close();
        }
    }
}
