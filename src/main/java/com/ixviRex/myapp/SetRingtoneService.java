package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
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
    private static final String PREFIX = "com.ixviRex.myapp.SetRingtoneService.";

    public SetRingtoneService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = PREFIX + "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Assets are opened under the playlist folder, as the screens do; a null or empty
            // folder uses the url as is.
            InputStream in = !item.isAsset() ? new URL(item.url).openStream()
                    : getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            try {
                Uri uri = copyTrack(in, Uri.parse(item.url).getLastPathSegment(), item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                in.close();
            }
            result = PREFIX + "RINGTONE_SET";
        } catch (Exception e) {
            Log.e(TAG, "Unable to set the sound", e);
        }
        Intent reply = new Intent(result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Copies the track into the public folder of the type, marks it there as a sound of the type in
     * the media store, entering it first if the folder has no entry of that name, and returns its
     * content URI. From Android 10 on, the file is written through the media store.
     */
    private Uri copyTrack(InputStream in, String name, String title, int type) throws IOException {
        String dirType = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        String where;
        String[] args;
        File file = null;
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirType + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            where = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            args = new String[]{dirType + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(dirType);
            dir.mkdirs();
            file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            where = MediaStore.MediaColumns.DATA + "=?";
            args = new String[]{file.getAbsolutePath()};
        }
        Uri uri = null;
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID}, where, args, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            cursor.close();
        }
        ContentValues flag = new ContentValues();
        flag.put(type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
        if (uri != null)
            resolver.update(uri, flag, null, null);
        else {
            values.putAll(flag);
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
            uri = resolver.insert(table, values);
        }
        if (file == null)
            copy(in, resolver.openOutputStream(uri, "wt"));
        return uri;
    }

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
