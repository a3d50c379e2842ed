/*
 * Runs deletions through AsyncTask: the paths given to execute() are deleted on a background
 * thread, and the combined result reaches the listener in onPostExecute on the main thread.
 */
package com.ixviRex.myapp;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and tells its listener, on the main thread, whether all are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onDeleted(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; one failed delete makes the result false, while
            // the loop still tries the remaining paths.
            result &= !file.exists() || file.delete();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onDeleted(result);
        }
    }
}
