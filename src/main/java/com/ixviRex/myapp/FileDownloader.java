/*
 * Fetches one file per start intent on the IntentService worker thread, writing to TO_PATH plus
 * ".tmp" and renaming it into place only once complete. Cancel intents are read in onStartCommand
 * on the main thread, which records a time in cancelTimes. The worker polls that map through
 * isCancelled before connecting, after each chunk and after the copy. Every outcome is a local
 * broadcast from broadcastIntent, which copies the start intent's extras so the receiver can tell
 * which download it concerns.
 */
package com.ixviRex.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one download at a time, and answers with
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR broadcasts that echo AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
    static final String CANCEL_ACTION = "com.example.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.myapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.myapp.extra.";

    /** Source URI to the TIMESTAMP of its last cancel; downloads started no later are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here on the main thread, so it reaches the running download at once.
     * The cancel intent is still queued, and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be mid-download, which is why cancelTimes
        // is a concurrent map. Without TIMESTAMP the cancel takes the current time, so every
        // download of that URI started up to now is cancelled.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The super call queues every intent, cancels included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action are downloads; a queued cancel ends here.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing TIMESTAMP reads as 0, so any cancel ever recorded for this URI cancels the
        // download.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any network work, so a download that is cancelled while it waits behind
        // others never connects.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Writing to a side file keeps a partial download from ever sitting at TO_PATH.
        File tempFile = new File(toPath + ".tmp");
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status other than 200 becomes an IOException and so an ERROR broadcast.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                }
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (mimeType != null && unacceptable != null) {
                // Parameters are dropped and case is folded before the lookup, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html", so list entries must be lowercase bare
                // types.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // Is -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            tempFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(tempFile);
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // A cancel leaves the loop with the temp file partly written; the check after
                    // the streams close deletes it.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // At most four PROGRESS broadcasts a second
                    if (SystemClock.uptimeMillis() - lastProgressTime >= 250) {
                        lastProgressTime = SystemClock.uptimeMillis();
                        Intent progress = broadcastIntent(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            if (isCancelled(fromUri, timestamp)) {
                tempFile.delete();
                broadcast(intent, "CANCELLED");
                return;
            }
            File toFile = new File(toPath);
            // Clears an older file at TO_PATH so it cannot block the rename; a failed rename is
            // reported as ERROR.
            toFile.delete();
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure, unchecked ones included, removes the partial file and reports ERROR
            // with a message that is never null.
            tempFile.delete();
            Intent error = broadcastIntent(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = fromUri != null ? cancelTimes.get(fromUri) : null;
        // E.g. a download stamped 1000 is cancelled by a cancel at 1500, while a later one stamped
        // 2000 is not, so a download started again after a cancel can run.
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** A broadcast carrying the start intent's extras, so the URI, path, filename and autoplay go back. */
    private Intent broadcastIntent(Intent intent, String name) {
        Intent broadcastIntent = new Intent(BROADCAST + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        return broadcastIntent;
    }

    private void broadcast(Intent intent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(intent, name));
    }
}
